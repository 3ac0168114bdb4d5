package com.torsaria.dofcamera;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This class replaces the URL loading behaviour in the authentication wizard so that 
 * it stays as a WebView and doesn't normally get loaded in a browser
 *
 */
class UploaderWebViewClient extends WebViewClient
{
	final WebuploaderActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	UploaderWebViewClient(WebuploaderActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Returning true after loading the URL here keeps every navigation inside this WebView.
	 */
	@Override 
    public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		view.loadUrl(url);
		return true;
    }
}
