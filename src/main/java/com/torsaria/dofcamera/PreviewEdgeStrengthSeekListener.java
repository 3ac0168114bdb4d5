/*
 * Stores the edge strength slider value in settings.toneMappingEdgePower, shows it in its label,
 * and reruns tone mapping when a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.SeekBar;

class PreviewEdgeStrengthSeekListener implements SeekBar.OnSeekBarChangeListener {
    final PreviewActivity activity;

    PreviewEdgeStrengthSeekListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.settings.toneMappingEdgePower = progress;
        // The label shows the raw progress with no scaling, e.g. 40 for a slider at 40.
        activity.edgeStrengthLabel.setText(String.valueOf(progress));
        if (activity.processor != null) {
            activity.applyToneMapping(true);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
