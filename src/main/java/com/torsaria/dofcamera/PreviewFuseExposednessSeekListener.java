/*
 * Stores the exposedness slider value in settings.fuseExposedness, shows it in its label, and
 * reruns fusion when a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewFuseExposednessSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewFuseExposednessSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so setting this slider from code also triggers a fusion run.
        activity.settings.fuseExposedness = progress;
        activity.fuseExposednessLabel.setText(String.valueOf(progress));
        if (activity.processor != null) {
            activity.applyFusion(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
