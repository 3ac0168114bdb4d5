package com.torsaria.dofcamera;

import android.content.DialogInterface;
import android.view.View;

/**
 * Handles when the user clicks ok on the prompt to authenticate
 *
 */
class AuthOpenListener implements DialogInterface.OnClickListener
{	
	final AuthPromptTask owner;
	private final String url;
	
	AuthOpenListener(AuthPromptTask owner, String url)
	{
		this.owner = owner;
		this.url = url;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The WebView and the Ok button are shown before loading. UploaderOkClickListener
		// reverses all three visibility changes.
		this.owner.owner.activity.webView.setVisibility(View.VISIBLE);
		this.owner.owner.activity.progressBar.setVisibility(View.INVISIBLE);
		this.owner.owner.activity.okButton.setVisibility(View.VISIBLE);
		this.owner.owner.activity.webView.loadUrl(this.url);
	}
}
