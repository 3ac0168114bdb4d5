/*
 * Continue handler of the picture selection screen. It fills settings.selectedImages from
 * activity.imagePaths. With two or more images it leaves multi-select mode and opens
 * PreviewActivity, whose render step reads selectedImages and multiSelect from its settings.
 */
package com.torsaria.dofcamera;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

class ImageViewContinueListener implements View.OnClickListener {
    final ImageViewActivity activity;

    ImageViewContinueListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The selection is rebuilt from the non-null paths in slot order. It is cleared even when
        // the send is rejected below.
        activity.settings.selectedImages.clear();
		int nImages = 0;
		// imagePaths is indexed by slot, with null for an empty slot; for example [a, null, b]
		// gives selectedImages [a, b] and nImages 2.
		for (int i = 0; i < activity.imagePaths.length; ++i)
			if (activity.imagePaths[i] != null) {
				++nImages;
				activity.settings.selectedImages.add(activity.imagePaths[i]);
			}
		// Fewer than two images shows a warning and stays on this screen.
		if (nImages < 2) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("At least two images have to be selected.")
			.setCancelable(false)
			.setPositiveButton("Ok",new SelectionWarningDismissListener(this));
			final AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		// With multiSelect false, PreviewRenderRunnable names the result with
		// settings.newImagePath instead of deriving it from the first path.
		activity.settings.multiSelect = false;
		final Intent intent = new Intent(activity.getBaseContext(), PreviewActivity.class);
		// Each setFlags replaces the previous value, so only the last call counts: SINGLE_TOP with
		// CLEAR_TOP.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
    }
}
