package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * Handles when the user chooses cancel instead of entering a message 
 *
 */
class PostCancelListener implements DialogInterface.OnClickListener
{
	final AuthResultTask owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	PostCancelListener(AuthResultTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Cancel ends the upload without posting.
		this.owner.owner.activity.closeUpload();
	}
}
