/*
 * Click handler that asks the camera view activity to select picture mode 3 on each tap.
 */
package com.torsaria.dofcamera;

import android.view.View;

class Mode3ClickListener implements View.OnClickListener
{
	final CameraViewActivity activity;
	
	Mode3ClickListener( CameraViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v )
	{
		activity.selectPicture( 3 );
	}
}
