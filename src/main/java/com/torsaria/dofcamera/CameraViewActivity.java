package com.torsaria.dofcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures a bracket of two or three pictures (steps enabled in settings), writes them as JPEG
 * files and opens PreviewActivity with the saved paths.
 */
public class CameraViewActivity extends Activity 
	implements Camera.AutoFocusCallback, Camera.PictureCallback, Camera.ShutterCallback, ModeChangeListener
{
	//application settings
	AppSettings settings = null;
	//camera reference
    Camera camera = null;
    //camera preview surface
    private SurfaceView previewSurface = null;
    private CameraPreview preview = null;
    //overlay graphics for moving the focus area
    FocusPointView focusPointView = null;
    //camera controls
    private CheckBox pictureEnableBox = null;
    private CheckBox flashBox = null;
    private TextView picHeadLabel = null;
    TextView statusLabel = null;
    private Button captureButton = null;
    private ImageButton pictureButton1 = null;
    private ImageButton pictureButton2 = null;
    private ImageButton pictureButton3 = null;
    private ImageButton settingsButton = null;

	//state flag
	boolean paused = false;
    //currently selected picture
	int selectedPicture = -1;
	
	//runnable performing the countdown before capturing
	Runnable countdownTask = null;
	//queue for running tasks on the thread this activity was created
	Handler handler = null;
	//photos scanner for propagating file updates
	private MediaScannerConnection scanner = null;
	//current bracket delay counter
	int countdown = 0;
	//number of enabled pictures in the bracket
	int pictureCount = 0;
	//current number of captured pictures in the bracket
	int capturedCount = 0;
	
	private byte[] picture1Data = null;
	private byte[] picture2Data = null;
	private byte[] picture3Data = null;

	/**
	 * Show settings dialog
	 */
	final void openSettings()
	{
		if(!paused)
		{
			Intent intent = new Intent(settingsButton.getContext(), SettingsActivity.class);
			settingsButton.getContext().startActivity(intent);
		}
	}
	
	/**
	 * Set flash mode and focus area
	 */
	final void applyFocusAndFlash(boolean flash, int mode)
	{
		//update focus area
		try
		{
			Camera.Parameters params = camera.getParameters();
			// Without focus-area support the areas are reset to the driver default, and only the
			// flash part below takes effect.
			if (params.getMaxNumFocusAreas() <= 0)
			{
				//focus areas are not supported
				params.setFocusAreas(null);
			}
			else
			{
				//map the view rectangle to the camera's -1000..1000 coordinate space
				List<Camera.Area> areas = new ArrayList<Camera.Area>();
				Camera.Size size = params.getPreviewSize();
				// Example: a 640 x 480 preview gives fx = 3.125 and fy ≈ 4.17; a rect left edge of
				// 280 becomes 875, then -125 after the shift, and edges are clamped to
				// -1000..1000.
				float fx = 2000f / size.width;
				float fy = 2000f / size.height;
				// mode indexes the three focus rects (0..2). Before layoutRects has run the array
				// is null; the exception is caught below and the flash is still applied.
				RectF rect = new RectF(focusPointView.getFocusRects()[mode]);
				rect.left *= fx; rect.right *= fx; rect.top *= fy; rect.bottom *= fy;
				rect.left = Math.max(-1000f, rect.left - 1000f);
				rect.right = Math.min(1000f, rect.right - 1000f);
				rect.top = Math.max(-1000f, rect.top - 1000f);
				rect.bottom = Math.min(1000f, rect.bottom - 1000f);
				Rect srect = new Rect(); rect.round(srect);
				// 1000 is the highest weight a focus area can have.
				areas.add(new Camera.Area(srect, 1000));
				params.setFocusAreas(areas);
			}
			// This call is inside the try so a rejected focus area cannot stop the flash setting.
			camera.setParameters(params);
		}
		catch(Exception e)
		{
			//log the error but proceed anyway
			Log.e("FocusCamera", ">>>> Focus area error: " + e.getMessage());
		}
		//check if the current camera supports flash modes
		Camera.Parameters params = camera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		if(modes != null)
		{
			// The first matching mode is applied. If the requested mode is not in the list, the
			// flash mode is left unchanged.
			for(int i = 0; i < modes.size(); ++i)
			{
				if(flash && modes.get(i).equals(Camera.Parameters.FLASH_MODE_ON))
				{
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					break;
				}
				else if(!flash && modes.get(i).equals(Camera.Parameters.FLASH_MODE_OFF))
				{
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					break;
				}
			}
		}
		camera.setParameters(params);
	}

	/**
	 * Show/Hide picture settings checkboxes
	 */
	private void setControlsVisible(boolean visible, boolean pic, boolean flash)
	{
		pictureEnableBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		flashBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		picHeadLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		statusLabel.setVisibility(View.INVISIBLE);
		// The capture button is shown exactly when the picture settings are hidden.
		captureButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		if(visible)
		{
			pictureEnableBox.setChecked(pic);
			flashBox.setChecked(flash);
			// selectedPicture is 0-based; the label shows it 1-based.
			picHeadLabel.setText("Settings picture " + (selectedPicture + 1));
		}
	}

	/**
	 * Save a captured image
	 */
	private boolean saveImage(String name, byte[] data)
	{
		try
		{
			File file = new File(name);
			file.createNewFile();
			FileOutputStream stream = new FileOutputStream(file);
			try
			{
				stream.write(data);
				stream.flush();
			}
			finally
			{
				stream.close();
			}
			// The scanner is connected in onResume and disconnected in onPause.
			if(settings.savePictures)
				scanner.scanFile(name, null);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On failure the caller leaves this file out of selectedImages.
			return false;
		}
	}
	
	/**
	 * Begin capturing the picture bracket
	 */
	final void startCapture()
	{
		//mute camera shutter noise
		if(!settings.enableShutterSound)
			AudioMuter.setMuted(true, this);
		// Starting a capture closes any open picture settings first.
		if(selectedPicture > -1)
		{
			selectedPicture = -1;
			setControlsVisible(false, false, false);
		}
		//release any previous picture data
		picture1Data = picture2Data = picture3Data = null;
		System.gc();
		statusLabel.setVisibility(View.VISIBLE);
		captureButton.setVisibility(View.GONE);
		int c1 = settings.enabledStep1 ? 1 : 0;
		int c2 = settings.enabledStep2 ? 1 : 0;
		int c3 = settings.enabledStep3 ? 1 : 0;
		pictureCount = c1 + c2 + c3;
		// With fewer than two enabled steps the capture stops here and only the status text is
		// shown.
		if(pictureCount < 2)
		{
			statusLabel.setText("At least two pictures have to be captured!");
			return;
		}
		capturedCount = 0;
		Camera.Parameters params = camera.getParameters();
		// imageSizeIndex is checked in onResume against this camera's size list.
		Camera.Size size = params.getSupportedPictureSizes().get(settings.imageSizeIndex);
		params.setPictureSize(size.width, size.height);
		camera.setParameters(params);
		// The delay is in seconds; the first countdown tick is posted after 1000 ms.
		countdown = settings.bracketingDelay;
		if(settings.bracketingDelay > 0)
		{
			statusLabel.setText("Starting in " + countdown + " seconds");
			
			//countdown before the first picture
			if(countdownTask != null)
				handler.removeCallbacks(countdownTask);
			countdownTask = new CountdownTask(this);
			handler.postDelayed(countdownTask, 1000L);
		}
		else
		{
			takePicture();
		}
	}
	
	/**
	 * Select or deselect a picture and show its settings
	 */
	final void selectPicture(int picture)
	{
		if(!paused)
		{
			boolean flash = false;
			boolean pic = true;
			// picture is 1-based (1..3). Other values keep flash off and the picture enabled.
			switch(picture - 1)
			{
				case 0:
					flash = settings.flashStep1;
					pic = settings.enabledStep1;
					break;
				case 1:
					flash = settings.flashStep2;
					pic = settings.enabledStep2;
					break;
				case 2:
					flash = settings.flashStep3;
					pic = settings.enabledStep3;
					break;
			}
			// Pressing the selected picture again deselects it.
			if(selectedPicture == picture - 1)
			{
				selectedPicture = -1;
				setControlsVisible(false, pic, flash);
			}
			else
			{
				selectedPicture = picture - 1;
				applyFocusAndFlash(flash, picture - 1);
				setControlsVisible(true, pic, flash);
			}
		}
	}
	
	/**
	 * Post the next capture step to the ui thread
	 */
	final void takePicture()
	{
		// The next step is queued on the handler, not run inline, so it runs after the current
		// callback returns.
		handler.post(new AutoFocusTask(this));
	}
	
	/**
	 * Focus ended
	 */
	private void onFocusDone()
	{
		//run the actual photograph operation
		handler.post(new CaptureTask(this));
	}
	
	/**
	 * Autofocus finished
	 */
	@Override
	public void onAutoFocus(boolean success, Camera cam) 
	{
		// The capture continues only while paused is set. A focus result from onModeChanged, which
		// runs only when paused is not set, is ignored here.
		if(paused)
			onFocusDone();
	}
	
	/** 
	 * Mode selection change listener
	 */
	@Override
	public void onModeChanged(int mode)
	{
		if(!paused)
		{
			//apply new focus area
			applyFocusAndFlash(false, mode);
			//refocus
			camera.autoFocus(this);
		}
	}


	/**
	 * Broadcasted at capture
	 */
    @Override
	public void onShutter() 
	{
		/* nothing */
	}
		
    /**
     * Activity created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameraview);

        //get application settings object
        settings = AppSettings.getInstance(this);
        //handler for the ui thread
        handler = new Handler();
        //create media scanner
        scanner = new MediaScannerConnection(getBaseContext(), new MediaScanListener(this));
        
        //initialize layout controls
        previewSurface = (SurfaceView) findViewById(R.id.cameraSurface);
        focusPointView = (FocusPointView) findViewById(R.id.focusPointSurface);
        focusPointView.setFocusListener(this);
        
        pictureEnableBox = (CheckBox) findViewById(R.id.cam_cbxEnablePic);
        flashBox = (CheckBox) findViewById(R.id.cam_cbxFlash);
        picHeadLabel = (TextView) findViewById(R.id.cam_lblPicHead);
        
        pictureButton1 = (ImageButton) findViewById(R.id.cam_btnpic1);
        pictureButton2 = (ImageButton) findViewById(R.id.cam_btnpic2);
        pictureButton3 = (ImageButton) findViewById(R.id.cam_btnpic3);
        settingsButton = (ImageButton) findViewById(R.id.cam_btnsettings);

        statusLabel = (TextView) findViewById(R.id.cam_lblStatus);
        captureButton = (Button) findViewById(R.id.btnCapture);

        //attach listeners
        captureButton.setOnClickListener(new CameraButtonListener(this));
        flashBox.setOnCheckedChangeListener(new FlashToggleListener(this));
        pictureEnableBox.setOnCheckedChangeListener(new PictureEnableToggleListener(this));
        pictureButton1.setOnClickListener(new Mode1ClickListener(this));
        pictureButton2.setOnClickListener(new Mode2ClickListener(this));
        pictureButton3.setOnClickListener(new Mode3ClickListener(this));
        settingsButton.setOnClickListener(new SettingsClickListener(this));
    }
    
    /**
     * Activity paused
     */
    @Override
	protected void onPause() 
	{
		super.onPause();
		// Settings are saved before the camera and scanner are released.
		settings.save(this);
		if(countdownTask != null)
		{
			handler.removeCallbacks(countdownTask);
			countdownTask = null;
		}
		if(scanner != null)
			scanner.disconnect();
		if(!settings.enableShutterSound)
			AudioMuter.setMuted(false, this);
		if(camera != null)
		{
			// The preview is detached before the camera is released.
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
		preview = null;
		paused = false;
		
		//release picture data
		picture1Data = picture2Data = picture3Data = null;
		System.gc();
	}

    /** 
	 * Picture data received
	 */
    @Override
	public void onPictureTaken(byte[] data, Camera camera) 
	{
		// capturedCount 1..3 selects the slot; any other value stores nothing for this shot.
		switch(capturedCount)
		{
		case 1:
			picture1Data = data.clone();
			break;
		case 2:
			picture2Data = data.clone();
			break;
		case 3:
			picture3Data = data.clone();
			break;
		default:
		}
		// While steps remain, the preview is restarted for the next picture.
		if(capturedCount < pictureCount)
		{
			handler.post(new PreviewStartTask(this));
		}
		else
		{
			//pictures are done, enter preview mode
			statusLabel.setText("Generating preview...");
			String file = null;
			//write the image files
			settings.selectedImages.clear();
			if(picture1Data != null)
			{
				file = settings.newImagePath("jpg");
				if(saveImage(file, picture1Data))
					settings.selectedImages.add(file);
			}
			if(picture2Data != null)
			{
				file = settings.newImagePath("jpg");
				if(saveImage(file, picture2Data))
					settings.selectedImages.add(file);
			}
			if(picture3Data != null)
			{
				file = settings.newImagePath("jpg");
				if(saveImage(file, picture3Data))
					settings.selectedImages.add(file);
			}
			//release picture data
			picture1Data = picture2Data = picture3Data = null;
			System.gc();
			//done writing, open preview
			settings.multiSelect = true;
			Intent intent = new Intent(settingsButton.getContext(), PreviewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Each setFlags call replaces the previous flags, so the intent carries only
			// SINGLE_TOP | CLEAR_TOP.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			settingsButton.getContext().startActivity(intent);
		}
	} 

	/** 
	 * Initialize camera hardware 
	 */
    @Override
	protected void onResume() 
	{
        super.onResume();
		// Camera.open(int) exists from Gingerbread (API 9); it is used here only above it.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
			camera = Camera.open(0); //default camera
        else
            camera = Camera.open(); //default camera
		paused = false;
		selectedPicture = -1;
		setControlsVisible(false, false, false);
		
		//initialize application settings
		Camera.Parameters params = camera.getParameters();
		// Set whenever the camera reports no flash modes.
		settings.flashUnsupported = (params.getSupportedFlashModes() == null);
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		settings.resolutionOptions = new String[sizes.size()];
		for(int i = 0; i < sizes.size(); i++)
		{
			// If the stored index is invalid, the first size up to 1600 x 1200 in the list replaces it,
			// after which the index is valid. If none fits, the index stays as it was.
			settings.resolutionOptions[i] = sizes.get(i).width + " x " + sizes.get(i).height;
			//invalid size index: pick a size up to 1600 x 1200
			if((settings.imageSizeIndex < 0 || settings.imageSizeIndex >= sizes.size())
				&& sizes.get(i).width <= 1600 && sizes.get(i).height <= 1200)
				settings.imageSizeIndex = i;
		}

		//create custom surface
    	preview = new CameraPreview(this, camera, previewSurface);
		//delayed preview refresh
    	handler.postDelayed(new PreviewRefreshRunnable(this), 1000L);
    	scanner.connect();
		captureButton.setVisibility(View.VISIBLE);
		statusLabel.setVisibility(View.GONE);
    }

    /** 
	 * Start capture via hardware keys 
	 */
    @Override
	public boolean dispatchKeyEvent(KeyEvent msg) 
	{
		if(paused)
			return super.dispatchKeyEvent(msg);
		int key = msg.getAction();
		switch (msg.getKeyCode()) 
		{
			// Both keys are consumed on up as well, so only the down press starts a capture.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if(key == KeyEvent.ACTION_DOWN)
					startCapture();
				return true;
			default:
				return super.dispatchKeyEvent(msg);
		}
	}
    
    /**
     * Deselect the current picture on touch
     */
    @Override
    public boolean onTouchEvent(MotionEvent msg)
    {
		if(paused)
			return super.onTouchEvent(msg);
		int key = msg.getAction();
    	// A touch that reaches the activity deselects the open picture and is consumed.
    	if(key == MotionEvent.ACTION_DOWN && selectedPicture > -1)
    	{
			selectedPicture = -1;
			setControlsVisible(false, false, false);
			return true;
    	}
		return super.onTouchEvent(msg);
    }
}
