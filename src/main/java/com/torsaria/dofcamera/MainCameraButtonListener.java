/*
 * Click handler that opens the camera screen from the main activity.
 */
package com.torsaria.dofcamera;

import android.content.Intent;
import android.view.View;

class MainCameraButtonListener implements View.OnClickListener {
    final MainActivity activity;

    MainCameraButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    	final Intent intent = new Intent(activity.getBaseContext(), CameraViewActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// setFlags replaces the flags instead of adding to them, so only this last call counts and
    	// the intent starts with SINGLE_TOP and CLEAR_TOP.
    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	activity.startActivity(intent);
    }
}
