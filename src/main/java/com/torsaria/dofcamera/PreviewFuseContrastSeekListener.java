/*
 * Stores the fusion contrast slider value in settings.fuseContrast and labels it. When a processor
 * exists it reruns fusion, not tone mapping.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewFuseContrastSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewFuseContrastSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.settings.fuseContrast = progress;
        activity.fuseContrastLabel.setText(String.valueOf(progress));
        // Without a processor only the settings field and the label change.
        if (activity.processor != null) {
            activity.applyFusion(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
