package com.torsaria.dofcamera;

import android.content.DialogInterface;

/*
 * Handles when the user clicks ok after a failed upload 
 */
class UploadRetryListener implements DialogInterface.OnClickListener
{	
	final UploadResultTask owner;
	
	UploadRetryListener(UploadResultTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Retry runs the uploader's current step again.
		this.owner.owner.activity.uploader.trigger();
	}
}
