package com.torsaria.dofcamera;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Handles when the user enters an album name and clicks Ok
 * 
 */
class NewAlbumNameListener implements DialogInterface.OnClickListener
{
	final AlbumChoiceListener owner;
	private final EditText input;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 * @param input Reference to the album name input box
	 */
	NewAlbumNameListener(AlbumChoiceListener owner, EditText input)
	{
		this.owner = owner;
		this.input = input;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String albumName = this.input.getText().toString();
		// This only asks the uploader to create the album; no upload starts here.
		this.owner.owner.owner.activity.uploader.createAlbum(albumName);
	}
}
