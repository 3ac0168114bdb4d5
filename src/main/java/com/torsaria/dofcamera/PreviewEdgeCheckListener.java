/*
 * Toggles edge tone mapping. It stores the flag, enables the edge strength and blur sliders only
 * while it is on, and reruns tone mapping when a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class PreviewEdgeCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreviewActivity activity;

    PreviewEdgeCheckListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings.toneMappingEdge = isChecked;
        activity.edgeStrengthSeek.setEnabled(activity.settings.toneMappingEdge);
        activity.edgeBlurSeek.setEnabled(activity.settings.toneMappingEdge);

        // Runs on both checking and unchecking, so switching edges off also re-renders.
        if (activity.processor != null) {
            activity.applyToneMapping(true);
        }
    }
}
