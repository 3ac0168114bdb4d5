/*
 * Reacts to a tap in the album picker that AlbumListTask builds by mapping the tapped row back to
 * an album id and starting the upload through the shared uploader. For Flickr the row index is the
 * album index. For the other services, rows 0 and 1 are the fixed Default and Add entries, so
 * album rows are shifted by two. Choosing Add opens a name prompt whose listeners carry on from
 * there, so no upload starts here.
 */
package com.torsaria.dofcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 *  Handles when the user chooses an album
 */
class AlbumChoiceListener implements DialogInterface.OnClickListener
{	
	final AlbumListTask owner;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 */
	AlbumChoiceListener(AlbumListTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String albumId = "";
		// Flickr pickers have no fixed rows, so which indexes getAlbumIds directly and the id is
		// remembered at once.
		if (this.owner.owner.service == PhotoService.Flickr)
		{
			this.owner.owner.activity.settings.flickrLastAlbumId = this.owner.owner.activity.uploader.getAlbumIds().get(which);
			this.owner.owner.activity.uploader.setAlbum(this.owner.owner.activity.uploader.getAlbumIds().get(which));
			this.owner.owner.activity.uploader.upload(this.owner.owner.activity.url);
		}
		else if (which == 1)
		{
			final EditText input = new EditText(this.owner.owner.activity);
			input.setText("New album name");
			new AlertDialog.Builder(this.owner.owner.activity)
			.setCancelable(false)
			.setTitle("Picture upload album")
		    .setMessage("Please enter a new name for the album:")
		    .setView(input)
		    .setPositiveButton("Ok", new NewAlbumNameListener(this, input))
		    .setNegativeButton("Cancel", new NewAlbumCancelListener(this)).show();
		}
		else
		{
			if (which == 0)
			{
				this.owner.owner.activity.uploader.upload(this.owner.owner.activity.url);
			}
			else
			{
				// Rows 2 and up map to album index which minus 2: tapping row 3 selects the second
				// album id.
				albumId = this.owner.owner.activity.uploader.getAlbumIds().get(which - 2);
				this.owner.owner.activity.uploader.setAlbum(this.owner.owner.activity.uploader.getAlbumIds().get(which - 2));
				this.owner.owner.activity.uploader.upload(this.owner.owner.activity.url);
			}
			// Choosing the default album stores an empty id. Later no id matches it, so the
			// picker preselects entry 0.
			switch (this.owner.owner.service)
			{
			case Facebook:
				this.owner.owner.activity.settings.facebookLastAlbumId = albumId;
				break;
			case Picasa:
				this.owner.owner.activity.settings.picasaLastAlbumId = albumId;
				break;
			}
		}
		// A single-choice click does not close the dialog by itself, so the picker is dismissed
		// here on every path.
		dialog.dismiss();
	}
}
