/*
 * Reports processing progress on the progress dialog: sets the bar to a percentage and the message
 * to a text chosen by stage number.
 */
package com.torsaria.dofcamera;

class ProgressMessageUpdater implements Runnable {
    final ProcessingCallback owner;
    private final int progress;
    private final int max;
    private final int stage;

    ProgressMessageUpdater(ProcessingCallback owner, int progress, int max, int stage) {
        this.owner = owner;
        this.progress = progress;
        this.max = max;
        this.stage = stage;
    }

    public void run() {
        // Skipped entirely once the dialog reference is null.
        if (owner.activity.progressDialog != null) {
            // Integer math: progress 3 of max 8 gives 300 / 8 = 37. max must not be zero, or the
            // division throws.
            owner.activity.progressDialog.setProgress(progress * 100 / max);
            String message;
            // Stages 5 to 11 each have their own text; any other stage number shows the generic
            // text.
            switch (stage) {
                case 5:
                    message = "Loading images...";
                    break;
                case 6:
                    message = "Aligning images...";
                    break;
                case 7:
                    message = "Generating weight maps...";
                    break;
                case 8:
                    message = "Blending images...";
                    break;
                case 9:
                    message = "Saving image...";
                    break;
                case 10:
                    message = "Enhancing contrast...";
                    break;
                case 11:
                    message = "Adapting saturation...";
                    break;
                default:
                    message = "Processing...";
                    break;
            }
            owner.activity.progressDialog.setMessage(message);
        }
    }
}
