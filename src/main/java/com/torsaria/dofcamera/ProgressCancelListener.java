/*
 * Treats cancelling the render progress dialog like pressing back on the activity of the
 * PreviewRenderClickListener that created it.
 */
package com.torsaria.dofcamera;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final PreviewRenderClickListener outer;

    ProgressCancelListener(PreviewRenderClickListener outer) {
        this.outer = outer;
    }

    public void onCancel(DialogInterface dialog) {
        outer.activity.onBackPressed();
    }
}
