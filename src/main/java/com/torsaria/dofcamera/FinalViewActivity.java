/*
 * Shows the end screen after a picture run, with a main-menu button, a gallery button, a generic
 * share button and four per-service share buttons that are hidden at creation. Clicks go to
 * listener objects that each receive this activity. The share target for the web uploader is
 * passed through the shared settings object. A media scanner connection is opened in onCreate and
 * closed in onPause.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class FinalViewActivity extends Activity
{
	//application settings
	AppSettings settings = null;
	//end menu buttons
    private Button mainMenuButton = null;
    private Button galleryButton = null;
    private Button facebookButton = null;
    private Button flickrButton = null;
    private Button picasaButton = null;
    private Button twitterButton = null;
    private Button shareButton = null;
	//photos scanner for propagating file updates
	MediaScannerConnection scanner = null;
    
    /**
     * Display web share dialog
     */
    final void openWebUploader(String name)
    {
    	// The chosen service name travels only through the settings singleton, since the intent
    	// below carries no extras.
    	settings.defaultShareTarget = name;
		Intent intent = new Intent(getBaseContext(), WebuploaderActivity.class);
		startActivity(intent);
    }
    
    /**
     * Back button click
     */
    @Override
	public void onBackPressed() 
	{
		// Back does not call super, so this activity is not finished here and the main menu is
		// started instead.
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Each setFlags call replaces the earlier value, so only SINGLE_TOP | CLEAR_TOP applies:
		// an existing main menu instance is reused and the activities above it are cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}


    /** 
	 * Create end screen menu 
	 * 
	 */
	@Override
        public void onCreate(Bundle savedInstanceState) 
        {
		super.onCreate(savedInstanceState);
                setContentView(R.layout.finalview);
                
        //get application settings object
        settings = AppSettings.getInstance(this);

        mainMenuButton = (Button) findViewById(R.id.fin_btnMainMenu);
        galleryButton = (Button) findViewById(R.id.fin_btnGallery);
        facebookButton = (Button) findViewById(R.id.fin_btnFacebook);
        flickrButton = (Button) findViewById(R.id.fin_btnFlickr);
        picasaButton = (Button) findViewById(R.id.fin_btnPicasa);
        twitterButton = (Button) findViewById(R.id.fin_btnTwitter);
        shareButton = (Button) findViewById(R.id.btnShare);
        
        //hide the single service share buttons
        facebookButton.setVisibility(View.GONE);
        flickrButton.setVisibility(View.GONE);
        picasaButton.setVisibility(View.GONE);
        // Their click listeners are still attached below, but GONE views receive no clicks.
        twitterButton.setVisibility(View.GONE);
        
        //back to main menu
        mainMenuButton.setOnClickListener(new BackClickListener(this));
        //share button
        shareButton.setOnClickListener(new ShareListener(this));
        //Facebook share
        facebookButton.setOnClickListener(new FacebookShareClickListener(this));
        //Flickr share
        flickrButton.setOnClickListener(new FlickrShareClickListener(this));
        //Picasa share
        picasaButton.setOnClickListener(new PicasaShareClickListener(this));
        //Twitter share
        twitterButton.setOnClickListener(new TwitterShareClickListener(this));
        
    	//create and connect media scanner
    	scanner = new MediaScannerConnection(getBaseContext(), new SavedPictureScanListener(this));
    	// Connected once per creation and disconnected in onPause; scan callbacks go to the
    	// listener created above.
    	scanner.connect();
    	
        //gallery button
        galleryButton.setOnClickListener(new GalleryListener(this));
	}
	
    /**
     * Activity paused
     */
    @Override
	public void onPause() 
	{
		super.onPause();
		//close media scanner
		if(scanner != null)
			scanner.disconnect();
	}
}
