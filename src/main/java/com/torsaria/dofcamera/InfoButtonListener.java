/*
 * Opens the info screen when its button is clicked, starting InfoViewActivity from the main
 * activity's base context; the clicked view is ignored.
 */
package com.torsaria.dofcamera;

import android.content.Intent;
import android.view.View;

class InfoButtonListener implements View.OnClickListener {
    final MainActivity activity;

    InfoButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(activity.getBaseContext(), InfoViewActivity.class);
        activity.startActivity(intent);
    }
}
