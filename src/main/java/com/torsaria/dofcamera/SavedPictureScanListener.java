/*
 * Media scanner client for the final screen. Once connected, it asks for settings.uploadUrl to be
 * scanned, leaving the MIME type null for the scanner to choose. The completion callback does
 * nothing.
 */
package com.torsaria.dofcamera;

import android.media.MediaScannerConnection;
import android.net.Uri;

class SavedPictureScanListener implements MediaScannerConnection.MediaScannerConnectionClient
{
	final FinalViewActivity activity;
	
	SavedPictureScanListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onMediaScannerConnected()
	{
		activity.scanner.scanFile( activity.settings.uploadUrl, null );
	}

	@Override
	public void onScanCompleted( String path, Uri uri )
	{
		
	}
}
