/*
 * Shows the account activation dialog. It inflates a form, pre-fills the email and serial from the
 * activity's settings, and wires three buttons plus back-cancel to listeners that each hold this
 * object to reach the activity. Register validates and saves the typed values. Get credentials
 * opens a web page. Cancel and back both finish the activity.
 */
package com.torsaria.dofcamera;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

class AccountActivationDialog implements Runnable {
    final MainActivity activity;

    AccountActivationDialog(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {

        LayoutInflater factory = activity.getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.dialog_initsettings, null);

        final EditText edtEmail = (EditText) dialogView.findViewById(R.id.edtEmail);
        final EditText edtSn = (EditText) dialogView.findViewById(R.id.edtSn);

        edtEmail.setText(activity.settings.email);
        edtSn.setText(activity.settings.serial);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // No message is set, so the inflated form is the dialog's only content.
        builder.setMessage(null)
                .setTitle("Account activation");

        builder.setPositiveButton("Register", new RegisterClickListener(this, edtEmail, edtSn));
        builder.setNeutralButton("Get credentials", new CredentialsClickListener(this));
        builder.setNegativeButton("Cancel", new ActivationCancelClickListener(this));

        builder.setView(dialogView);
        // Back-cancel goes through this listener, not the Cancel button's click listener, so both
        // paths need their own handler.
        builder.setOnCancelListener(new ActivationCancelListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
