package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class SecondaryToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CameraViewActivity activity;
	
	SecondaryToggleListener( CameraViewActivity activity ) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
		switch ( activity.selectedPicture ) {
		case 0:
			activity.settings.picture1Secondary = isChecked;
			break;
		case 1: 
			activity.settings.picture2Secondary = isChecked;
			break;
		case 2:
			activity.settings.picture3Secondary = isChecked;
			break;
		default: break;
		}
	}
}
