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
		// Retry runs the uploader's current step again.
		this.owner.owner.activity.uploader.trigger();
	}
}
