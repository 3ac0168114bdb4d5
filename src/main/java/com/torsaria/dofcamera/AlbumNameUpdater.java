package com.torsaria.dofcamera;

/**
 * This class handles the return of the name of a created album 
 */
class AlbumNameUpdater implements Runnable
{	
	final ServiceUploader owner;
	private final boolean success;
	private final String albumName;
	
	AlbumNameUpdater(ServiceUploader owner, boolean success, String albumName)
	{
		this.owner = owner;
		this.success = success;
		this.albumName = albumName;
	}
	
	public void run()
	{
		// On failure the saved album is left unchanged, but the upload below still runs. Only
		// Facebook and Picasa keep a saved album name.
		if (this.success)
		{
			switch (this.owner.service)
			{
			case Facebook:
				this.owner.activity.settings.facebookLastAlbumId = this.albumName;
				break;
			case Picasa:
				this.owner.activity.settings.picasaLastAlbumId = this.albumName;
				break;
			}
		}
		this.owner.activity.uploader.upload(this.owner.activity.url);
	}
}
