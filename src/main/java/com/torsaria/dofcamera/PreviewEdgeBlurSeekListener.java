/*
 * Writes the edge blur slider position to settings.toneMappingEdgeBlur and its label, then reruns
 * tone mapping if a processor is set.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewEdgeBlurSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewEdgeBlurSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Called for each step of a drag, so every intermediate value triggers its own tone mapping
     * pass.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.settings.toneMappingEdgeBlur = progress;
        activity.edgeBlurLabel.setText(String.valueOf(progress));
        if (activity.processor != null) {
            activity.applyToneMapping(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
