/*
 * Shows, on the activity's handler, a notice naming the service before its sign-in page opens. Ok
 * hands the url to AuthOpenListener, which shows it in the WebView, and Cancel closes the upload.
 */
package com.torsaria.dofcamera;

import android.app.AlertDialog;

/**
 * This class starts the authentication wizard through the main activity thread
 */
class AuthPromptTask implements Runnable
{	
	final ServiceUploader owner;
	private final String url;
	
	AuthPromptTask(ServiceUploader owner, String url)
	{
		this.owner = owner;
		this.url = url;
	}
	
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
		// The dialog is not cancelable, so Back cannot dismiss it and one of the two buttons must
		// be chosen.
		builder.setMessage("The " + this.owner.activity.serviceName + " website will be opened. Please authenticate there with your username and password. Then press the \"Ok\" button on top of the screen.")
	           .setCancelable(false)
	           .setPositiveButton("Ok", new AuthOpenListener(this, this.url))
	           .setNegativeButton("Cancel", new AuthPromptCancelListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
