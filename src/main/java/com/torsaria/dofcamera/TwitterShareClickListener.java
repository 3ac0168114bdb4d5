/*
 * Click handler that asks the final view activity to open its web uploader with the "twitter" key.
 */
package com.torsaria.dofcamera;

import android.view.View;

class TwitterShareClickListener implements View.OnClickListener
{
	final FinalViewActivity activity;
	
	TwitterShareClickListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v ) {
		activity.openWebUploader( "twitter" );
	}

}
