package com.torsaria.dofcamera;

import android.app.ProgressDialog;

/**
 * This handles the way the progress of an upload is reported to the user initially
 *
 */
class ProgressStartTask implements Runnable
{
	final ServiceUploader owner;
	
	ProgressStartTask(ServiceUploader owner)
	{
		this.owner = owner;
	}
	
	public void run()
	{
		// The progress dialog is stored on the activity so the update and result tasks can reach
		// it.
		this.owner.activity.progressDialog = new ProgressDialog(this.owner.activity);
		this.owner.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.owner.activity.progressDialog.setMessage("Uploading...");
		// A cancelable dialog lets Back close the upload through UploadProgressCancelListener.
		this.owner.activity.progressDialog.setCancelable(true);
		this.owner.activity.progressDialog.setOnCancelListener(new UploadProgressCancelListener(this));
		this.owner.activity.progressDialog.show();
	}
}
