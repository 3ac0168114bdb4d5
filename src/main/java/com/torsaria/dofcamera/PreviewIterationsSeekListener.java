/*
 * Maps the iterations slider to settings.numberAlignIterations, shows that count, and reruns
 * fusion when a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewIterationsSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewIterationsSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Adds one so the count is never below 1: progress 0 gives 1 iteration, progress 4 gives
        // 5, and the label shows that count.
        activity.settings.numberAlignIterations = progress + 1;
        activity.nrIterationsLabel.setText(String.valueOf(activity.settings.numberAlignIterations));
        if (activity.processor != null) {
            activity.applyFusion(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
