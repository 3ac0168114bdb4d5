/*
 * Stores the stretch-contrast checkbox state in settings.stretchContrast and reruns fusion if a
 * processor exists; no slider is enabled or disabled.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class PreviewStretchCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreviewActivity activity;

    PreviewStretchCheckListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings.stretchContrast = isChecked;
        if (activity.processor != null) {
            activity.applyFusion(true);
        }
    }
}
