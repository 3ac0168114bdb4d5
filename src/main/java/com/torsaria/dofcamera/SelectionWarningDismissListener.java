/*
 * Dialog click handler whose onClick does nothing; it only keeps the ImageViewContinueListener
 * passed to it.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;

class SelectionWarningDismissListener implements DialogInterface.OnClickListener {
    final ImageViewContinueListener owner;

    SelectionWarningDismissListener(ImageViewContinueListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
