/*
 * Camera screen settings button handler that only calls activity.openSettings.
 */
package com.torsaria.dofcamera;

import android.view.View;

class SettingsClickListener implements View.OnClickListener
{
	final CameraViewActivity activity;
	
	SettingsClickListener( CameraViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v ) {
		activity.openSettings();
	}

}
