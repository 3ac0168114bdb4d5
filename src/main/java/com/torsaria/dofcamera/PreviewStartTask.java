package com.torsaria.dofcamera;

/**
 * Starts the camera preview, retrying until it succeeds, and then continues with the capture
 *
 */
class PreviewStartTask implements Runnable
{
	final CameraViewActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	PreviewStartTask(CameraViewActivity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		// Retries every 10 ms until startPreview stops throwing. This blocks the running thread
		// for as long as it keeps failing.
		while (true)
		{
			try
			{
				this.activity.camera.startPreview();
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (Exception e1)
				{
				}
				continue;
			}
			this.activity.takePicture();
			return;
		}
	}
}
