/*
 * Starts the app by checking the stored email and serial through native initSettings. In
 * quick-camera mode a passing check opens the camera screen and finishes this activity at once.
 * Otherwise the menu layout is shown, its buttons and jump checkbox get their listeners, and a
 * failing check posts AccountActivationDialog. showCredentialsError builds an alert with an Ok
 * button, a neutral button given a new AccountActivationDialog through CredentialsClickListener,
 * and a cancel listener.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.CheckBox;

// --------------------------------------------------------------------------------
// MainActivity
//	 a startup menu with menu options
//	  - take new pictures
//	  - view saved pictures
//	  - info
//
public class MainActivity extends Activity {

	// license validation stuff
    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private com.android.vending.licensing.h licenseValidator;
    private com.android.vending.licensing.l licenseChecker;

    private Button cameraButton=null;
	private Button picturesButton=null;
	private Button infoButton=null;
	private CheckBox jumpCheckBox=null;
	AppSettings settings = null;
	private Handler handler = new Handler(); 
	
	@Override
	  public void onBackPressed() {
	    super.onBackPressed();
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        settings = com.torsaria.dofcamera.AppSettings.getInstance(this);
		// In quick mode, once the stored credentials pass the check, the menu is skipped. The
		// camera opens directly and this activity finishes, so Back does not return to it.
		if (settings.quickCamera && initSettings(settings, settings.email, settings.serial)) {
			// Each setFlags call replaces the flags set before it, so only the last takes effect:
			// SINGLE_TOP together with CLEAR_TOP.
			Intent goCameraIntent = new Intent(getBaseContext(), com.torsaria.dofcamera.CameraViewActivity.class);
			goCameraIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			goCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goCameraIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goCameraIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goCameraIntent);
			finish();
		} else {
			setContentView(R.layout.main);

			cameraButton = (Button) this.findViewById(R.id.main_btnCamera);
			picturesButton = (Button) this.findViewById(R.id.main_btnPictures);
			infoButton = (Button) this.findViewById(R.id.main_btnInfo);
			jumpCheckBox = (CheckBox) this.findViewById(R.id.cbxJumpToCamera);
			
			jumpCheckBox.setOnCheckedChangeListener(new MainQuickCameraListener(this));
			cameraButton.setOnClickListener(new MainCameraButtonListener(this));
			picturesButton.setOnClickListener(new MainImageViewButtonListener(this));
			infoButton.setOnClickListener(new InfoButtonListener(this));
			// Reached only on the menu path; on the quick path the check has already passed.
			checkSettings();
		}
	}

	final void checkSettings() {
		if (!initSettings(settings, settings.email, settings.serial)) {
			// Posted rather than shown directly, so the dialog is created after onCreate returns,
			// from the main looper.
			handler.post(new AccountActivationDialog(MainActivity.this)); 
		}
	}
	
	 /*
	  * Checks the stored credentials pair
	  */
	final native boolean initSettings(Object object, String email, String serial);
	
	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * gives false.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	final void showCredentialsError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("The credentials do not match. Please try again.")
		       .setTitle("Problem");
		builder.setPositiveButton("Ok", new MainClickListener(this));
		builder.setNeutralButton("Get credentials", new CredentialsClickListener(new AccountActivationDialog(this)));
		builder.setOnCancelListener(new MainCancelListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (licenseValidator!=null) licenseValidator.a();
    }
	
	 // load the C library
    static 
    {
        // Loaded when the class initializes, so initSettings can be linked before onCreate calls
        // it.
        System.loadLibrary( "dofcamera-jni");
    }
    
}
