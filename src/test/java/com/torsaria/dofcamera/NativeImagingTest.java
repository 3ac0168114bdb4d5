/*
 * Runs FocusProcessingThread's native imaging calls and ImageViewActivity's file scaling on small
 * synthetic pictures under Robolectric, covering fusion, alignment, tone mapping, saturation and
 * lightness, and the whole load-fuse-save pipeline. Each test builds textured scenes with scene,
 * sometimes writes them as PNG into a temporary folder, and runs one call. It then measures the
 * result with the pixel helpers: channel means, 8 × 8 block means, colourfulness and neighbour
 * contrast. A Recorder subclass captures the stage and error callbacks, so tests can assert their
 * order and stop a pass midway. PicturesPreviewTest reuses W, H, scene, pixels, channel and
 * blockMean.
 */
package com.torsaria.dofcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The native image library dofcamera-jni, driven through FocusProcessingThread with the settings
 * that PreviewActivity passes, and through ImageViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeImagingTest {
    /**
     * Both sizes are multiples of 8, which blockMean needs, giving 8 × 6 = 48 blocks.
     */
    static final int W = 64, H = 48;
    /**
     * fuse passes these as the three fusion weights, and only the third is non-zero.
     */
    static final float[] WEIGHTS = { 0, 0, 100 };

    /**
     * Every PNG and JPEG the tests write goes here and is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the native side reports; optionally stops the pass at one stage. */
    static class Recorder extends FocusProcessingThread {
        /**
         * Distinct stage numbers in the order first seen: a run of progress calls for one stage is
         * stored once, so the list shows the sequence of stages rather than every tick.
         */
        final List<Integer> stages = new ArrayList<Integer>();
        /**
         * Every code passed to processingError, in call order, with duplicates kept.
         */
        final List<Integer> errors = new ArrayList<Integer>();
        /**
         * The stage at which processingProgress asks to stop; -1 matches none of the stages these
         * tests see.
         */
        int stopAtStage = -1;

        Recorder() {
            super(null, null);
        }

        @Override
        public void processingProgress(int progress, int progressMax, int stage) {
            // A stage is added only when it differs from the last one stored, so a stage that
            // comes back after another stage is listed again.
            if (stages.isEmpty() || stages.get(stages.size() - 1) != stage)
                stages.add(stage);
            // Stopping from inside the callback ends the pass that is reporting, which is how the
            // stop test cuts a pipeline short at stage 7.
            if (stage == stopAtStage)
                stopProcessing(true);
        }

        @Override
        public void processingError(int code) {
            errors.add(code);
        }
    }

    /** A textured scene, brightness scaled by exposure and clipped, shifted by (dx, dy). */
    static Bitmap scene(float exposure, int dx, int dy) {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Shifting samples the unshifted pattern at (x - dx, y - dy). The max clamps the
                // first dx columns and dy rows to the pattern's edge, so those strips repeat,
                // which is why the alignment test skips a 4-pixel border.
                int sx = Math.max(0, x - dx), sy = Math.max(0, y - dy);
                // A smooth sine-cosine texture plus a ±0.1 checkerboard of 8-pixel squares gives
                // alignment and contrast something to lock onto; at (0, 0), v = 0.45 + 0 + 0.1 =
                // 0.55.
                double v = 0.45 + 0.3 * Math.sin(sx / 3.0) * Math.cos(sy / 4.0) + ((sx / 8 + sy / 8) % 2 == 0 ? 0.1 : -0.1);
                // Red is 1.1 times v and blue 0.8 times v, so the scene is colourful. At exposure
                // 1 the pixel at (0, 0) becomes red 154, green 140, blue 112, while exposure 1.7
                // clips many pixels at 255.
                px[y * W + x] = 0xff000000 | channel(v * 1.1 * exposure) << 16 | channel(v * exposure) << 8 | channel(v * 0.8 * exposure);
            }
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, W, 0, 0, W, H);
        return bmp;
    }

    static int channel(double v) {
        // Clamping to 0..1 before scaling makes overexposed values give 255 rather than spill into
        // the next channel; for example, 0.55 gives round(140.25) = 140.
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    static int[] pixels(Bitmap bmp) {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }

    static int c(int argb, int ch) {
        // Channel 0 is red (shift 16), 1 is green (shift 8) and 2 is blue (shift 0); alpha is
        // never read.
        return (argb >> (16 - 8 * ch)) & 0xff;
    }

    static double mean(int[] px) {
        double sum = 0;
        for (int p : px)
            sum += c(p, 0) + c(p, 1) + c(p, 2);
        // Dividing by three values per pixel keeps the result on the same 0..255 scale as a single
        // channel.
        return sum / (px.length * 3);
    }

    static double blockMean(int[] px, int block, int ch) {
        double sum = 0;
        // Blocks are numbered row by row, W / 8 = 8 per row, so block 9 starts at x = 8, y = 8; if
        // W or H were not a multiple of 8, the last blocks would run past the picture.
        int bx = block % (W / 8) * 8, by = block / (W / 8) * 8;
        for (int y = by; y < by + 8; y++)
            for (int x = bx; x < bx + 8; x++)
                sum += c(px[y * W + x], ch);
        return sum / 64;
    }

    /** Mean of max minus min channel. */
    static double colourfulness(int[] px) {
        double sum = 0;
        for (int p : px)
            sum += Math.max(c(p, 0), Math.max(c(p, 1), c(p, 2))) - Math.min(c(p, 0), Math.min(c(p, 1), c(p, 2)));
        return sum / px.length;
    }

    /** Mean difference of horizontal neighbours' green. */
    static double localContrast(int[] px, int w) {
        double sum = 0;
        // The first pixel of each row has no left neighbour and is skipped, yet the sum is still
        // divided by every pixel; the tests only compare this helper's results with each other, so
        // the scale does not matter.
        for (int i = 0; i < px.length; i++)
            if (i % w > 0)
                sum += Math.abs(c(px[i], 1) - c(px[i - 1], 1));
        return sum / px.length;
    }

    /**
     * PNG is lossless, so the native loader reads exactly the pixels scene produced; the returned
     * path is what the pipeline calls take.
     */
    String png(Bitmap bmp, String name) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    Bitmap fuse(FocusProcessingThread thread, Bitmap a, Bitmap b, boolean align) {
        // Fuses two pictures at full W × H with no third picture. Going by the parameter names in
        // PicturesPreviewTest's override, it uses flow offset 0.5, noise sigma 0.2, one alignment
        // iteration, translationOnly off, noStretch on and fusion method 0; callers vary only
        // align.
        return thread.fuseImages(new BitmapTools(), a, b, null, 2, W, H,
                WEIGHTS[0], WEIGHTS[1], WEIGHTS[2], 0.5f, 0.2f, 1, align, false, true, 0);
    }

    @Test
    public void alignmentMovesAShiftedCopyBack() {
        // The copy is shifted 3 right and 2 down, which stays within the 4-pixel border the error
        // sums leave out.
        Bitmap original = scene(1, 0, 0), shifted = scene(1, 3, 2);
        Recorder thread = new Recorder();
        int[] aligned = pixels(fuse(thread, original, shifted, true));
        int[] unaligned = pixels(fuse(thread, original, shifted, false));
        int[] o = pixels(original);
        double alignedError = 0, unalignedError = 0;
        for (int y = 4; y < H - 4; y++)
            for (int x = 4; x < W - 4; x++) {
                alignedError += Math.abs(c(aligned[y * W + x], 1) - c(o[y * W + x], 1));
                unalignedError += Math.abs(c(unaligned[y * W + x], 1) - c(o[y * W + x], 1));
            }
        // Alignment must cut the green error to under a tenth of the unaligned error; the message
        // shows both sums.
        assertTrue(alignedError + " < " + unalignedError, alignedError * 10 < unalignedError);
        assertTrue(thread.errors.isEmpty());
    }

    @Test
    public void toneMappingRaisesLocalContrastOnlyWhenOn() {
        // At exposure 0.6 the brightest red is 0.85 × 1.1 × 0.6 ≈ 0.56, so no channel clips and
        // raised contrast cannot be hidden by saturation at 255.
        Bitmap flat = scene(0.6f, 0, 0);
        Recorder thread = new Recorder();
        int[] before = pixels(flat);
        // The three calls differ only in two flags and their numbers: the first sets the third
        // argument, the second sets the sixth, and the third sets neither.
        int[] contrast = pixels(thread.tonemapImage(new BitmapTools(), flat, true, 60, 8, false, 30, 4));
        int[] edges = pixels(thread.tonemapImage(new BitmapTools(), flat, false, 60, 8, true, 60, 2));
        int[] off = pixels(thread.tonemapImage(new BitmapTools(), flat, false, 60, 8, false, 60, 2));
        // Each enabled flag must raise neighbour contrast by more than 10 %, while with both flags
        // off the picture must come back pixel for pixel unchanged.
        assertTrue(localContrast(contrast, W) > localContrast(before, W) * 1.1);
        assertTrue(localContrast(edges, W) > localContrast(before, W) * 1.1);
        assertArrayEquals(before, off);
    }

    @Test
    public void saturationAndLightnessChangeColourAndBrightness() {
        // At exposure 0.8 the brightest red is about 0.75, so lightness changes of ±40 are not
        // masked by clipping.
        Bitmap picture = scene(0.8f, 0, 0);
        FocusProcessingThread thread = new Recorder();
        BitmapTools btl = new BitmapTools();
        int[] before = pixels(picture);
        // Saturation 0 must give grey, with each channel within 1 of the others to allow for
        // rounding.
        for (int p : pixels(thread.saturateImage(btl, picture, 0, 0, 0)))
            assertTrue(Math.abs(c(p, 0) - c(p, 1)) <= 1 && Math.abs(c(p, 1) - c(p, 2)) <= 1);
        // Saturation 200 must raise the mean max-minus-min spread by more than half.
        assertTrue(colourfulness(pixels(thread.saturateImage(btl, picture, 0, 200, 0))) > colourfulness(before) * 1.5);
        // Saturation 100 with lightness 0 is neutral, so the picture must come back unchanged.
        assertArrayEquals(before, pixels(thread.saturateImage(btl, picture, 0, 100, 0)));
        // Lightness +40 must raise the mean of all channels by more than 20, and -40 must lower it
        // by as much.
        assertTrue(mean(pixels(thread.saturateImage(btl, picture, 0, 100, 40))) > mean(before) + 20);
        assertTrue(mean(pixels(thread.saturateImage(btl, picture, 0, 100, -40))) < mean(before) - 20);
    }

    @Test
    public void pipelineWritesTheJpegOfTheRequestedSizeReportingItsStages() throws Exception {
        Recorder thread = new Recorder();
        String out = new File(folder.getRoot(), "result.jpg").getPath();
        // Dark (0.4) and bright (1.7) 64 × 48 sources, the bright one shifted 1 pixel right, are
        // to be saved as a 40 × 30 JPEG.
        assertTrue(thread.runFusionPipelineAndSave(new BitmapTools(), out,
                png(scene(0.4f, 0, 0), "a.png"), png(scene(1.7f, 1, 0), "b.png"), null, 2, 40, 30,
                0, 0, 100, 0.5f, 0.2f, 1, true, false, false, 0,
                true, 30, 80, true, 30, 4, 0, 110, 0));
        Bitmap written = BitmapFactory.decodeFile(out);
        assertEquals(40, written.getWidth());
        assertEquals(30, written.getHeight());
        // This is the exact stage sequence for this set of options, with consecutive repeats
        // collapsed by Recorder; stage 9 comes last, after 10 and 11.
        assertEquals(Arrays.asList(5, 6, 7, 8, 10, 11, 9), thread.stages);
        assertTrue(thread.errors.isEmpty());
    }

    @Test
    public void inputsThatCannotBeFusedAreReported() throws Exception {
        Recorder thread = new Recorder();
        BitmapTools btl = new BitmapTools();
        String out = new File(folder.getRoot(), "none.jpg").getPath();
        String one = png(scene(1, 0, 0), "one.png");
        // one image only, or one next to a missing file
        assertFalse(thread.runFusionPipelineAndSave(btl, out, one, null, null, 1, W, H,
                0, 0, 100, 0.5f, 0.2f, 1, true, false, true, 0, false, 30, 80, false, 30, 4, 0, 100, 0));
        // The second path names a file that does not exist.
        assertFalse(thread.runFusionPipelineAndSave(btl, out, one, one + ".missing", null, 2, W, H,
                0, 0, 100, 0.5f, 0.2f, 1, true, false, true, 0, false, 30, 80, false, 30, 4, 0, 100, 0));
        // pictures of different sizes
        Bitmap small = Bitmap.createScaledBitmap(scene(1, 0, 0), 32, 24, false);
        // A 32 × 24 picture next to a 64 × 48 one cannot be fused.
        assertFalse(thread.runFusionPipelineAndSave(btl, out, one, png(small, "small.png"), null, 2, W, H,
                0, 0, 100, 0.5f, 0.2f, 1, true, false, true, 0, false, 30, 80, false, 30, 4, 0, 100, 0));
        // a null and a recycled bitmap
        Bitmap recycled = scene(1, 0, 0);
        // A recycled bitmap has no pixels left, so the calls below must reject it like null.
        recycled.recycle();
        assertNull(fuse(thread, scene(1, 0, 0), null, true));
        assertNull(fuse(thread, scene(1, 0, 0), recycled, true));
        assertNull(thread.tonemapImage(btl, recycled, true, 30, 80, true, 30, 4));
        assertNull(thread.scaleBitmapFromFile(btl, one + ".missing", 10, 10));
        // Error codes in call order: seven calls fail above but only six codes arrive, so at least
        // one failure shows only through its return value, and the order must match exactly.
        assertEquals(Arrays.asList(3, 3, 1, 3, 3, 3), thread.errors);
        // No failing call may leave a partial output file behind.
        assertFalse(new File(out).exists());
    }

    @Test
    public void alignmentOfUnrelatedPicturesFails() {
        int[] noise = new int[W * H];
        // Seed 1 makes the noise picture, and so the expected error list, the same on every run.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < noise.length; i++)
            noise[i] = 0xff000000 | random.nextInt(0xffffff);
        Bitmap other = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        other.setPixels(noise, 0, W, 0, 0, W, H);
        Recorder thread = new Recorder();
        assertNull(fuse(thread, scene(1, 0, 0), other, true));
        // Failed alignment must return null and report exactly one code, 2.
        assertEquals(Arrays.asList(2), thread.errors);
    }

    @Test
    public void stopProcessingEndsTheRunningPassAndLaterPassesRun() throws Exception {
        Recorder thread = new Recorder();
        String out = new File(folder.getRoot(), "stopped.jpg").getPath();
        String a = png(scene(0.4f, 0, 0), "a.png"), b = png(scene(1.7f, 0, 0), "b.png");
        // The pass stops as soon as stage 7 is reported.
        thread.stopAtStage = 7;
        assertFalse(thread.runFusionPipelineAndSave(new BitmapTools(), out, a, b, null, 2, W, H,
                0, 0, 100, 0.5f, 0.2f, 1, true, false, true, 0, true, 30, 80, true, 30, 4, 0, 110, 0));
        // A stopped pass returns false, writes no file, never reaches stage 9 and reports no
        // error.
        assertFalse(new File(out).exists());
        assertFalse(thread.stages.contains(9));
        assertTrue(thread.errors.isEmpty());
        // With stopping disabled, the same thread must run a full pass, so the stop request must
        // not outlive the pass it ended; this pass also changes one argument from 0 to 1.
        thread.stopAtStage = -1;
        assertTrue(thread.runFusionPipelineAndSave(new BitmapTools(), out, a, b, null, 2, W, H,
                0, 0, 100, 0.5f, 0.2f, 1, true, false, true, 1, true, 30, 80, true, 30, 4, 0, 110, 0));
        assertTrue(new File(out).exists());
    }

    @Test
    public void imageViewScalesAPictureFileForItsButtons() throws Exception {
        // setup drives the activity through create, start and resume before its scaling method is
        // used.
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
        Bitmap picture = scene(1, 0, 0);
        Bitmap scaled = activity.scaleBitmapFromFile(new BitmapTools(), png(picture, "p.png"), W / 4, H / 4);
        assertNotNull(scaled);
        assertEquals(W / 4, scaled.getWidth());
        assertEquals(H / 4, scaled.getHeight());
        // Scaling 64 × 48 down to 16 × 12 must keep the mean brightness within 3 of the source.
        assertEquals(mean(pixels(picture)), mean(pixels(scaled)), 3);
    }
}
