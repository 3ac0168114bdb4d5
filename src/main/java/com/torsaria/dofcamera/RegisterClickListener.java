/*
 * Handles Register. It copies the typed email and serial into the activity's settings, validates
 * them through initSettings, and saves the settings only if that succeeds.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;
import android.widget.EditText;

class RegisterClickListener implements DialogInterface.OnClickListener {
    final AccountActivationDialog outer;
    private final EditText emailField;
    private final EditText serialField;

    RegisterClickListener(AccountActivationDialog outer, EditText emailField, EditText serialField) {
        this.outer = outer;
        this.emailField = emailField;
        this.serialField = serialField;
    }

    public void onClick(DialogInterface dialog, int id) {

        // The fields are written before validation, so a rejected pair stays in the in-memory
        // settings but is not saved; showCredentialsError is shown instead.
        outer.activity.settings.email = emailField.getText().toString();
        outer.activity.settings.serial = serialField.getText().toString();

        if (!outer.activity.initSettings(outer.activity.settings, outer.activity.settings.email, outer.activity.settings.serial)) {
            outer.activity.showCredentialsError();
            return;
        }

        outer.activity.settings.save(outer.activity);
    }
}
