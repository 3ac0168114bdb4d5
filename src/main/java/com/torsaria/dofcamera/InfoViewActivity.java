/*
 * Shows the info screen: onCreate only inflates the infoview layout, with no listeners, state or
 * other behavior.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.os.Bundle;

// --------------------------------------------------------------------------------
// InfoViewActivity
//
public class InfoViewActivity extends Activity {
	
	// --------------------------------------------------------------------------------
	// set GUI stuff
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoview);
	    
	}
}
