/*
 * Ok handler shown while the user signs in inside the WebView. It lets the uploader continue
 * authentication, then hides the WebView and the Ok button and shows the progress bar.
 */
package com.torsaria.dofcamera;

import android.view.View;

/**
 * Handles when the user clicks the Ok button after authenticating in the WebView
 *
 */
class UploaderOkClickListener implements View.OnClickListener
{
	final WebuploaderActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	UploaderOkClickListener(WebuploaderActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// Authentication continues before the views are switched back. This undoes the visibility
		// set up in AuthOpenListener.
		activity.uploader.continueAuthentication();
		// These three views are switched the other way round from the sign-in page, so only the
		// progress bar remains visible.
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.webView.setVisibility(View.INVISIBLE);
		activity.okButton.setVisibility(View.INVISIBLE);
	}
}
