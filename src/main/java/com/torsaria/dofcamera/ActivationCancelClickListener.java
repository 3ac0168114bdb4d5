/*
 * Handles the activation dialog's Cancel button by finishing the activity that opened the dialog;
 * the button id is ignored.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;

class ActivationCancelClickListener implements DialogInterface.OnClickListener {
    final AccountActivationDialog outer;

    ActivationCancelClickListener(AccountActivationDialog outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int id) {
        outer.activity.finish();
    }
}
