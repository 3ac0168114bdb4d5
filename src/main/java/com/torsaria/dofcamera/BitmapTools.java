/*
 * Creates and rescales bitmaps with density 0, so they are drawn without density scaling, and
 * recycles them.
 */
package com.torsaria.dofcamera;

import android.graphics.Bitmap;

/** 
 * Bitmap helper methods.
 * 
 */
public class BitmapTools
{
	public Bitmap createBitmapGray(int width, int height)
	{
		Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		// Density 0 is Bitmap.DENSITY_NONE, so a canvas draws this bitmap at its pixel size
		// without rescaling.
		temp.setDensity(0);
		return temp;
	}
	public Bitmap createBitmapRGBA(int width, int height)
	{
		Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		temp.setDensity(0);
		return temp;
	}
	public void releaseBitmap(Bitmap bitmap)
	{
        bitmap.recycle();
        System.gc();
	}
	public Bitmap scaleBitmap(Bitmap src, int width, int height)
	{
		// Filtering is off, so scaling samples the nearest pixel.
		Bitmap out = Bitmap.createScaledBitmap(src, width, height, false);
		out.setDensity(0);
		return out;
	}
}
