/*
 * Calls the main activity's checkSettings when a dialog using this listener is cancelled, for
 * example by back.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;

class MainCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    MainCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.checkSettings();
    }
}
