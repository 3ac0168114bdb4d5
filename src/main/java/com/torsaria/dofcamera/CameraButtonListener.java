package com.torsaria.dofcamera;

import android.view.View;

/**
 * Handles when the user clicks the camera button
 *
 */
class CameraButtonListener implements View.OnClickListener
{
	final CameraViewActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	CameraButtonListener(CameraViewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// Every click calls startCapture with no check here for a capture already running.
		this.activity.startCapture();
	}
}
