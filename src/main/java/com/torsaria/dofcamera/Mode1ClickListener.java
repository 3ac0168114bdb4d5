/*
 * Click handler that asks the camera view activity to select picture mode 1. The other mode
 * listeners differ only in that number.
 */
package com.torsaria.dofcamera;

import android.view.View;

class Mode1ClickListener implements View.OnClickListener
{
	final CameraViewActivity activity;
	
	Mode1ClickListener( CameraViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v ) {
		activity.selectPicture( 1 );
	}
}
