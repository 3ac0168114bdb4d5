/*
 * Sends settings.uploadUrl, read as a local path, to other apps as a JPEG stream through a chooser
 * titled "Share picture".
 */
package com.torsaria.dofcamera;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * Shares the saved picture through Android's generic share chooser.
 */
class ShareListener implements View.OnClickListener
{
	final FinalViewActivity activity;

	ShareListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick( View v )
	{
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "image/jpeg" );
		intent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( activity.settings.uploadUrl ) ) );
		// The chooser makes the system list every app that accepts the send, rather than starting
		// a default app.
		activity.startActivity( Intent.createChooser( intent, "Share picture" ) );
	}
}
