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
		int slot = this.activity.capturedCount;
		// Shot N uses the Nth enabled slot: with slot 1 off, a capturedCount of 0 picks slot 2
		// and 1 picks slot 3.
		if (this.activity.settings.enabledStep1 && this.activity.capturedCount == 0)
		{
			flash = this.activity.settings.flashStep1;
			slot = 0;
		}
		else if (this.activity.settings.enabledStep2 && this.activity.capturedCount == (this.activity.settings.enabledStep1 ? 1 : 0))
		{
			flash = this.activity.settings.flashStep2;
			slot = 1;
		}
		else if (this.activity.settings.enabledStep3 && this.activity.capturedCount <= 2)
		{
			flash = this.activity.settings.flashStep3;
			slot = 2;
		}
		// The zero-based slot is passed before the increment. The label then shows the one-based
		// count.
		this.activity.applyFocusAndFlash(flash, slot);
		this.activity.capturedCount++;
    	this.activity.statusLabel.setText("Capturing " + this.activity.capturedCount + " of " + this.activity.pictureCount);
    	this.activity.camera.takePicture(this.activity, null, this.activity);
	}
}
