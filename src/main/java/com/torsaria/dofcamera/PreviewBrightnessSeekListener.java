/*
 * Seek bar handler that turns progress into settings.lightness, shows the value in brightnessLabel
 * and reapplies the colour adjustment to the preview. Touch start and stop do nothing.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewBrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewBrightnessSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Offset by 100, so progress 0 gives lightness -100, progress 100 gives 0, and progress
        // 150 gives 50.
        activity.settings.lightness = progress - 100;
        activity.brightnessLabel.setText(String.valueOf(progress - 100));
        if (activity.processor != null) {
            // Runs on every progress change, whether from the user or from code, since fromUser is
            // not checked.
            activity.applyColorAdjust(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
