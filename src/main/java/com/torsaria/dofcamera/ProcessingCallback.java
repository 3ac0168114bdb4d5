/*
 * Turns each processing event into a runnable on activity.handler. Progress goes to
 * ProgressMessageUpdater, warnings and errors to ErrorMessageUpdater, and the saved path to
 * FinalViewLauncher.
 */
package com.torsaria.dofcamera;

import android.view.View;

/**
 * Bridge from the FocusProcessingThread to the preview screen. Progress, warnings, errors and the
 * saved result arrive on the processing thread and are posted to activity.handler; onFocusDone is
 * already called on the UI thread.
 */
class ProcessingCallback
{
	final PreviewActivity activity;

	ProcessingCallback(PreviewActivity activity)
	{
		this.activity = activity;
	}

	public void processingProgress(int progress, int progressMax, int stage)
	{
		activity.handler.post(new ProgressMessageUpdater(this, progress, progressMax, stage));
	}

	public void processingWarning(int code)
	{
		// Warnings and errors share one updater, and only the code tells them apart.
		activity.handler.post(new ErrorMessageUpdater(this, code));
	}

	public void processingError(int code)
	{
		activity.handler.post(new ErrorMessageUpdater(this, code));
	}

	public void imageSaved(String path)
	{
		activity.handler.post(new FinalViewLauncher(this, path));
	}

	public void onFocusDone()
	{
		// Since this already runs on the UI thread, it changes the progress bar directly instead
		// of posting.
		activity.progressBar.setVisibility(View.GONE);
	}
}
