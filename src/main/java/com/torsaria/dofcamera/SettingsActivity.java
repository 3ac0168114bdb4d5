/*
 * Edits a few AppSettings fields on a preference screen. onCreate copies shutter sound, quick
 * camera, save pictures, bracketing delay and resolution into the widgets, and onPause copies them
 * back and saves. resolutionOptions must be filled, and imageSizeIndex must be a valid index into
 * it, before this screen opens.
 */
package com.torsaria.dofcamera;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	private AppSettings settings = null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppSettings.getInstance(this);
		addPreferencesFromResource(R.xml.settingsactivity);
		((CheckBoxPreference)findPreference("shuttersound")).setChecked(settings.enableShutterSound);
		((CheckBoxPreference)findPreference("quickCamera")).setChecked(settings.quickCamera);
		((CheckBoxPreference)findPreference("savepictures")).setChecked(settings.savePictures);
		((EditTextPreference)findPreference("bracketdelay")).setText(String.valueOf(settings.bracketingDelay));
		// Entries and values use the same strings, so the chosen item can be matched back by its
		// text.
		final CharSequence[] sizes = new CharSequence[settings.resolutionOptions.length];
		for (int i = 0; i < settings.resolutionOptions.length; ++i)
			sizes[i] = settings.resolutionOptions[i];
		((ListPreference)findPreference("imageresolution")).setEntryValues(sizes);
		((ListPreference)findPreference("imageresolution")).setEntries(sizes);
		((ListPreference)findPreference("imageresolution")).setValue(sizes[settings.imageSizeIndex].toString());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		settings.enableShutterSound = ((CheckBoxPreference)findPreference("shuttersound")).isChecked();
		settings.quickCamera = ((CheckBoxPreference)findPreference("quickCamera")).isChecked();
		settings.savePictures = ((CheckBoxPreference)findPreference("savepictures")).isChecked();
		// Empty or other text than a decimal integer keeps the previous delay.
		try {
			settings.bracketingDelay = Integer.valueOf(((EditTextPreference)findPreference("bracketdelay")).getText());
		} catch (NumberFormatException e) {
		}
		// The chosen entry's text is searched for in resolutionOptions; the first match sets
		// imageSizeIndex, and no match leaves it unchanged. Example: with options 640x480 and
		// 1280x720, choosing 1280x720 gives index 1.
		final CharSequence size = ((ListPreference)findPreference("imageresolution")).getEntry();
		for (int i = 0; i < settings.resolutionOptions.length; ++i)
			if (settings.resolutionOptions[i].equals(size.toString())) {
				settings.imageSizeIndex = i;
				break;
			}
		settings.save(this);
	}
}
