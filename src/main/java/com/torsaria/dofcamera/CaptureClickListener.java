package com.torsaria.dofcamera;

import android.view.View;

class CaptureClickListener implements View.OnClickListener
{
	final CameraViewActivity activity;
	
	CaptureClickListener( CameraViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v ) {
		activity.openSettings();
	}

}
