package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * Handles when the user chooses cancel instead of entering an album name 
 *
 */
class NewAlbumCancelListener implements DialogInterface.OnClickListener
{
	final AlbumChoiceListener owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	NewAlbumCancelListener(AlbumChoiceListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Cancel ends the upload instead of creating an album.
		this.owner.owner.owner.activity.closeUpload();
	}
}
