/*
 * Ends processing. It closes the progress dialog, deletes the multi-selected input files unless
 * pictures are to be kept, and stores the output path in settings.uploadUrl. It then replaces the
 * current activity with the final view.
 */
package com.torsaria.dofcamera;

import android.content.Intent;

import java.io.File;

class FinalViewLauncher implements Runnable {
    final ProcessingCallback owner;
    private final String path;

    FinalViewLauncher(ProcessingCallback owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    public void run() {
        if (owner.activity.progressDialog != null) {
            owner.activity.progressDialog.dismiss();
        }

        // clean up
        // delete selected images if not already saved...
        if (owner.activity.settings.multiSelect && !owner.activity.settings.savePictures) {
            // Only runs when several images were picked and saving is off; the list is cleared
            // whatever each delete returns.
            for (int i = 0; i < owner.activity.settings.selectedImages.size(); ++i) {
                File file = new File(owner.activity.settings.selectedImages.get(i));
                file.delete();
            }
            owner.activity.settings.selectedImages.clear();
        }

        // launch final view
        owner.activity.settings.uploadUrl = path;
        Intent intent = new Intent(owner.activity.getBaseContext(), FinalViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each setFlags call replaces the previous flags, so only SINGLE_TOP together with
        // CLEAR_TOP is in effect.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // finish only marks the activity to close, so the startActivity call below still runs on
        // it.
        owner.activity.finish();
        owner.activity.startActivity(intent);
    }
}
