/*
 * Click handler that asks the final view activity to open its web uploader with the "facebook"
 * key.
 */
package com.torsaria.dofcamera;

import android.view.View;

class FacebookShareClickListener implements View.OnClickListener
{
	final FinalViewActivity activity;
	
	FacebookShareClickListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v )
	{
		activity.openWebUploader( "facebook" );
	}
}
