/*
 * Stores the saturation slider value in settings.saturation, labels it, and reruns the color
 * adjustment step when a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewSaturationSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewSaturationSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.settings.saturation = progress;
        activity.saturationLabel.setText(String.valueOf(progress));
        if (activity.processor != null) {
            // Only applyColorAdjust runs here, not fusion or tone mapping.
            activity.applyColorAdjust(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
