/*
 * Click handler that asks the camera view activity to select picture mode 2 on each tap.
 */
package com.torsaria.dofcamera;

import android.view.View;

class Mode2ClickListener implements View.OnClickListener
{
	final CameraViewActivity activity;
	
	Mode2ClickListener( CameraViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v )
	{
		activity.selectPicture( 2 );
	}
}
