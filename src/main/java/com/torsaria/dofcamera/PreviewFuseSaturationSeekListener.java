/*
 * Stores the fusion saturation slider value in settings.fuseSaturation, labels it, and reruns
 * fusion if a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewFuseSaturationSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewFuseSaturationSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This field is separate from settings.saturation, which the color-adjust slider sets;
        // this listener calls applyFusion instead of applyColorAdjust.
        activity.settings.fuseSaturation = progress;
        activity.fuseSaturationLabel.setText(String.valueOf(progress));
        if (activity.processor != null) {
            activity.applyFusion(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
