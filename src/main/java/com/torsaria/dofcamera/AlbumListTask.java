/*
 * Runs on the activity's handler once album loading finishes and decides what the user sees next.
 * A failed load shows a retry prompt: Ok reloads the albums and Cancel closes the upload. On
 * success it first clears any chosen album. It then uploads straight away when Flickr has no
 * albums, or otherwise builds a single-choice list from the album names with the last used album
 * preselected. That list puts two fixed rows before the albums for every service but Flickr, and
 * AlbumChoiceListener relies on this layout.
 */
package com.torsaria.dofcamera;

import android.app.AlertDialog;

/*
 * This handles the retrieval of the album list
 */
class AlbumListTask implements Runnable
{	
	final ServiceUploader owner;
	private final boolean success;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 * @param success Whether retrieval was successful
	 */
	AlbumListTask(ServiceUploader owner, boolean success)
	{
		this.owner = owner;
		this.success = success;
	}
	
	public void run()
	{
		if (!this.success)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
			builder.setMessage("Error while loading album list. Retry?")
		           .setCancelable(false)
		           .setPositiveButton("Ok", new AlbumRetryListener(this))
		           .setNegativeButton("Cancel", new AlbumCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// Clearing the album first means an upload started from the Default row carries no
			// album.
			this.owner.activity.uploader.setAlbum(null);
			if (this.owner.activity.uploader.getAlbumIds().size() == 0 && this.owner.service == PhotoService.Flickr)
			{
				// no Flickr albums, upload directly
				this.owner.activity.uploader.upload(this.owner.activity.url);
			}
			else
			{
				// show picker
				String[] options = new String[this.owner.activity.uploader.getAlbumIds().size() + (this.owner.service == PhotoService.Flickr ? 0 : 2)];
				// offset maps album index i to list row i + offset: for Picasa with three albums
				// the array has five rows and album 2 lands in row 4.
				int offset = 0;
				if (this.owner.service != PhotoService.Flickr)
				{
					options[0] = "Default album";
					options[1] = "Add new album";
					offset = 2;
				}
				int selected = 0;
				for (int i = 0; i < this.owner.activity.uploader.getAlbumIds().size(); ++i)
				{
					options[i + offset] = this.owner.activity.uploader.getAlbumNames().get(i);
					String savedAlbum = "";
					switch (this.owner.service)
					{
					case Flickr:
						savedAlbum = this.owner.activity.settings.flickrLastAlbumId;
						break;
					case Picasa:
						savedAlbum = this.owner.activity.settings.picasaLastAlbumId;
						break;
					case Facebook:
						savedAlbum = this.owner.activity.settings.facebookLastAlbumId;
						break;
					}
					// The comparison ignores case, and if several ids matched, the last one would
					// set selected.
					if (this.owner.activity.uploader.getAlbumIds().get(i).equalsIgnoreCase(savedAlbum))
					{
						selected = i + offset;
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
				builder.setCancelable(false);
			    builder.setTitle("Select an album");
			    builder.setSingleChoiceItems(options, selected, new AlbumChoiceListener(this))
			           .setNegativeButton("Cancel", new AlbumPickCancelListener(this));
			    final AlertDialog dlg = builder.create();
			    dlg.show();  
			}
		}
	}

}
