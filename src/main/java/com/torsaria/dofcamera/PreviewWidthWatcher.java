/*
 * Keeps the width field between 2 and the original image width. After each edit it parses the text
 * and writes the original width back when the value is out of range or not a number.
 */
package com.torsaria.dofcamera;

import android.text.Editable;
import android.text.TextWatcher;

class PreviewWidthWatcher implements TextWatcher {
    final PreviewActivity activity;

    PreviewWidthWatcher(PreviewActivity activity) {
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
                String wstr = activity.widthEdit.getText().toString();
                int wd = Integer.parseInt(wstr);
                // E.g. with an original width of 1920, typing 4000 or 1 restores 1920; that
                // setText fires the watcher again, which then accepts 1920.
                if (wd > activity.originalSize.width || wd < 2) {
                    activity.widthEdit.setText(String.valueOf(activity.originalSize.width));
                }

            } catch (Exception e) {
                e.printStackTrace();
                activity.updatingSize = true;
                activity.widthEdit.setText(String.valueOf(activity.originalSize.width));
                activity.updatingSize = false;
            }
    }
}
