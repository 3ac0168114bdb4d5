/*
 * Toggles contrast tone mapping. It stores the flag, enables or disables the contrast strength and
 * blur sliders to match, and reruns tone mapping if a processor exists.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class PreviewContrastCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreviewActivity activity;

    PreviewContrastCheckListener(PreviewActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings.toneMappingContrast = isChecked;
        // Disabling the sliders leaves their stored values untouched, so checking again keeps the
        // earlier strength and blur.
        activity.contrastStrengthSeek.setEnabled(activity.settings.toneMappingContrast);
        activity.contrastBlurSeek.setEnabled(activity.settings.toneMappingContrast);

        if (activity.processor != null) {
            activity.applyToneMapping(true);
        }
    }
}
