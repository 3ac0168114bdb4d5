/*
 * Lets the user fill three image slots from the system picker and previews each pick on its slot
 * button. pickImage records the 1-based slot and launches the picker. onActivityResult then turns
 * the returned URI into a local file path, copying gallery content to a temp file when needed,
 * stores it in settings.galleryFilenames and shows a scaled thumbnail. onResume sizes the buttons
 * to the screen and, on its first call after create, reloads paths already stored in settings into
 * their slots.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// --------------------------------------------------------------------------------
// ImageViewActivity
//
public class ImageViewActivity extends Activity {
	  AppSettings settings = null;
	  private String lastPath;
	  private static final int REQUEST_PICK_IMAGE = 1;

	  private ImageButton slotButton1=null;
	  private ImageButton slotButton2=null;
	  private ImageButton slotButton3=null;
	  private Button      continueButton=null;
	  
	  private String currentImagePath;
	  /**
	   * Indexed by slot minus one; a slot stays null until an image loads into it.
	   */
	  String[] imagePaths = null;
	  /**
	   * 1-based slot of the current pick; 0 until a slot is chosen. Kept in the saved state, so a
	   * result that arrives after the activity was recreated still finds its slot.
	   */
	  private int pickSlot=0;
	  private boolean firstResume=true;

	// --------------------------------------------------------------------------------
	// set GUI stuff
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		if (savedInstanceState != null) pickSlot = savedInstanceState.getInt("pickSlot");
		
	    settings = AppSettings.getInstance(this);

	    // we start with no set images
		settings.selectedImages.clear();
	    firstResume=true;
	    
		slotButton1 = (ImageButton) this.findViewById(R.id.img_btnImg1);
		slotButton2 = (ImageButton) this.findViewById(R.id.img_btnImg2);
		slotButton3 = (ImageButton) this.findViewById(R.id.img_btnImg3);
		continueButton = (Button) this.findViewById(R.id.img_btnContinue);
		
		imagePaths = new String[3];
		for (int i=0; i<imagePaths.length; i++) imagePaths[i]=null;
		
	    slotButton1.setOnClickListener(new ImageViewOption1Listener(this));
	    slotButton2.setOnClickListener(new ImageViewOption2Listener(this));
	    slotButton3.setOnClickListener(new ImageViewOption3Listener(this));
	    continueButton.setOnClickListener(new ImageViewContinueListener(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pickSlot", pickSlot);
	}

	@Override
	public void onResume() {
		super.onResume();

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int numButtons = 3;
		int buttonGap = 10;
		// Three equal square buttons with a 10-pixel gap each: on a 1080 by 1920 display with a
		// 100-pixel continue button, width gives (1080-30)/3 = 350 and height gives 1920-150 =
		// 1770, so the side is 350.
		int buttonWidth = (width-buttonGap*numButtons)/numButtons;
		int buttonHeight = (int)(height - continueButton.getLayoutParams().height*1.5);
		
		int buttonSize = Math.min(buttonWidth, buttonHeight);

		ViewGroup.LayoutParams layoutParams = this.slotButton1.getLayoutParams();
		layoutParams.width = buttonSize;
		layoutParams.height = buttonSize;
		this.slotButton1.setLayoutParams(layoutParams);

		layoutParams = this.slotButton2.getLayoutParams();
		layoutParams.width = buttonSize;
		layoutParams.height = buttonSize;
		this.slotButton2.setLayoutParams(layoutParams);

		layoutParams = this.slotButton3.getLayoutParams();
		layoutParams.width = buttonSize;
		layoutParams.height = buttonSize;
		this.slotButton3.setLayoutParams(layoutParams);

		// copy all already available gallery pictures to view
		if (firstResume) {
			// Runs after the sizing above because loadSelectedImage scales thumbnails to the
			// button width. pickSlot and currentImagePath are the inputs to loadSelectedImage, so
			// they end at the last filled slot; a slot that throws while loading stays empty.
			for (int i=0; i<settings.galleryFilenames.length; i++) {
				if (settings.galleryFilenames[i]!=null && settings.galleryFilenames.length>0) {
					pickSlot=i+1;
					currentImagePath=settings.galleryFilenames[i];
					try {	
						loadSelectedImage();
					} catch (Exception ex) { };
				}
			}
			firstResume = false;
		}
	}

	// resolve a local file path for the picked image, copying gallery content to a temp file if needed
	private String resolveImagePath(Intent data, int pickSlot) {
		
		String imgPath = null;
		Uri srcUri = data.getData();
		// Extension for temp copies: png only when the provider reports a MIME type ending in png;
		// a null type or any query failure keeps jpg.
		String mime = "jpg";
		try {
			String s = getMimeType(getApplicationContext(), srcUri);
			if (s.endsWith("png"))
				mime = "png"; else mime="jpg";
		} catch (Exception ex) {
		}

		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(srcUri, projection, null, null, null);

		// Both gallery provider authorities are rewritten to one form so the prefix checks below
		// only have to match a single string; the content itself is read from the picked URI.
		Uri corUri = srcUri;
		if (srcUri.toString().startsWith("content://com.android.gallery3d.provider"))
			corUri = Uri.parse(srcUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d")); 
					
		corUri = Uri.parse(corUri.toString().replace("com.android.sec.gallery3d", "com.google.android.gallery3d"));
		
		if (cursor != null){
			cursor.moveToFirst();
		    // Gallery content is copied to a temp file named by slot, e.g. focustemp2.png for slot
		    // 2. Without a DISPLAY_NAME column the path stays null, so onActivityResult stores
		    // null and shows nothing.
		    if (corUri.toString().startsWith("content://com.google.android.gallery3d")) {
		    	int displayname_index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
		    	if (displayname_index==-1)
		    		imgPath = null; // copy data, as filename is not available
		    	else
		    		imgPath = copyToTemp("focustemp"+pickSlot+"."+mime, srcUri);
		    }
		    else
		    		imgPath = getRealPathFromUri(srcUri);
		    cursor.close();
		} else {
			// Without a cursor the content is copied whenever the URI has any text.
			if (corUri!=null && corUri.toString().length()>0)
				imgPath = copyToTemp("focustemp"+pickSlot+"."+mime, srcUri);
		}
				
		return imgPath;
	}

	// copy the content of the uri into a temporary file
	private String copyToTemp(String tempFilename, Uri uri) {
		File tempLocation;
		
		// External storage is preferred when mounted, otherwise the app cache; the name is fixed
		// per slot, so a new pick for a slot overwrites that slot's earlier copy.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			tempLocation = new File(Environment.getExternalStorageDirectory(), ".tmp");
		} else {
			tempLocation = this.getCacheDir();
		}
		if(!tempLocation.exists())
		    tempLocation.mkdirs();

		File tempFile = new File(tempLocation, tempFilename);
		InputStream in = null;
		OutputStream out = null;
		try {
			// Gallery providers are read through the content resolver; any other URI is opened
			// with java.net.URL. Any exception logs and returns null.
			if (uri.toString().startsWith("content://com.google.android.gallery3d") ||
					uri.toString().startsWith("content://com.android.gallery3d") ||
					uri.toString().startsWith("content://com.android.sec.gallery3d"))
				in = getContentResolver().openInputStream(uri);
			else
			   in = new URL(uri.toString()).openStream();
		    out = new FileOutputStream(tempFile);
		    
		    byte[] buf = new byte[8096];
		    int len;
		    while((len = in.read(buf)) != -1){
		        out.write(buf, 0, len);
		    }
		    out.close();

		} catch(Exception e) {
			Log.d("W","Exception: "+e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) { }
		}

		return tempFile.getAbsolutePath();
	}
	
	// show a scaled preview of the current image on the button of the picked slot
	private void loadSelectedImage() {
    	// A missing path or missing file leaves the slot unchanged.
    	if (currentImagePath==null) return;
    	File imgFile = new File(currentImagePath);
    	if (!imgFile.exists()) return;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither=false;                     //Disable Dithering mode
		options.inScaled=false;
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;   //Tell to give Result Bitmap in ARGB 8888 Format

		// This first decode reads only the image size; the thumbnail keeps its aspect at button
		// width, so a 4000 by 3000 image with a 350 button gives scale 0.0875 and a 350 by 262
		// thumbnail.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(currentImagePath, options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		int buttonSize = slotButton1.getLayoutParams().width;
		float scale = (float)buttonSize/imageWidth;
		int newImageHeight = (int)(imageHeight*scale);
		int newImageWidth = buttonSize;

		Bitmap resizedBitmap = scaleBitmapFromFile(new BitmapTools(), currentImagePath, newImageWidth, newImageHeight);
		
		// A pickSlot outside 1 to 3 shows nothing and records no path.
		switch( pickSlot ) {
		case 1: slotButton1.setImageBitmap(resizedBitmap);
				imagePaths[pickSlot-1] = currentImagePath;
				break;
		case 2: slotButton2.setImageBitmap(resizedBitmap);
				imagePaths[pickSlot-1] = currentImagePath;
				break;
		case 3: slotButton3.setImageBitmap(resizedBitmap);
				imagePaths[pickSlot-1] = currentImagePath;
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if ( resultCode != RESULT_OK || requestCode != REQUEST_PICK_IMAGE ) {
	        return;
	    }
	     // pickSlot comes from pickImage or, after recreation, from the saved state. It must be 1
	     // to 3 here because it indexes galleryFilenames, and a null path is stored too, clearing
	     // that entry.
	     currentImagePath = resolveImagePath(data, pickSlot);
	     settings.galleryFilenames[pickSlot-1]=currentImagePath;
	     loadSelectedImage();
	}

	  final void pickImage(int imageSlot) {
		  pickSlot=imageSlot;
		  Intent intent = new Intent();
	      intent.setType("image/*");
	      intent.setAction(Intent.ACTION_GET_CONTENT);
	      startActivityForResult(intent, REQUEST_PICK_IMAGE);
	  }
	  
	 /**
	  * Falls back to the URI's own path when there is no cursor, no row or the DATA value is null.
	  * getColumnIndexOrThrow throws if the column is absent.
	  */
	 public String getRealPathFromUri(Uri contentUri) {
	        String result;
	        String[] proj={MediaStore.Images.Media.DATA};
	        // managedQuery leaves the cursor to the activity to manage, so it is not closed here.
	        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	        if(cursor!=null){
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            result = cursor.moveToFirst() ? cursor.getString(column_index) : null;
	        }else{
	            result = null;
	        }
	        if (result!=null) return result;
	        return contentUri.getPath();
	  } 
	
	public static String getMimeType(Context ctx, Uri uri) {
	    // Stays null when the provider gives no cursor or no row; callers must handle null.
	    String mimeType = null;
	    Cursor cur = ctx.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE },
	            null, null, null);
	    if (cur != null && cur.moveToNext()) {
	        mimeType = cur.getString(0);
	    }
	    if (cur != null) cur.close();
	    return mimeType;
	}
	
	// --------------------------------------------------------------------------------
  	// JNI Bitmap functions
	//

	public native Bitmap scaleBitmapFromFile(BitmapTools btl, String filename, int width, int height);

	// load the C library
    static 
    {
        // Loaded when the class initializes, so scaleBitmapFromFile can be linked before any slot
        // loads.
        System.loadLibrary( "dofcamera-jni");
    }
}
