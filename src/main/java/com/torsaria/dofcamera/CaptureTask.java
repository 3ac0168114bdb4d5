package com.torsaria.dofcamera;

/**
 * Sets focus and flash and takes a picture
 *
 */
class CaptureTask implements Runnable
{
	final CameraViewActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	CaptureTask(CameraViewActivity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		boolean flash = false;
		// Uses the flash setting of the first enabled slot at or after capturedCount. With slot 1
		// off and slot 2 on, a capturedCount of 0 picks flashStep2.
		if (this.activity.settings.enabledStep1 && this.activity.capturedCount == 0)
		{
			flash = this.activity.settings.flashStep1;
		}
		else if (this.activity.settings.enabledStep2 && this.activity.capturedCount <= 1)
		{
			flash = this.activity.settings.flashStep2;
		}
		else if (this.activity.settings.enabledStep3 && this.activity.capturedCount <= 2)
		{
			flash = this.activity.settings.flashStep3;
		}
		// The zero-based index is passed before the increment. The label then shows the one-based
		// count.
		this.activity.applyFocusAndFlash(flash, this.activity.capturedCount);
		this.activity.capturedCount++;
    	this.activity.statusLabel.setText("Capturing " + this.activity.capturedCount + " of " + this.activity.pictureCount);
    	this.activity.camera.takePicture(this.activity, null, this.activity);
	}
}
