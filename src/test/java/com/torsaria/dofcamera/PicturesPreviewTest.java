/*
 * Drives the picture screens under Robolectric. The tests cover filling ImageViewActivity's slots
 * from files or a gallery provider, PreviewActivity's live fused preview and its controls, a
 * render asked for during a preview pass, the saved result, and FinalViewActivity's scan, share
 * and navigation buttons. State passes between screens through the AppSettings instance that setUp
 * fetches after AppStartTest.newProcess. Tests write inputs such as selectedImages or uploadUrl
 * into it before building an activity and read results back from it. Background work is awaited
 * with await, which keeps idling the main looper so callbacks posted there run; pictures come from
 * NativeImagingTest's helpers unless built by focusedOn.
 */
package com.torsaria.dofcamera;

import static com.torsaria.dofcamera.NativeImagingTest.H;
import static com.torsaria.dofcamera.NativeImagingTest.W;
import static com.torsaria.dofcamera.NativeImagingTest.blockMean;
import static com.torsaria.dofcamera.NativeImagingTest.pixels;
import static com.torsaria.dofcamera.NativeImagingTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Pictures from the gallery, the live preview, the render and the final screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PicturesPreviewTest.RecordingScanner.class)
public class PicturesPreviewTest {
    /**
     * DCIM/FocusCamera is where renders are expected to land and where the capture test puts its
     * inputs.
     */
    static File cameraFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FocusCamera");
    }

    @Implements(MediaScannerConnection.class)
    public static class RecordingScanner extends ShadowMediaScannerConnection {
        static final List<String> scanned = new ArrayList<String>();

        @Implementation
        protected void scanFile(String path, String mimeType) {
            scanned.add(path);
        }
    }

    /** What a gallery answers for one picture: its MIME type, no file path, a display name. */
    static class GalleryCursor extends BaseCursor {
        /**
         * Column 0 is the MIME type, 1 the file path and 2 the display name; getString switches on
         * these indexes.
         */
        final List<String> columns = Arrays.asList(MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME);
        int position = -1;

        @Override public boolean moveToFirst() { position = 0; return true; }
        /**
         * Counting from -1, the first moveToNext lands on row 0 and returns true and every later
         * call returns false, so the cursor holds one row however it is walked.
         */
        @Override public boolean moveToNext() { return ++position == 0; }
        @Override public int getColumnIndex(String name) { return columns.indexOf(name); }
        /**
         * DATA answers null, so the activity gets no file path and must read the picture through
         * the content stream.
         */
        @Override public String getString(int column) { return column == 0 ? "image/png" : column == 2 ? "picture.png" : null; }
        @Override public void close() { }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AppSettings settings;

    @Before
    public void setUp() throws Exception {
        // Each activity built in a test sees the AppSettings fetched here, so fields set on it act
        // as that activity's input.
        AppStartTest.newProcess();
        settings = AppSettings.getInstance(Robolectric.buildActivity(Activity.class).get());
        RecordingScanner.scanned.clear();
    }

    static File write(Bitmap bmp, File file) throws Exception {
        // Missing folders are created so pictures can be written straight into cameraFolder.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The extension picks the format: .png is lossless, anything else is JPEG at quality 100.
        bmp.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each round so
        // work posted to the main thread runs; the final assert turns a timeout into a failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The preview of two pictures, after its first pass. */
    ActivityController<PreviewActivity> preview(String... pictures) throws Exception {
        // The pictures must be in selectedImages before the activity is built, because its first
        // pass starts during setup; a hidden progress bar marks that pass as done.
        settings.selectedImages.addAll(Arrays.asList(pictures));
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = controller.get();
        await(() -> activity.progressBar.getVisibility() == View.GONE);
        return controller;
    }

    String darkAndBright(int index) throws Exception {
        // Index 0 writes the dark scene at exposure 0.4 and any other index the bright one at 1.7;
        // TemporaryFolder.newFile throws if the name already exists, so each index can be used
        // once per test.
        return write(scene(index == 0 ? 0.4f : 1.7f, 0, 0), folder.newFile("picture" + index + ".png")).getPath();
    }

    @Test
    public void slotsTakeFileAndGalleryPicturesAndContinueInSlotOrder() throws Exception {
        ImageViewActivity pictures = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
        // Slot 2 asks for any image through ACTION_GET_CONTENT.
        pictures.findViewById(R.id.img_btnImg2).performClick();
        Intent ask = shadowOf(pictures).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
        assertEquals("image/*", ask.getType());
        // An answer with a file URI is loaded straight into the slot's button.
        shadowOf(pictures).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(darkAndBright(1)))));
        assertTrue(((ImageButton) pictures.findViewById(R.id.img_btnImg2)).getDrawable() instanceof BitmapDrawable);

        shadowOf(pictures).clearNextStartedActivities();
        // With only slot 2 filled, continue must refuse with an alert and start nothing.
        pictures.findViewById(R.id.img_btnContinue).performClick();
        assertEquals("At least two images have to be selected.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(shadowOf(pictures).getNextStartedActivity());

        // gallery content is copied to a temporary file
        Uri content = Uri.parse("content://com.google.android.gallery3d.provider/picasa/item/1");
        // The gallery URI gets a one-row cursor and a stream of the dark picture; with no DATA
        // path, the picture has to be copied from that stream.
        shadowOf(pictures.getContentResolver()).setCursor(content, new GalleryCursor());
        shadowOf(pictures.getContentResolver()).registerInputStream(content, new FileInputStream(darkAndBright(0)));
        pictures.findViewById(R.id.img_btnImg1).performClick();
        shadowOf(pictures).receiveResult(shadowOf(pictures).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(content));
        // The copy for slot 1 is named focustemp1.png.
        assertTrue(settings.galleryFilenames[0].endsWith("focustemp1.png"));
        Bitmap shown = ((BitmapDrawable) ((ImageButton) pictures.findViewById(R.id.img_btnImg1)).getDrawable()).getBitmap();
        // The slot's thumbnail keeps the 64 : 48 aspect ratio within a pixel.
        assertEquals(W * shown.getHeight() / H, shown.getWidth(), 1);

        pictures.findViewById(R.id.img_btnContinue).performClick();
        assertEquals(PreviewActivity.class, shadowOf(shadowOf(pictures).getNextStartedActivity()).getIntentClass());
        // Selected images follow slot order, slot 1 first, even though slot 2 was filled first.
        assertEquals(Arrays.asList(settings.galleryFilenames[0], settings.galleryFilenames[1]), settings.selectedImages);

        // the next visit shows both again
        ImageViewActivity again = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
        // A new ImageViewActivity restores both slots from AppSettings and can continue at once.
        assertTrue(((ImageButton) again.findViewById(R.id.img_btnImg1)).getDrawable() instanceof BitmapDrawable);
        again.findViewById(R.id.img_btnContinue).performClick();
        assertEquals(PreviewActivity.class, shadowOf(shadowOf(again).getNextStartedActivity()).getIntentClass());
    }

    @Test
    public void aPickAfterTheScreenWasRecreatedFillsItsSlotFromTheGalleryItCameFrom() throws Exception {
        ActivityController<ImageViewActivity> controller = Robolectric.buildActivity(ImageViewActivity.class).setup();
        controller.get().findViewById(R.id.img_btnImg2).performClick();
        // The request code of slot 2's pick is kept so the result can be delivered to the
        // recreated screen.
        int request = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        Bundle state = new Bundle();
        // The screen is torn down with its state saved; the new one is created from that state and
        // started but not resumed, and the result is delivered before it resumes.
        controller.pause().stop().saveInstanceState(state).destroy();
        // the result reaches the new screen before it resumes
        controller = Robolectric.buildActivity(ImageViewActivity.class).create(state).start();
        ImageViewActivity pictures = controller.get();
        Uri content = Uri.parse("content://com.android.gallery3d.provider/picasa/item/2");
        shadowOf(pictures.getContentResolver()).setCursor(content, new GalleryCursor());
        shadowOf(pictures.getContentResolver()).registerInputStream(content, new FileInputStream(darkAndBright(0)));
        shadowOf(pictures).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(content));
        controller.resume();
        // After recreation the result still lands in slot 2, whose copy is focustemp2.png.
        assertTrue(pictures.imagePaths[1].endsWith("focustemp2.png"));

        // a provider with no row for the picture leaves the slot empty
        Uri gone = Uri.parse("content://media/external/images/media/7");
        // This provider has no row: moveToFirst fails, and getColumnIndexOrThrow is routed to the
        // plain lookup so a column query does not throw.
        shadowOf(pictures.getContentResolver()).setCursor(gone, new GalleryCursor() {
            @Override public boolean moveToFirst() { return false; }
            @Override public int getColumnIndexOrThrow(String name) { return getColumnIndex(name); }
        });
        pictures.findViewById(R.id.img_btnImg1).performClick();
        shadowOf(pictures).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(gone));
        // Slot 1 stays empty rather than receiving a path.
        assertNull(pictures.imagePaths[0]);
    }

    @Test
    public void previewControlsStoreTheirSettingsAndRenderAgain() throws Exception {
        ActivityController<PreviewActivity> controller = preview(darkAndBright(0), darkAndBright(1));
        PreviewActivity activity = controller.get();
        Bitmap first = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.prev_imagePreview)).getDrawable()).getBitmap();
        // The first pass has already put a picture into the preview.
        assertTrue(first.getWidth() > 0);

        ((SeekBar) activity.findViewById(R.id.prev_Saturation)).setProgress(0);
        // Moving the slider updates its label at once, while the re-render runs in the background
        // and is awaited next.
        assertEquals("0", text(activity, R.id.prev_lblSaturation));
        await(() -> activity.progressBar.getVisibility() == View.GONE);
        int pixel = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.prev_imagePreview)).getDrawable()).getBitmap().getPixel(5, 5);
        // With saturation 0, red and blue at (5, 5) must match within 1, so the preview is grey.
        assertTrue(Math.abs((pixel >> 16 & 0xff) - (pixel & 0xff)) <= 1);

        ((SeekBar) activity.findViewById(R.id.prev_brightness)).setProgress(150);
        // Brightness progress 150 shows as 50: the label and the stored lightness are the progress
        // minus 100.
        assertEquals("50", text(activity, R.id.prev_lblBrightness));
        // Unchecking contrast enhancement disables its strength and blur sliders, and unchecking
        // edge enhancement disables the edge blur slider.
        activity.findViewById(R.id.prev_cbxEnhanceContrast).performClick();
        assertFalse(activity.findViewById(R.id.prev_contrastStrength).isEnabled());
        assertFalse(activity.findViewById(R.id.prev_contrastBlur).isEnabled());
        activity.findViewById(R.id.prev_cbxEnhanceEdges).performClick();
        assertFalse(activity.findViewById(R.id.prev_edgeBlur).isEnabled());
        activity.findViewById(R.id.prev_cbxAlignPictures).performClick();
        // Align and stretch are toggled as well; the stored flags below show align turned off and
        // stretch turned on.
        activity.findViewById(R.id.prev_cbxStretchContrast).performClick();
        await(() -> activity.progressBar.getVisibility() == View.GONE);

        // the size boxes keep to 2 .. the full size
        EditText width = (EditText) activity.findViewById(R.id.prev_edtImageWidth);
        EditText height = (EditText) activity.findViewById(R.id.prev_edtImageHeight);
        // Both boxes start at the full picture size.
        assertEquals(String.valueOf(W), width.getText().toString());
        assertEquals(String.valueOf(H), height.getText().toString());
        // A value above the full size, text that is not a number and a value below 2 are each
        // replaced by the full size.
        width.setText("1000");
        assertEquals(String.valueOf(W), width.getText().toString());
        width.setText("wide");
        assertEquals(String.valueOf(W), width.getText().toString());
        height.setText("1");
        assertEquals(String.valueOf(H), height.getText().toString());

        // Pausing stores the settings, which the test then reads through a new getInstance after
        // newProcess.
        controller.pause();
        AppStartTest.newProcess();
        AppSettings stored = AppSettings.getInstance(activity);
        assertEquals(0, stored.saturation);
        assertEquals(50, stored.lightness);
        assertTrue(!stored.toneMappingContrast && !stored.toneMappingEdge && !stored.alignImages && stored.stretchContrast);
    }

    /** 320 x 240: fine detail in the left or right half, the other half flat, as out of focus. */
    static Bitmap focusedOn(boolean left) {
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++) {
                // In the sharp half, x / 2 and y / 2 give a pattern that changes every few pixels;
                // the other half is flat grey 128, as a blurred area would be.
                int v = (x < 160) == left ? NativeImagingTest.channel(0.5 + 0.35 * Math.sin(x / 2.0) * Math.cos(y / 2.0)) : 128;
                bmp.setPixel(x, y, 0xff000000 | v << 16 | v << 8 | v);
            }
        return bmp;
    }

    /** Mean green difference between a and b over one half. */
    static double halfDifference(int[] a, int[] b, boolean left) {
        double sum = 0;
        for (int y = 0; y < 240; y++)
            for (int x = left ? 0 : 160; x < (left ? 160 : 320); x++)
                sum += Math.abs((a[y * 320 + x] >> 8 & 0xff) - (b[y * 320 + x] >> 8 & 0xff));
        // The sum is averaged over the 160 × 240 pixels of one half.
        return sum / (160 * 240);
    }

    @Test
    public void previewFusesPhotosFocusedOnEachHalfIntoOneSharpPicture() throws Exception {
        // Tone mapping and stretching are off, so the preview differs from the inputs only by
        // fusion.
        settings.toneMappingContrast = settings.toneMappingEdge = settings.stretchContrast = false;
        Bitmap near = focusedOn(true), far = focusedOn(false);
        PreviewActivity activity = preview(write(near, folder.newFile("near.png")).getPath(),
                write(far, folder.newFile("far.png")).getPath()).get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.prev_imagePreview)).getDrawable()).getBitmap();
        // The preview can be smaller than the inputs, so it is scaled back to 320 × 240 before
        // comparing.
        int[] fused = pixels(Bitmap.createScaledBitmap(shown, 320, 240, true)), n = pixels(near), f = pixels(far);
        // Each half of the fused picture must be at least four times closer to the input that is
        // sharp there than to the one that is flat.
        assertTrue(halfDifference(fused, n, true) * 4 < halfDifference(fused, f, true));
        assertTrue(halfDifference(fused, f, false) * 4 < halfDifference(fused, n, false));
    }

    /** Pauses the preview's fusion until the render's setSources has returned or is waiting. */
    static class PausedFusion extends FocusProcessingThread {
        /**
         * The thread that runs the render's setSources; it must be set before the first fusion.
         */
        Thread render;
        final List<Bitmap> fused = new ArrayList<Bitmap>();

        PausedFusion() { super(null, null); }

        @Override
        public Bitmap fuseImages(BitmapTools btl, Bitmap bmp1, Bitmap bmp2, Bitmap bmp3, int bmpCount, int fuseWidth, int fuseHeight,
                float weight1, float weight2, float weight3, float flowOffset, float noiseSigma, int alignIterations,
                boolean align, boolean translationOnly, boolean noStretch, int fusionMethod) {
            // Starts the render in the middle of the preview pass and spins until it has finished
            // or is blocked waiting. A Thread can be started only once, so this override expects a
            // single fusion before the test cancels.
            render.start();
            while (render.isAlive() && render.getState() != Thread.State.WAITING) Thread.yield();
            Bitmap result = super.fuseImages(btl, bmp1, bmp2, bmp3, bmpCount, fuseWidth, fuseHeight, weight1, weight2,
                    weight3, flowOffset, noiseSigma, alignIterations, align, translationOnly, noStretch, fusionMethod);
            // Records every result, null included, for the test to inspect.
            fused.add(result);
            return result;
        }
    }

    @Test
    public void renderAskedDuringAPreviewPassWaitsForItsPictures() throws Exception {
        List<String> pictures = Arrays.asList(darkAndBright(0), darkAndBright(1));
        PausedFusion processor = new PausedFusion();
        // The render asks for the same pictures with preview false and an output file while the
        // preview pass is fusing.
        processor.render = new Thread(() -> processor.setSources(pictures, false, new Size(W, H), folder.getRoot() + "/out.jpg"));
        // The preview pass uses preview true and no output path.
        processor.setSources(pictures, true, new Size(W, H), "");
        processor.setFocusParams(new float[] { 0, 0, 100 }, 0, 0, 1, false, false, false, 0);
        processor.setColorAdjust(1, 100, 0);
        processor.startProcessing();
        // Once the first fusion finishes, the thread is cancelled.
        await(() -> !processor.fused.isEmpty());
        processor.cancel();
        // The preview's fusion must still have had both pictures at full width, so the render's
        // request did not take them from under it.
        assertTrue(processor.fused.get(0) != null && processor.fused.get(0).getWidth() == W);
    }

    @Test
    public void renderWritesThePictureOfTheChosenSizeAndOpensTheFinalScreen() throws Exception {
        String dark = darkAndBright(0), bright = darkAndBright(1);
        PreviewActivity activity = preview(dark, bright).get();
        ((EditText) activity.findViewById(R.id.prev_edtImageWidth)).setText(String.valueOf(W / 2));
        ((EditText) activity.findViewById(R.id.prev_edtImageHeight)).setText(String.valueOf(H / 2));
        // The render is asked for at half size in both directions, 32 × 24.
        activity.findViewById(R.id.prev_btnRenderImage).performClick();
        // The progress dialog appears as soon as the render is asked for.
        assertTrue(activity.progressDialog.isShowing());
        // The preview finishes itself once the render has been saved.
        await(activity::isFinishing);

        assertEquals(FinalViewActivity.class, shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass());
        // The dialog's last message is the saving step, and the dialog is dismissed before the
        // final screen starts.
        assertEquals("Saving image...", String.valueOf(shadowOf(activity.progressDialog).getMessage()));
        assertFalse(activity.progressDialog.isShowing());
        // uploadUrl holds where the render was written; for inputs picked from files it lies in
        // cameraFolder.
        File result = new File(settings.uploadUrl);
        assertEquals(cameraFolder(), result.getParentFile());
        Bitmap written = BitmapFactory.decodeFile(result.getPath());
        assertEquals(W / 2, written.getWidth());
        assertEquals(H / 2, written.getHeight());
        // from the inputs: between the dark and the bright picture
        Bitmap big = Bitmap.createScaledBitmap(written, W, H, true);
        // Scaled back to 64 × 48, each of the 48 green 8 × 8 block means must lie between the dark
        // and bright inputs' block means, with 8 levels of slack.
        int[] f = pixels(big), d = pixels(scene(0.4f, 0, 0)), b = pixels(scene(1.7f, 0, 0));
        for (int block = 0; block < W * H / 64; block++)
            assertTrue(blockMean(f, block, 1) > blockMean(d, block, 1) - 8 && blockMean(f, block, 1) < blockMean(b, block, 1) + 8);
        // Inputs picked from files are kept.
        assertTrue(new File(dark).exists());
    }

    @Test
    public void renderAfterACaptureSavesNextToThePicturesAndDropsThemUnlessSaved() throws Exception {
        // Capture-style names in cameraFolder share a prefix and end in _0 and _1.
        File first = write(scene(0.4f, 0, 0), new File(cameraFolder(), "2026-12-15_10_00_00_0.jpg"));
        File second = write(scene(1.7f, 0, 0), new File(cameraFolder(), "2026-12-15_10_00_00_1.jpg"));
        // This is a multi-select capture with picture saving off.
        settings.multiSelect = true;
        settings.savePictures = false;
        PreviewActivity activity = preview(first.getPath(), second.getPath()).get();
        activity.findViewById(R.id.prev_btnRenderImage).performClick();
        await(activity::isFinishing);
        // The result is named from the shared prefix with _hdr and written next to the inputs.
        assertEquals(new File(cameraFolder(), "2026-12-15_10_00_00_hdr.jpg").getPath(), settings.uploadUrl);
        // No size was set, so the full width is kept.
        assertEquals(W, BitmapFactory.decodeFile(settings.uploadUrl).getWidth());
        // With savePictures off, both captured pictures are deleted after the render.
        assertFalse(first.exists() || second.exists());
    }

    @Test
    public void aFailedRenderShowsItsErrorAndCancelLeavesThePreview() throws Exception {
        String dark = darkAndBright(0);
        // The second path does not exist.
        PreviewActivity activity = preview(dark, dark + ".gone").get();
        activity.findViewById(R.id.prev_btnRenderImage).performClick();
        // The render fails and shows this message in the progress dialog.
        await(() -> "Less than two input images.".equals(String.valueOf(shadowOf(activity.progressDialog).getMessage())));
        // After a short wait and another idle, no next screen has started and the dialog is still
        // open.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.progressDialog.isShowing());
        // Cancelling the error dialog finishes the preview.
        activity.progressDialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finalScreenScansSharesAndShowsThePicture() throws Exception {
        // The final screen reads the picture path from uploadUrl.
        settings.uploadUrl = write(scene(1, 0, 0), new File(cameraFolder(), "result_hdr.jpg")).getPath();
        Activity done = Robolectric.buildActivity(FinalViewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Opening the screen scans exactly that file, once.
        assertEquals(Arrays.asList(settings.uploadUrl), RecordingScanner.scanned);
        // All four service-specific share buttons are hidden.
        for (int id : new int[] { R.id.fin_btnFacebook, R.id.fin_btnFlickr, R.id.fin_btnPicasa, R.id.fin_btnTwitter })
            assertEquals(View.GONE, done.findViewById(id).getVisibility());

        Uri picture = Uri.fromFile(new File(settings.uploadUrl));
        // Share wraps an ACTION_SEND of the JPEG's file URI in a chooser.
        done.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The gallery button opens the file itself with ACTION_VIEW as image/jpeg.
        done.findViewById(R.id.fin_btnGallery).performClick();
        Intent view = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(picture, view.getData());
        assertEquals("image/jpeg", view.getType());

        // Main menu returns to MainActivity.
        done.findViewById(R.id.fin_btnMainMenu).performClick();
        assertEquals(MainActivity.class, shadowOf(shadowOf(done).getNextStartedActivity()).getIntentClass());
    }
}
