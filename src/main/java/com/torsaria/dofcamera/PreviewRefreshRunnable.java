/*
 * Runnable that makes the camera activity's focus point view lay out its rectangles each time it
 * runs.
 */
package com.torsaria.dofcamera;

class PreviewRefreshRunnable implements Runnable
{
	final CameraViewActivity activity;
	
	PreviewRefreshRunnable( CameraViewActivity activity ) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.focusPointView.layoutRects();
	}
}
