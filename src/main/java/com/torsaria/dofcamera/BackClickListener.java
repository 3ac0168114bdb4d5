/*
 * Click handler that sends a tap on its view to the final view activity's onBackPressed, the same
 * path the back button takes.
 */
package com.torsaria.dofcamera;

import android.view.View;

class BackClickListener implements View.OnClickListener
{
	final FinalViewActivity activity;
	
	BackClickListener( FinalViewActivity activity )
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick( View v ) {
		activity.onBackPressed();
	}

}
