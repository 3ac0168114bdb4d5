/*
 * Handles Get credentials: opens the vendor's web page through a view intent, then calls the
 * activity's checkSettings.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class CredentialsClickListener implements DialogInterface.OnClickListener {
    final AccountActivationDialog outer;

    CredentialsClickListener(AccountActivationDialog outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog, int id) {
        // ACTION_VIEW with an http URI lets whichever installed app handles web links show the
        // page.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.app-vendor.example/dofcamera"));
        outer.activity.startActivity(intent);
        outer.activity.checkSettings();
    }
}
