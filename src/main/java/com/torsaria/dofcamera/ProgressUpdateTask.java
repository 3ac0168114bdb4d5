/*
 * Posted by ServiceUploader.updateProgress to move the upload dialog's bar. Once UploadResultTask
 * has dismissed and cleared the dialog, it does nothing.
 */
package com.torsaria.dofcamera;

/**
 * This handles the updating of the progress in the dialog
 */
class ProgressUpdateTask implements Runnable
{
	final ServiceUploader owner;
	private final long uploaded;
	private final long total;
	
	ProgressUpdateTask(ServiceUploader owner, long uploaded, long total)
	{
		this.owner = owner;
		this.uploaded = uploaded;
		this.total = total;
	}
	
	public void run()
	{
		if (this.owner.activity.progressDialog != null)
		{
			// Byte counts are shown in whole KiB by integer division: 5000 of 20000 bytes becomes
			// 4 of 19.
			this.owner.activity.progressDialog.setProgress((int)(this.uploaded / 1024));
			this.owner.activity.progressDialog.setMax((int)(this.total / 1024));
		}
	}
}
