/*
 * Callback that receives the new mode number whenever the mode changes.
 */
package com.torsaria.dofcamera;

public interface ModeChangeListener
{
	public void onModeChanged( int mode );
}
