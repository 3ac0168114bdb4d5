/*
 * Stores the flash checkbox state in the flag of the picture being edited on the camera screen. A
 * selectedPicture of 0, 1 or 2 sets flashStep1, 2 or 3, and any other value changes nothing.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class FlashToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final CameraViewActivity activity;
	
	FlashToggleListener( CameraViewActivity activity ) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
		switch ( activity.selectedPicture ) {
		case 0:
			activity.settings.flashStep1 = isChecked;
			break;
		case 1: 
			activity.settings.flashStep2 = isChecked;
			break;
		case 2:
			activity.settings.flashStep3 = isChecked;
			break;
		default: break;
		}
	}
}
