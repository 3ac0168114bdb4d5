/*
 * Stores the enable checkbox state in the flag of the picture being edited on the camera screen. A
 * selectedPicture of 0, 1 or 2 sets enabledStep1, 2 or 3, and any other value changes nothing.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class PictureEnableToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CameraViewActivity activity;
	
	PictureEnableToggleListener( CameraViewActivity activity ) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
		switch ( activity.selectedPicture ) {
		case 0:
			activity.settings.enabledStep1 = isChecked;
			break;
		case 1: 
			activity.settings.enabledStep2 = isChecked;
			break;
		case 2:
			activity.settings.enabledStep3 = isChecked;
			break;
		default: break;
		}
	}
}
