/*
 * Robolectric helpers plus one test of a fresh start of the app. newProcess clears the static
 * state a real restart would lose, and startLauncher resolves and starts the launcher activity.
 * screen and describe render the visible view tree and the top dialog as indented text that tests
 * search with contains. The other test classes call these static helpers too.
 */
package com.torsaria.dofcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER activity) and prints what its
 * screen holds: `mvn -q test -Dtest=AppStartTest` is the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs before each test so it starts as from a cold start, not with settings or saved volumes
     * left over in static fields by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /** A new process: AppSettings loads again from the stored preferences, no volumes are saved. */
    static void newProcess() throws Exception {
        for (Field field : new Field[] { AppSettings.class.getDeclaredField("instance"),
                AudioMuter.class.getDeclaredField("savedVolumes") }) {
            // set(null, null) writes a static field without an instance, and setAccessible lets
            // reflection write the field whatever its declared access.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The launcher activity named by the manifest, started and shown. */
    static Activity startLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER activity of this package from the manifest instead of naming
        // MainActivity, so the test also checks the manifest entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, and the looper idle then
        // runs whatever was posted during the start.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity's views and, on top, the dialog it shows. */
    static String screen(Activity activity) {
        String screen = activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")\n"
                + describe(activity.findViewById(android.R.id.content), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is considered, and only while it is still showing, so a
        // dismissed one is left out.
        if (dialog != null && dialog.isShowing())
            screen += "Dialog on top\n" + describe(dialog.getWindow().getDecorView(), "");
        return screen;
    }

    /** One line a view: its type, id, text and state, indented by depth. */
    static String describe(View view, String indent) {
        // Example: a checkbox with an id at depth one gives `  CheckBox #cbxJumpToCamera "Jump to
        // camera on start" [unchecked]`. The order of the parts has to match the strings the tests
        // search for.
        StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID)
            out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof CompoundButton)
            out.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
        if (!view.isEnabled())
            out.append(" [disabled]");
        if (view.getVisibility() != View.VISIBLE)
            out.append(view.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        out.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
        return out.toString();
    }

    @Test
    public void launcherShowsTheMainMenu() throws Exception {
        Activity activity = startLauncher();
        String screen = screen(activity);
        // Printed so that a run shows the start screen; each assertTrue also carries the whole
        // screen as its failure message.
        System.out.println(screen);

        assertEquals(MainActivity.class, activity.getClass());
        assertTrue(screen, screen.contains("Button #main_btnCamera \"Camera\""));
        assertTrue(screen, screen.contains("Button #main_btnPictures \"Pictures\""));
        assertTrue(screen, screen.contains("Button #main_btnInfo \"Info\""));
        assertTrue(screen, screen.contains("CheckBox #cbxJumpToCamera \"Jump to camera on start\" [unchecked]"));
        assertTrue(screen, screen.contains("\"Account activation\""));
    }
}
