package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * Handles when the user cancels the album choice picker
 *
 */
class AlbumPickCancelListener implements DialogInterface.OnClickListener
{
	final AlbumListTask owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	AlbumPickCancelListener(AlbumListTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Cancel ends the upload without choosing an album.
		this.owner.owner.activity.closeUpload();
	}
}
