/*
 * Click handler that asks the given ImageViewActivity to pick the image for option 2.
 */
package com.torsaria.dofcamera;

import android.view.View;

class ImageViewOption2Listener implements View.OnClickListener {
    final ImageViewActivity activity;

    ImageViewOption2Listener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickImage(2);
    }
}
