/*
 * Calls the main activity's checkSettings for any dialog button click; the button id is not
 * examined.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;

class MainClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        activity.checkSettings();
    }
}
