/*
 * Tests the main menu, the activation dialog, the info screen and the settings screen, each from a
 * fresh process. Static helpers read the stored preferences and act on the latest alert dialog,
 * idling the looper after each press so a dialog shown in reply becomes the latest one. started
 * takes the next started activity off the recorded queue, so repeated calls see each launch in
 * turn.
 */
package com.torsaria.dofcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main menu, the account activation, the info screen and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * The page the Get credentials button opens; tests compare the started intent's data with it.
     */
    static final String VENDOR_PAGE = "http://www.app-vendor.example/dofcamera";

    @Before
    public void setUp() throws Exception {
        AppStartTest.newProcess();
    }

    static SharedPreferences stored() {
        // The preferences file AppSettings stores in, read directly to check what was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void back() {
        dialog().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static String field(int id) {
        return ((EditText) dialog().findViewById(id)).getText().toString();
    }

    static Class<?> started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, and null means nothing more was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    @Test
    public void menuButtonsOpenCameraPicturesAndInfo() throws Exception {
        Activity menu = AppStartTest.startLauncher();
        // Each launch is read right after its click, so the three classes come out in click order.
        menu.findViewById(R.id.main_btnCamera).performClick();
        assertEquals(CameraViewActivity.class, started(menu));
        menu.findViewById(R.id.main_btnPictures).performClick();
        assertEquals(ImageViewActivity.class, started(menu));
        menu.findViewById(R.id.main_btnInfo).performClick();
        assertEquals(InfoViewActivity.class, started(menu));

        Activity info = Robolectric.buildActivity(InfoViewActivity.class).setup().get();
        // The info screen is built on its own, and its text is checked through describe.
        assertTrue(AppStartTest.describe(info.findViewById(android.R.id.content), "").contains("fuses them into one picture"));
    }

    @Test
    public void quickCameraBoxStillAsksForActivationOnTheNextStart() throws Exception {
        Activity menu = AppStartTest.startLauncher();
        // The box is stored at once as quickCamera. The activation dialog from this start is kept
        // so a later dialog can be told apart from it.
        menu.findViewById(R.id.cbxJumpToCamera).performClick();
        assertTrue(stored().getBoolean("quickCamera", false));
        AlertDialog first = dialog();

        // the stand-in refuses every pair, so the quick start shows the menu and the activation
        AppStartTest.newProcess();
        Activity next = AppStartTest.startLauncher();
        // The stored box does not skip the menu: the activity keeps running, starts nothing and
        // shows a new activation dialog.
        assertFalse(next.isFinishing());
        assertEquals(null, started(next));
        assertTrue(next.findViewById(R.id.main_btnCamera) != null);
        assertTrue(dialog() != first && dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.edtEmail) != null);
    }

    @Test
    public void refusedCredentialsLeadBackToTheActivationDialog() throws Exception {
        // The stored email and serial prefill the activation fields.
        stored().edit().putString("email", "stored@example.com").putString("serial", "S-1").commit();
        Activity menu = AppStartTest.startLauncher();
        assertEquals("stored@example.com", field(R.id.edtEmail));
        assertEquals("S-1", field(R.id.edtSn));

        // a made-up pair is refused; Ok shows the activation again with the typed values
        ((EditText) dialog().findViewById(R.id.edtEmail)).setText("me@example.com");
        ((EditText) dialog().findViewById(R.id.edtSn)).setText("1234-5678");
        // The first press refuses the pair. The second closes the refusal and reopens the
        // activation with the typed values, and the stored email is unchanged, so a refused pair
        // is not saved.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(), message().startsWith("The credentials do not match"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("me@example.com", field(R.id.edtEmail));
        assertEquals("1234-5678", field(R.id.edtSn));
        assertEquals("stored@example.com", stored().getString("email", null));

        // an empty pair is refused too; Get credentials opens the vendor page, then the check
        ((EditText) dialog().findViewById(R.id.edtEmail)).setText("");
        ((EditText) dialog().findViewById(R.id.edtSn)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().startsWith("The credentials do not match"));
        // Neutral on the refusal opens the page and then shows the activation again.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(VENDOR_PAGE, shadowOf(menu).getNextStartedActivity().getDataString());
        assertTrue(dialog().findViewById(R.id.edtEmail) != null);

        // Back on the refusal leads to the check as well
        press(DialogInterface.BUTTON_POSITIVE);
        back();
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.edtEmail) != null);
        assertFalse(menu.isFinishing());
    }

    @Test
    public void activationDialogGetCredentialsCancelAndBack() throws Exception {
        Activity menu = AppStartTest.startLauncher();
        // Neutral opens the page and leaves the dialog showing; negative then ends the menu
        // activity.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(VENDOR_PAGE, page.getDataString());
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menu.isFinishing());

        AppStartTest.newProcess();
        Activity again = AppStartTest.startLauncher();
        // In a new process, back on the activation dialog ends the menu just as negative does.
        back();
        assertTrue(again.isFinishing());
    }

    @Test
    public void settingsFromTheCameraAreShownStoredAndReadOnTheNextStart() throws Exception {
        CameraViewActivity camera = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
        // Settings opens from the camera screen, and its intent is passed on to build the settings
        // activity.
        camera.findViewById(R.id.cam_btnsettings).performClick();
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(SettingsActivity.class, shadowOf(intent).getIntentClass());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity screen = controller.get();
        ListPreference resolution = (ListPreference) screen.findPreference("imageresolution");
        EditTextPreference delay = (EditTextPreference) screen.findPreference("bracketdelay");
        // First-start defaults: the first of three resolutions, a delay of 1, saving on and
        // shutter sound off.
        assertEquals("320 x 240", resolution.getValue());
        assertEquals(3, resolution.getEntries().length);
        assertEquals("1", delay.getText());
        assertTrue(((CheckBoxPreference) screen.findPreference("savepictures")).isChecked());
        assertFalse(((CheckBoxPreference) screen.findPreference("shuttersound")).isChecked());

        ((CheckBoxPreference) screen.findPreference("shuttersound")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("savepictures")).setChecked(false);
        resolution.setValue("640 x 480");
        delay.setText("3");
        // Pausing is what writes the changes to the preferences, with bracketingDelay stored as an
        // int.
        controller.pause();
        assertEquals(3, stored().getInt("bracketingDelay", 0));

        // a delay that is no number keeps the last one
        controller.resume();
        delay.setText("soon");
        // The full teardown runs with the text "soon" in the delay field.
        controller.pause().stop().destroy();

        AppStartTest.newProcess();
        // A new AppSettings reads what was stored: "640 x 480" as index 1 of the three, and a
        // delay of 3, since "soon" was not taken.
        AppSettings next = AppSettings.getInstance(Robolectric.buildActivity(MainActivity.class).get());
        assertTrue(next.enableShutterSound);
        assertFalse(next.savePictures);
        assertEquals(1, next.imageSizeIndex);
        assertEquals(3, next.bracketingDelay);
    }
}
