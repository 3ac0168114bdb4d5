/*
 * Keeps settings.alignImages, the enabled state of the iteration seek and the fused preview in
 * step with the align checkbox.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class PreviewAlignCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreviewActivity activity;

    PreviewAlignCheckListener(PreviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the alignment flag and enables the iteration seek only while aligning; the preview
     * refreshes only when a processor exists.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings.alignImages = isChecked;
        activity.nrIterationsSeek.setEnabled(activity.settings.alignImages);

        // change preview
        if (activity.processor != null) {
            // Fusion is redone with the new flag. Without a processor, only the setting and the
            // seek's enabled state change.
            activity.applyFusion(true);
        }
    }
}
