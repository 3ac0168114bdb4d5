/*
 * Click handler that asks the given ImageViewActivity to pick the image for option 3.
 */
package com.torsaria.dofcamera;

import android.view.View;

class ImageViewOption3Listener implements View.OnClickListener {
    final ImageViewActivity activity;

    ImageViewOption3Listener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickImage(3);
    }
}
