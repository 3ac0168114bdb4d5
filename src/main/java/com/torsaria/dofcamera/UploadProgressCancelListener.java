/*
 * Cancel listener on the upload progress dialog. It reaches the activity through owner.owner, the
 * ProgressStartTask's own owner, and closes the upload there.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * This class closes the upload when the user cancels the progress dialog
 */
class UploadProgressCancelListener implements DialogInterface.OnCancelListener
{
	final ProgressStartTask owner;
	
	UploadProgressCancelListener(ProgressStartTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Dismissing the progress dialog ends the upload.
		this.owner.owner.activity.closeUpload();
	}
}
