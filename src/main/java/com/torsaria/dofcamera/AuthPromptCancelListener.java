package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 *  Handles when the user chooses not to authenticate
 */
class AuthPromptCancelListener implements DialogInterface.OnClickListener
{	
	final AuthPromptTask owner;
	
	AuthPromptCancelListener(AuthPromptTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Declining authentication ends the upload.
		this.owner.owner.activity.closeUpload();
	}
}
