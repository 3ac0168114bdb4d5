/*
 * Sets up the upload to the service named by settings.defaultShareTarget. onCreate loads the
 * shared settings, takes the upload address, sets up the web view with its client and the OK
 * button's listener, and shows only the progress bar; it then builds the uploader and starts its
 * token check. closeUpload cancels the uploader and leaves through onBackPressed, which saves the
 * settings each time the screen is left that way.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.torsaria.dofcamera.flickr.BaseTask;
import com.torsaria.dofcamera.flickr.FacebookSession;
import com.torsaria.dofcamera.flickr.FlickrWorker;
import com.torsaria.dofcamera.flickr.PicasaUploader;
import com.torsaria.dofcamera.flickr.TwitterPostTask;

/**
 * Uploads settings.uploadUrl to the chosen photo service; the service's sign-in page shows in a
 * JavaScript-enabled web view with zoom.
 */
public class WebuploaderActivity extends Activity {

	/**
	 * settings.uploadUrl as read in onCreate.
	 */
	String url = null;
	Button okButton = null;
	ProgressBar progressBar = null;
	WebView webView = null;

	/**
	 * Set by initUploader and cleared by closeUpload.
	 */
	BaseTask uploader = null;
	
	AppSettings settings = null;
	Handler handler = new Handler();
	/**
	 * Display name of the chosen service, set by initUploader.
	 */
	String serviceName = null;
	ProgressDialog progressDialog = null;
	
	// the app's ids and secrets at the services (placeholders) and the vendor's OAuth callback
	static final String FACEBOOK_APP_ID = "focus-camera-facebook-app";
	static final String FLICKR_KEY = "focus-camera-flickr-key";
	static final String FLICKR_SECRET = "focus-camera-flickr-secret";
	static final String GOOGLE_CLIENT_ID = "focus-camera-google-client";
	static final String GOOGLE_SECRET = "focus-camera-google-secret";
	static final String TWITPIC_KEY = "focus-camera-twitpic-key";
	static final String TWITTER_KEY = "focus-camera-twitter-key";
	static final String TWITTER_SECRET = "focus-camera-twitter-secret";
	static final String OAUTH_CALLBACK = "http://www.app-vendor.example/oauth";

	/**
	 * Creates the uploader for settings.defaultShareTarget with the stored tokens and starts the
	 * token check. Facebook's token is fetched from the redirect address plus "=" and its state.
	 */
	private void initUploader() {
		// Only flickr, picasa and twitter are matched; any other value, including the default
		// facebook, takes the last branch. defaultShareTarget must not be null.
		if (settings.defaultShareTarget.equals("flickr")) {
			serviceName = "Flickr";
			uploader = new FlickrWorker(new ServiceUploader(this, PhotoService.Flickr),
					settings.flickrToken, settings.flickrSecret, FLICKR_KEY, FLICKR_SECRET, OAUTH_CALLBACK);
		} else if (settings.defaultShareTarget.equals("picasa")) {
			serviceName = "Picasa";
			uploader = new PicasaUploader(new ServiceUploader(this, PhotoService.Picasa),
					settings.picasaToken, GOOGLE_CLIENT_ID, GOOGLE_SECRET, OAUTH_CALLBACK);
		} else if (settings.defaultShareTarget.equals("twitter")) {
			serviceName = "Twitter";
			// The Twitter branch takes its stored token and secret from the twitPic fields.
			uploader = new TwitterPostTask(new ServiceUploader(this, PhotoService.Twitter),
					settings.twitPicToken, settings.twitPicSecret, TWITPIC_KEY, TWITTER_KEY, TWITTER_SECRET, OAUTH_CALLBACK);
		} else {
			serviceName = "Facebook";
			uploader = new FacebookSession(new ServiceUploader(this, PhotoService.Facebook),
					settings.facebookToken, FACEBOOK_APP_ID, OAUTH_CALLBACK + "?sid");
		}
		uploader.checkToken();
	}

	/**
	 * Cancels the running uploader and drops it before leaving, so a repeated call skips the
	 * cancel.
	 */
	protected void closeUpload() {
		if (uploader != null) {
			uploader.cancel();
			uploader = null;
		}
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Settings are saved after super handles the back press, so the stored token fields are
		// written on each back exit.
		settings.save(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webupload);
		
		settings = AppSettings.getInstance(this);
		url = settings.uploadUrl;
		
		okButton = ((Button)findViewById(R.id.web_btnOk));
		progressBar = ((ProgressBar)findViewById(R.id.web_progressBar));
		webView = ((WebView)findViewById(R.id.webView1));

		webView.setWebViewClient(new UploaderWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true); 
		webView.getSettings().setBuiltInZoomControls(true); 
		
		// At first only the progress bar shows; the web view and OK button start hidden.
		progressBar.setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.INVISIBLE);

		okButton.setOnClickListener(new UploaderOkClickListener(this));
		// Runs last, once settings is loaded, because it reads the share target and the stored
		// tokens.
		initUploader();		
	}
}
