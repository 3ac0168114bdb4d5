package com.torsaria.dofcamera;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Handles when the user confirms the message to post with the picture after a successful authentication
 *
 */
class PostMessageListener implements DialogInterface.OnClickListener
{
	final AuthResultTask owner;
	private final EditText input;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 * @param input Reference to the message input box
	 */
	PostMessageListener(AuthResultTask owner, EditText input)
	{
		this.owner = owner;
		this.input = input;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String value = this.input.getText().toString();
		// Twitter skips album selection and uploads straight away. Other services set the message
		// first and then load albums.
		if (this.owner.owner.service == PhotoService.Twitter)
		{
			// The message is cut to 120 characters, so a 150-character message keeps only its
			// first 120.
			if (value.length() > 120)
			{
				value = value.substring(0, 120);
			}
			this.owner.owner.activity.uploader.setMessage(value);
			this.owner.owner.activity.uploader.upload(this.owner.owner.activity.url);
		}
		else
		{
			this.owner.owner.activity.uploader.setMessage(value);
			this.owner.owner.activity.uploader.loadAlbums();
		}
	}
}
