package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class PrimaryToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CameraViewActivity activity;
	
	PrimaryToggleListener( CameraViewActivity activity ) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
		switch ( activity.selectedPicture ) {
		case 0:
			activity.settings.picture1Primary = isChecked;
			break;
		case 1: 
			activity.settings.picture2Primary = isChecked;
			break;
		case 2:
			activity.settings.picture3Primary = isChecked;
			break;
		default: break;
		}
	}
}
