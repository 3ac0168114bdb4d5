/*
 * Render button handler. It reads the output width and height into activity.imageSize, opens a
 * cancelable horizontal progress dialog kept on the activity, and posts PreviewRenderRunnable to
 * activity.handler. That runnable then processes the selected images at that size.
 */
package com.torsaria.dofcamera;

import android.app.ProgressDialog;
import android.view.View;

class PreviewRenderClickListener implements View.OnClickListener {
    final PreviewActivity activity;

    PreviewRenderClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Both fields must hold integers, since parseInt throws on empty or non-numeric text; the
        // size watchers reset such text.
        activity.imageSize.width = Integer.parseInt(activity.widthEdit.getText().toString());
        activity.imageSize.height = Integer.parseInt(activity.heightEdit.getText().toString());

        activity.progressDialog = new ProgressDialog(activity.renderButton.getContext());
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setMessage("Starting...");
        // Cancelling the progress dialog backs out of the preview screen.
        activity.progressDialog.setCancelable(true);
        activity.progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        activity.progressDialog.show();

        // Posted rather than run inline, so this click handler returns before processing begins.
        activity.handler.post(new PreviewRenderRunnable(this));
    }
}
