package com.torsaria.dofcamera;

/**
 * This class handles the timing and program logic for the countdown before an automated capture takes 
 * place
 *
 */
class CountdownTask implements Runnable
{
	final CameraViewActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	CountdownTask(CameraViewActivity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		// The decrement comes before the label. A countdown of 3 shows 2, 1 and 0, and the picture
		// is taken on the third run.
		this.activity.countdown--;
		this.activity.statusLabel.setText("Starting in " + this.activity.countdown + " seconds");
    	if (this.activity.countdown > 0)
    	{
    		// Reposts itself once per second while the count stays positive.
    		this.activity.handler.postDelayed(this, 1000);
    	}
    	else
    	{
    		// The task reference is cleared before taking the picture.
    		this.activity.handler.removeCallbacks(this.activity.countdownTask);
        	this.activity.countdownTask = null;
    		this.activity.takePicture();
    	}
	}
}
