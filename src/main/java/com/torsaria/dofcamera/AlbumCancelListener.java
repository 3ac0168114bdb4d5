package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * This class handles when the user cancel after an error has occured
 *
 */
class AlbumCancelListener implements DialogInterface.OnClickListener
{
	final AlbumListTask owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	AlbumCancelListener(AlbumListTask owner)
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
