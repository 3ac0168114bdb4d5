/*
 * Runs after an album-creation reply. On success it saves the returned album id as the last album
 * of the owner's service. In every case it then starts uploading the activity's url through the
 * activity's uploader.
 */
package com.torsaria.dofcamera;

/**
 * This class handles the return of the id of a created album 
 */
class AlbumCreatedTask implements Runnable
{	
	final ServiceUploader owner;
	private final boolean success;
	private final String albumId;
	
	AlbumCreatedTask(ServiceUploader owner, boolean success, String albumId)
	{
		this.owner = owner;
		this.success = success;
		this.albumId = albumId;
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
				this.owner.activity.settings.facebookLastAlbumId = this.albumId;
				break;
			case Picasa:
				this.owner.activity.settings.picasaLastAlbumId = this.albumId;
				break;
			}
		}
		this.owner.activity.uploader.upload(this.owner.activity.url);
	}
}
