/*
 * Drives the camera screen through Robolectric with a shadow camera. Its takePicture records the
 * flash mode and focus area of each shot and returns a small JPEG, dark without flash and bright
 * with it. Tests click picture buttons and checkboxes to set each picture's flags, advance the
 * main looper by time past the start delay and the focus point layout, and answer the autofocus
 * request in focused. The capture test checks order, flash, focus, written files, volume mute and
 * the preview start.
 */
package com.torsaria.dofcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** The camera screen with Robolectric's camera, which here delivers JPEG bytes: bright with flash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {

    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * One entry per shot, in shot order. The lists are static, so setUp clears them because
         * they outlive a single test.
         */
        static final List<String> flashModes = new ArrayList<String>();
        static final List<android.graphics.Rect> focusAreas = new ArrayList<android.graphics.Rect>();
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            String flash = getParameters().getFlashMode();
            flashModes.add(flash);
            // Only the first focus area's rect is recorded; the tests compare it with the
            // picture's focus point.
            focusAreas.add(getParameters().getFocusAreas().get(0).rect);
            Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            // The two colours differ only in brightness. JPEG at quality 90 does not keep colours
            // exactly, so the tests compare pixels against a midpoint instead of exact values.
            picture.eraseColor("on".equals(flash) ? 0xffe0e0e0 : 0xff202020);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            // Both callbacks run synchronously inside takePicture, shutter first; the raw callback
            // is never called.
            shutter.onShutter();
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    ActivityController<CameraViewActivity> controller;
    CameraViewActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets settings and saved volumes, then the shot records, so each test begins with
        // default picture settings.
        AppStartTest.newProcess();
        JpegCamera.flashModes.clear();
        JpegCamera.focusAreas.clear();
        controller = Robolectric.buildActivity(CameraViewActivity.class).setup();
        activity = controller.get();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the test reads the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.cam_lblStatus)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    CheckBox box(int id) {
        return (CheckBox) activity.findViewById(id);
    }

    /** The camera focuses, as the device would report it. */
    void focused() {
        // The first idle lets the posted autofocus request happen. The callback then reports
        // success, and the second idle runs what the screen posts in reply; in the capture test,
        // each shot is taken at this point.
        ShadowLooper.idleMainLooper();
        JpegCamera camera = Shadow.extract(activity.camera);
        assertTrue(camera.hasRequestedAutoFocus());
        camera.invokeAutoFocusCallback(true, activity.camera);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resumeOpensTheCameraChoosesASizeAndLaysOutTheFocusPoints() {
        assertNotNull(activity.camera);
        // Three resolution options with index 0, "320 x 240", selected, as on a first start.
        assertEquals(Arrays.asList("320 x 240", "640 x 480", "800 x 600"), Arrays.asList(activity.settings.resolutionOptions));
        assertEquals(0, activity.settings.imageSizeIndex);
        // There are no focus points right after setup; after one second of looper time there are
        // three, one per picture.
        assertNull(activity.focusPointView.getFocusRects());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, activity.focusPointView.getFocusRects().length);
    }

    @Test
    public void pictureButtonsShowAndStoreEachPicturesSettings() {
        // Picture 1 starts enabled with no flash, and one click turns flashStep1 on. Picture 3
        // then shows its own unchecked flash box, and one click turns enabledStep3 off, leaving
        // steps 1 and 2 enabled.
        click(R.id.cam_btnpic1);
        assertEquals("Settings picture 1", ((TextView) activity.findViewById(R.id.cam_lblPicHead)).getText().toString());
        assertTrue(shown(R.id.cam_cbxFlash) && shown(R.id.cam_cbxEnablePic) && !shown(R.id.btnCapture));
        assertTrue(box(R.id.cam_cbxEnablePic).isChecked());
        box(R.id.cam_cbxFlash).performClick();

        click(R.id.cam_btnpic3);
        assertEquals("Settings picture 3", ((TextView) activity.findViewById(R.id.cam_lblPicHead)).getText().toString());
        assertFalse(box(R.id.cam_cbxFlash).isChecked());
        box(R.id.cam_cbxEnablePic).performClick();
        assertTrue(activity.settings.flashStep1 && !activity.settings.flashStep2 && !activity.settings.flashStep3);
        assertTrue(activity.settings.enabledStep1 && activity.settings.enabledStep2 && !activity.settings.enabledStep3);

        // the same button again closes the settings, a touch elsewhere too
        click(R.id.cam_btnpic3);
        assertFalse(shown(R.id.cam_cbxFlash));
        assertTrue(shown(R.id.btnCapture));
        click(R.id.cam_btnpic1);
        // Reopening picture 1 shows the flash state it stored earlier.
        assertTrue(box(R.id.cam_cbxFlash).isChecked());
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shown(R.id.cam_cbxFlash));
    }

    @Test
    public void draggingAFocusPointRefocusesThere() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Point 1 is the second of the three focus points. Dragging from its centre to (60, 70)
        // moves it there and requests autofocus.
        RectF point = new RectF(activity.focusPointView.getFocusRects()[1]);
        long now = SystemClock.uptimeMillis();
        activity.focusPointView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.centerX(), point.centerY(), 0));
        activity.focusPointView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 70, 0));
        activity.focusPointView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 70, 0));
        assertEquals(60, activity.focusPointView.getFocusRects()[1].centerX(), 0.01);
        JpegCamera camera = Shadow.extract(activity.camera);
        assertTrue(camera.hasRequestedAutoFocus());
        // the point's rect in the camera's -1000..1000 space of the 640 x 480 preview
        RectF moved = activity.focusPointView.getFocusRects()[1];
        android.graphics.Rect area = activity.camera.getParameters().getFocusAreas().get(0).rect;
        // The mapping is x * 2000 / 640 - 1000 and y * 2000 / 480 - 1000. A left of 40 gives 125 -
        // 1000 = -875, and a top of 50 gives 208.3 - 1000, rounded to -792.
        assertEquals(Math.round(moved.left * 2000 / 640 - 1000), area.left);
        assertEquals(Math.round(moved.top * 2000 / 480 - 1000), area.top);
    }

    @Test
    public void captureWritesTheEnabledPicturesInOrderAndOpensThePreview() {
        // Pictures are written to a FocusCamera folder under the public DCIM directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FocusCamera");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A music volume of 5 is expected to drop to 0 while capturing and to come back on pause.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // pictures 2 and 3, flash on 3 only
        click(R.id.cam_btnpic1);
        box(R.id.cam_cbxEnablePic).performClick();
        click(R.id.cam_btnpic3);
        box(R.id.cam_cbxFlash).performClick();

        // The countdown shows the default bracketing delay of 1 second, and idling for that second
        // starts the first shot's autofocus.
        click(R.id.btnCapture);
        assertEquals("Starting in 1 seconds", status());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        focused();
        assertEquals("Capturing 1 of 2", status());
        // no settings while capturing
        click(R.id.cam_btnsettings);
        assertNull(shadowOf(activity).getNextStartedActivity());
        focused();

        // Picture 2 was shot without flash and picture 3 with it, in picture order.
        assertEquals(Arrays.asList("off", "on"), JpegCamera.flashModes);
        // each shot focused on its picture's point, in the camera's -1000..1000 space of 640 x 480
        for (int shot = 0; shot < 2; shot++) {
            // The index is shot + 1 because picture 1 is disabled, so shot 0 is picture 2 and shot
            // 1 is picture 3.
            RectF point = activity.focusPointView.getFocusRects()[shot + 1];
            assertEquals(Math.round(point.left * 2000 / 640 - 1000), JpegCamera.focusAreas.get(shot).left);
            assertEquals(Math.round(point.top * 2000 / 480 - 1000), JpegCamera.focusAreas.get(shot).top);
        }
        List<String> files = activity.settings.selectedImages;
        assertEquals(2, files.size());
        assertEquals(2, folder.list().length);
        // The first file ends in _0.jpg, the ending PreviewRenderRunnable cuts off in multi-select
        // mode to name the fused result.
        assertTrue(files.get(0), files.get(0).startsWith(folder.getPath() + "/") && files.get(0).endsWith("_0.jpg"));
        // As ARGB ints with the same alpha byte, these signed comparisons keep the brightness
        // order: the no-flash shot is below the midpoint and the flash shot above it.
        assertTrue(BitmapFactory.decodeFile(files.get(0)).getPixel(5, 5) < 0xff808080);
        assertTrue(BitmapFactory.decodeFile(files.get(1)).getPixel(5, 5) > 0xff808080);
        assertTrue(activity.settings.multiSelect);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class, shadowOf(preview).getIntentClass());

        // Pausing gives the saved volume back.
        controller.pause();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void cameraKeyWithFewerThanTwoPicturesOnlyWarns() {
        // Disabling pictures 1 and 2 leaves a single picture. The camera key then only warns, and
        // five seconds of looper time take no shot.
        click(R.id.cam_btnpic1);
        box(R.id.cam_cbxEnablePic).performClick();
        click(R.id.cam_btnpic2);
        box(R.id.cam_cbxEnablePic).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals("At least two pictures have to be captured!", status());
        assertTrue(shown(R.id.cam_lblStatus));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(JpegCamera.flashModes.isEmpty());

        // the d-pad centre starts a capture like the button
        click(R.id.cam_btnpic2);
        // Enabling picture 2 again makes two pictures, enough for the countdown to start.
        box(R.id.cam_cbxEnablePic).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("Starting in 1 seconds", status());
    }
}
