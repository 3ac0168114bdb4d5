/*
 * Keeps a camera preview tied to a SurfaceView that it receives rather than creates. The
 * constructor registers this object as that surface's callback. surfaceCreated binds the camera to
 * the surface, surfaceChanged starts the preview and surfaceDestroyed stops it. The camera may be
 * null or be replaced through setCamera, and every callback checks for null, so a surface event
 * with no camera does nothing.
 */
package com.torsaria.dofcamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback
{
    private SurfaceHolder holder;			// surface holder on which camera preview is drawn on
    private SurfaceView surfaceView;		// surface view for preview
    private Camera camera;					// camera for image capture

	// Getting preview size which is most optimal for the aspect ratio of the screen
	private Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) 
	{
	    double targetRatio = (double)width / height;
	    if (sizes == null) return null;

	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    int targetHeight = height;

	    // look for preview sizes which match target sizes as best as possible
	    for (Camera.Size size : sizes) {
	        double ratio = (double) size.width / size.height;
	        if (Math.abs( ratio - targetRatio ) > 0.1 ) continue;
	        if (Math.abs(size.height - targetHeight) < minDiff) {
	            optimalSize = size;
	            minDiff = Math.abs(size.height - targetHeight);
	        }
	    }

	    // if no size fulfills the aspect ratio requirement, then just choose the preview size which matches the target size as close as possible
	    if (optimalSize == null) {
	        minDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
	            if (Math.abs(size.height - targetHeight) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - targetHeight);
	            }
	        }
	    }
	    return optimalSize;
	}

    /**
     * The callbacks come from the holder of the SurfaceView passed in, so the surface events
     * follow that view's lifetime, not the layout of this ViewGroup.
     */
    CameraPreview( Context context, Camera camera, SurfaceView surfaceView )
    {
        super( context );

        this.camera = camera;
        this.surfaceView = surfaceView;

        holder = this.surfaceView.getHolder();
        holder.addCallback( this );
        holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }
    
    /**
     * Only later surface callbacks use the new camera: it is not bound to an existing surface or
     * started here. A null camera skips the relayout.
     */
    public void setCamera( Camera c )
    {
		camera = c;
		
		if ( camera != null )
			requestLayout(); // update the layout state
    }

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		
	}
	
	@Override
	protected void onMeasure ( int widthMeasureSpec, int heightMeasureSpec )
	{
	    // resolveSize gives the spec size for an exact spec, the smaller of minimum and spec for
	    // at-most, and the minimum when unspecified. For example, an exact 1080 gives 1080, while
	    // at-most 1080 with a minimum of 0 gives 0.
	    final int width = resolveSize( getSuggestedMinimumWidth(), widthMeasureSpec );
        final int height = resolveSize( getSuggestedMinimumHeight(), heightMeasureSpec );
        setMeasuredDimension( width, height );
	}

    /**
     * The holder calls surfaceCreated before this, so setPreviewDisplay has already run. The
     * preview is started again on every size or format change, and the arguments are ignored.
     */
    public void surfaceChanged( SurfaceHolder surfaceHolder, int i, int i1, int i2 )
    {
        if ( camera != null )
            camera.startPreview();
    }

    /**
     * If setPreviewDisplay throws, the error is only logged and the camera stays unbound, so the
     * startPreview in surfaceChanged has no display to draw on.
     */
    public void surfaceCreated( SurfaceHolder surfaceHolder )
    {
        try
        {
            if ( camera != null )
            	camera.setPreviewDisplay( surfaceHolder );
        }
        catch ( IOException e )
        {
        	Log.e("FocusCamera", ">>>> Preview display error: " + e.getMessage());
        }
    }

    /**
     * Only the preview is stopped here; the camera itself is not released.
     */
    public void surfaceDestroyed( SurfaceHolder surfaceHolder )
    {
    	if ( camera != null )
    		camera.stopPreview();
    }
}
