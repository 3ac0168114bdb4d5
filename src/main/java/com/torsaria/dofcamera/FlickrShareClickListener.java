/*
 * Click handler that asks the final view activity to open its web uploader with the "flickr" key.
 */
package com.torsaria.dofcamera;

import android.view.View;

class FlickrShareClickListener implements View.OnClickListener
{
	final FinalViewActivity activity;
	
	FlickrShareClickListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v )
	{
		activity.openWebUploader( "flickr" );
	}
}
