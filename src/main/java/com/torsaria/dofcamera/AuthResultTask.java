/*
 * Handles the outcome of a sign-in attempt on the activity's handler. On failure it offers a
 * retry, which rechecks the token, or a cancel that closes the upload. On success it copies the
 * current service's credentials from the uploader into settings and saves them. It then asks for a
 * message to post with the picture, and PostMessageListener either uploads directly for Twitter or
 * loads the album list first.
 */
package com.torsaria.dofcamera;

import android.app.AlertDialog;
import android.widget.EditText;

import com.torsaria.dofcamera.flickr.FacebookSession;
import com.torsaria.dofcamera.flickr.FlickrWorker;
import com.torsaria.dofcamera.flickr.PicasaUploader;
import com.torsaria.dofcamera.flickr.TwitterPostTask;

/*
 * This handles the return of the success/failure of the authentication attempt 
 */
class AuthResultTask implements Runnable
{
	final ServiceUploader owner;
	private final boolean success;
	
	/**
	 * Creates a new instance
	 * 
	 * @param owner Owning object
	 * @param success Whether authentication was successful
	 */
	AuthResultTask(ServiceUploader owner, boolean success)
	{
		this.owner = owner;
		this.success = success;
	}
	
	public void run()
	{
		if (!this.success)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
			builder.setMessage("Authentication failed. Try again?")
		           .setCancelable(false)
		           .setPositiveButton("Ok", new AuthRetryListener(this))
		           .setNegativeButton("Cancel", new AuthCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// Each case casts the shared uploader to that service's class, so the uploader must
			// have been created to match service; otherwise the cast throws ClassCastException.
			switch (this.owner.service)
			{
			case Facebook:
				this.owner.activity.settings.facebookToken = ((FacebookSession)this.owner.activity.uploader).getAccessToken();
				break;
			case Flickr:
				this.owner.activity.settings.flickrToken = ((FlickrWorker)this.owner.activity.uploader).getOauthToken();
				this.owner.activity.settings.flickrSecret = ((FlickrWorker)this.owner.activity.uploader).getOauthTokenSecret();
				break;
			case Picasa:
				this.owner.activity.settings.picasaToken = ((PicasaUploader)this.owner.activity.uploader).getRefreshToken();
				break;
			case Twitter:
				this.owner.activity.settings.twitPicToken = ((TwitterPostTask)this.owner.activity.uploader).getToken();
				this.owner.activity.settings.twitPicSecret = ((TwitterPostTask)this.owner.activity.uploader).getTokenSecret();
				break;
			}
			// Settings are saved before the message prompt, so the tokens persist even if the user
			// then cancels.
			this.owner.activity.settings.save(this.owner.activity);
			final EditText input = new EditText(this.owner.activity);
			input.setText("Posted with Focus Camera, http://www.camera-apps.example/focuscamera");
			new AlertDialog.Builder(this.owner.activity)
				.setCancelable(false)
				.setTitle("Picture upload")
			    .setMessage("Please enter a message you want to post with the picture.")
			    .setView(input)
			    .setPositiveButton("Ok", new PostMessageListener(this, input))
			    .setNegativeButton("Cancel", new PostCancelListener(this)).show();
		}
	}
}
