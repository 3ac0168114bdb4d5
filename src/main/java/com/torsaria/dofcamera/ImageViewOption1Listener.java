/*
 * Click handler that asks the given ImageViewActivity to pick the image for option 1.
 */
package com.torsaria.dofcamera;

import android.view.View;

class ImageViewOption1Listener implements View.OnClickListener {
    final ImageViewActivity activity;

    ImageViewOption1Listener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickImage(1);
    }
}
