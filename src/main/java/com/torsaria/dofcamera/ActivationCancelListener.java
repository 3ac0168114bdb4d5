/*
 * Finishes the activity when the activation dialog is cancelled, such as by the back key, just as
 * the Cancel button does.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;

class ActivationCancelListener implements DialogInterface.OnCancelListener {
    final AccountActivationDialog outer;

    ActivationCancelListener(AccountActivationDialog outer) {
        this.outer = outer;
    }

    public void onCancel(DialogInterface dialog) {
        outer.activity.finish();
    }
}
