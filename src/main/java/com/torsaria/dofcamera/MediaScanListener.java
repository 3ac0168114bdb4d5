package com.torsaria.dofcamera;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 *  Empty listener, no action is taken after scanning
 */
class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient
{
	final CameraViewActivity activity;
	
	/**
	 * Creates a new instance
	 * 
	 * @param activity Reference to main activity
	 */
	MediaScanListener(CameraViewActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Both callbacks do nothing, so no work follows a connection or a finished scan.
	 */
	@Override
	public void onMediaScannerConnected()
	{
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri)
	{
	}
}
