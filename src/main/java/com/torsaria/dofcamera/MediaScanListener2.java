package com.torsaria.dofcamera;

import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanListener2 implements MediaScannerConnection.MediaScannerConnectionClient
{
	final FinalViewActivity activity;
	
	MediaScanListener2( FinalViewActivity activity )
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
