/*
 * Reports the end of an upload on the activity's handler. It closes the progress dialog and then
 * shows one of two prompts. On success, a notice whose Ok closes the upload. On failure, a retry
 * prompt whose Ok re-triggers the uploader and whose Cancel closes the upload.
 */
package com.torsaria.dofcamera;

import android.app.AlertDialog;

/**
 * This class returns the success or failure of an upload attempt to the main activity thread
 */
class UploadResultTask implements Runnable
{	
	final ServiceUploader owner;
	private final boolean success;
	
	UploadResultTask(ServiceUploader owner, boolean success)
	{
		this.owner = owner;
		this.success = success;
	}
	
	public void run()
	{
		if (this.owner.activity.progressDialog != null)
		{
			this.owner.activity.progressDialog.dismiss();
			// Nulling the field makes any ProgressUpdateTask still queued skip the dismissed
			// dialog.
			this.owner.activity.progressDialog = null;
		}
		if (this.success)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
			builder.setMessage("The picture has been successfully uploaded!")
		           .setCancelable(false)
		           .setPositiveButton("Ok", new UploadSuccessListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
			builder.setMessage("There was an error during upload. Try again?")
		           .setCancelable(false)
		           .setPositiveButton("Ok", new UploadRetryListener(this))
		           .setNegativeButton("Cancel", new UploadCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
