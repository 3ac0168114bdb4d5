package com.torsaria.dofcamera;

import android.content.DialogInterface;

/*
 * Handles when the user clicks cancel after a failed upload
 */
class UploadCancelListener implements DialogInterface.OnClickListener
{
	final UploadResultTask owner;
	
	UploadCancelListener(UploadResultTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Cancel ends the upload.
		this.owner.owner.activity.closeUpload();
	}
}
