/*
 * Maps the fast weighting checkbox to settings.fusionMethod and greys out the saturation,
 * exposedness and contrast weight seeks while method 1 is chosen, then refreshes the fused
 * preview.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class PreviewFastWeightingCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreviewActivity activity;

    PreviewFastWeightingCheckListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked selects method 1 and unchecked selects 0. The three fuse weight seeks are
        // enabled only for method 0.
        activity.settings.fusionMethod = isChecked ? 1 : 0;
        activity.fuseSaturationSeek.setEnabled(!isChecked);
        activity.fuseExposednessSeek.setEnabled(!isChecked);
        activity.fuseContrastSeek.setEnabled(!isChecked);

        // Fusion is redone with the new method, so the preview follows the toggle at once whenever
        // a processor exists.
        if (activity.processor != null) {
            activity.applyFusion(true);
        }
    }
}
