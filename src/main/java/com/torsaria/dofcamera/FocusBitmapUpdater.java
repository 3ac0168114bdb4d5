/*
 * Runnable that shows a finished bitmap in the processing thread's image view. It then calls the
 * thread's listener onFocusDone, unless the thread's interrupted flag is set or it has no
 * listener. A null image view skips only the display step.
 */
package com.torsaria.dofcamera;

import android.graphics.Bitmap;

class FocusBitmapUpdater implements Runnable
{
    final FocusProcessingThread thread;

	private final Bitmap bitmap;
	
	FocusBitmapUpdater( FocusProcessingThread thread, Bitmap bitmap )
	{
	    this.thread = thread;
		this.bitmap = bitmap;
	}
	
	@Override
	public void run()
	{
		// show the image in the imageview
		if ( thread.imageView != null )
			thread.imageView.setImageBitmap( bitmap );
		
		// notify the listener when processing is done
		if ( !thread.interrupted && thread.listener != null )
			thread.listener.onFocusDone();
	};
}
