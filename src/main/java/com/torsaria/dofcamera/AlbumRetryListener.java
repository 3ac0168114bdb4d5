package com.torsaria.dofcamera;

import android.content.DialogInterface;

/**
 * This class handles when the user clicks on retry after retrieving the album list has failed
 *
 */
class AlbumRetryListener implements DialogInterface.OnClickListener
{
	final AlbumListTask owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	AlbumRetryListener(AlbumListTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Retry loads the album list again.
		this.owner.owner.activity.uploader.loadAlbums();
	}
}
