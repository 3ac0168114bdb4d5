/*
 * Keeps the height field between 2 and the original image height. After each edit it parses the
 * text and writes the original height back when the value is out of range or not a number.
 */
package com.torsaria.dofcamera;

import android.text.Editable;
import android.text.TextWatcher;

class PreviewHeightWatcher implements TextWatcher {
    final PreviewActivity activity;

    PreviewHeightWatcher(PreviewActivity activity) {
        this.activity = activity;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {
        // updatingSize is raised while the catch block rewrites the field, so that rewrite does
        // not re-enter the check.
        if (!activity.updatingSize)
            try {
                String hstr = activity.heightEdit.getText().toString();
                int ht = Integer.parseInt(hstr);
                // E.g. with an original height of 1080, typing 5000 or 1 restores 1080; that
                // setText fires the watcher again, which then accepts 1080.
                if (ht > activity.originalSize.height || ht < 2) {
                    activity.heightEdit.setText(String.valueOf(activity.originalSize.height));
                }

            } catch (Exception e) {
                e.printStackTrace();
                activity.updatingSize = true;
                activity.heightEdit.setText(String.valueOf(activity.originalSize.height));
                activity.updatingSize = false;
            }
    }
}
