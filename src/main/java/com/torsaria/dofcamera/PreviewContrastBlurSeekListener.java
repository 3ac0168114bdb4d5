/*
 * Copies the contrast blur slider into settings.toneMappingBlur and its label, then reruns tone
 * mapping when a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewContrastBlurSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewContrastBlurSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Also fires for programmatic setProgress, since fromUser is not checked; with a null
     * processor only the settings and the label change.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.settings.toneMappingBlur = progress;
        activity.contrastBlurLabel.setText(String.valueOf(progress));
        if (activity.processor != null) {
            activity.applyToneMapping(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
