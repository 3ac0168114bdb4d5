package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * This class handles when the user cancels after the authentication has failed
 *
 */
class AuthCancelListener implements DialogInterface.OnClickListener
{
	final AuthResultTask owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	AuthCancelListener(AuthResultTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Cancel ends the upload. The dialog is not cancelable, so this or Ok are the only exits.
		this.owner.owner.activity.closeUpload();
	}
}
