/*
 * Keeps the quick camera setting in step with a checkbox and saves all settings on every change,
 * so the choice survives a restart.
 */
package com.torsaria.dofcamera;

import android.widget.CompoundButton;

class MainQuickCameraListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    MainQuickCameraListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings.quickCamera = isChecked;
        activity.settings.save(activity);
    }
}
