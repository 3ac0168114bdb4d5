package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * Handles when the user clicks on the retry button after the authentication has failed
 *
 */
class AuthRetryListener implements DialogInterface.OnClickListener
{	
	final AuthResultTask owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	AuthRetryListener(AuthResultTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Retry starts the flow over: the token is checked and the sign-in page opens again when
		// it is needed.
		this.owner.owner.activity.uploader.checkToken();
	}
}
