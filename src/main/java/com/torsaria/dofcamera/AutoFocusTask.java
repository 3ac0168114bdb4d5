package com.torsaria.dofcamera;

/**
 * This handles the launching of the camera auto-focus
 *
 */
class AutoFocusTask implements Runnable
{
	final CameraViewActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	AutoFocusTask(CameraViewActivity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		// paused is set before focusing, so it is already true when the focus callback on the
		// activity runs.
		this.activity.paused = true;
		this.activity.camera.autoFocus(this.activity);
	}
}
