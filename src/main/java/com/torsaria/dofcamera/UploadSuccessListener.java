package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * Handles when the user clicks ok after a successful upload 
 */
class UploadSuccessListener implements DialogInterface.OnClickListener
{	
	final UploadResultTask owner;
	
	UploadSuccessListener(UploadResultTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Ends the upload after success.
		this.owner.owner.activity.closeUpload();
	}
}
