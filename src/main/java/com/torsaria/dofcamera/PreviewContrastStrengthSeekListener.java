/*
 * Stores the contrast strength slider value as settings.toneMappingPower, shows it in its label,
 * and reruns tone mapping when a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewContrastStrengthSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewContrastStrengthSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The raw progress is used as is, so a slider at 0 stores a power of 0.
        activity.settings.toneMappingPower = progress;
        activity.contrastStrengthLabel.setText(String.valueOf(progress));
        if (activity.processor != null) {
            activity.applyToneMapping(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
