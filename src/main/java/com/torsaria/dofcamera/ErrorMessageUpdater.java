/*
 * Shows a processing error as the progress dialog's message, mapping error codes 0 to 3 to fixed
 * texts.
 */
package com.torsaria.dofcamera;

class ErrorMessageUpdater implements Runnable {
    final ProcessingCallback owner;
    private final int code;

    ErrorMessageUpdater(ProcessingCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    public void run() {
        // Does nothing once the progress dialog reference is null, so an error reported after
        // dismissal is dropped.
        if (owner.activity.progressDialog != null) {
            String message;
            switch (code) {
                case 0:
                    message = "Out of memory.";
                    break;
                case 1:
                    message = "Image dimensions do not match.";
                    break;
                case 2:
                    message = "Image alignment failed.";
                    break;
                case 3:
                    message = "Less than two input images.";
                    break;
                // Any other code, such as 4 or -1, falls back to the generic text; the dialog
                // stays open and only its message changes.
                default:
                    message = "Processing...";
                    break;
            }
            owner.activity.progressDialog.setMessage(message);
        }
    }
}
