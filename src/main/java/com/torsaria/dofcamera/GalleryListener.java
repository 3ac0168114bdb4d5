/*
 * Builds a view intent for settings.uploadUrl, read as a local file path and turned into a file
 * URI typed image/jpeg, and starts it from the final screen.
 */
package com.torsaria.dofcamera;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * Opens the saved picture for viewing in the gallery.
 */
class GalleryListener implements View.OnClickListener
{
	final FinalViewActivity activity;

	GalleryListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onClick( View v )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( Uri.fromFile( new File( activity.settings.uploadUrl ) ), "image/jpeg" );
		activity.startActivity( intent );
	}
}
