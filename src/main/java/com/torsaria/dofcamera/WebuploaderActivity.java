package com.torsaria.dofcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Shows settings.uploadUrl in a JavaScript-enabled web view with zoom.
 */
public class WebuploaderActivity extends Activity {

	String url = null;
	Button okButton = null;
	ProgressBar progressBar = null;
	WebView webView = null;

	com.torsaria.dofcamera.flickr.BaseTask uploader = null;
	
	AppSettings settings = null;
	Handler handler = new Handler();
	String authToken = null;
	ProgressDialog progressDialog = null;
	
	private void initWebView() {
		
	}

	/**
	 * Any running upload is cancelled before leaving. Leaving goes through onBackPressed so the
	 * settings are saved.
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
		
		// The progress bar shows while the web view and the OK button start hidden.
		progressBar.setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.INVISIBLE);

		okButton.setOnClickListener(new UploaderBackClickListener(this));
		initWebView();		
	}
}
