/*
 * Runs the final full-size processing of the selected images from the preview screen, choosing the
 * output path and releasing the processor afterwards.
 */
package com.torsaria.dofcamera;

class PreviewRenderRunnable implements Runnable {
    final PreviewRenderClickListener outer;

    PreviewRenderRunnable(PreviewRenderClickListener outer) {
        this.outer = outer;
    }

    /**
     * selectedImages must not be empty. With multiSelect, the first path must end in "_0.jpg":
     * "/x/a_0.jpg" gives "/x/a_hdr.jpg".
     */
    public void run() {
        // starting point is to choose the first image
        String imagePath = outer.activity.settings.selectedImages.get(0);

        // generate path for final image
        String resultFile = outer.activity.settings.multiSelect ? imagePath.substring(0, imagePath.length() - "_0.jpg".length()) + "_hdr.jpg" :
                outer.activity.settings.newImagePath("jpg");

        // call processor
        outer.activity.processor.process(outer.activity.settings.selectedImages, false, outer.activity.imageSize, resultFile);
        // The processor is released as soon as the full-size run returns.
        outer.activity.processor.release();
    }
}
