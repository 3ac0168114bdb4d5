/*
 * Click handler that asks the final view activity to open its web uploader with the "picasa" key.
 */
package com.torsaria.dofcamera;

import android.view.View;

class PicasaShareClickListener implements View.OnClickListener
{
	final FinalViewActivity activity;
	
	PicasaShareClickListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v )
	{
		activity.openWebUploader( "picasa" );
	}
}
