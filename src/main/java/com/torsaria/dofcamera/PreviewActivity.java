/*
 * Shows a half-screen preview of the images in settings.selectedImages fused into one picture,
 * with controls for color, tone mapping and alignment. onCreate binds the views, seeds them from
 * the shared settings and attaches one listener object per control. Each onResume builds a fresh
 * FocusProcessingThread, sizes the preview to the screen, pushes the color, tone and fusion
 * settings and starts one render. onPause halts and destroys that processor and saves the
 * settings. The apply methods copy settings into the processor and can restart rendering; they do
 * nothing while processor is null, as between onPause and the next onResume.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreviewActivity extends Activity {
	
	AppSettings settings = null;
	/**
	 * Created in onResume and set to null in onPause, so it exists only while the screen is in the
	 * foreground.
	 */
	FocusProcessingThread processor = null;
	private ProcessingCallback listener = null;
	
	Handler handler = new Handler();
	ProgressDialog progressDialog = null;
	/**
	 * Dimensions of the first selected file, read in onResume.
	 */
	Size originalSize = new Size();
	/**
	 * Size shown in the width and height fields; it starts at originalSize on each resume.
	 */
	Size imageSize = new Size();
	/**
	 * Render size of the preview: half the portrait screen height, with a width that keeps the
	 * source's aspect ratio.
	 */
	private Size previewSize = new Size();
	private ImageView imagePreview = null;
	
	ProgressBar progressBar = null;
	Button renderButton = null;
	TextView saturationLabel = null;
	private SeekBar saturationSeek = null;
	TextView brightnessLabel = null;
	private SeekBar brightnessSeek = null;
	
	private CheckBox enhanceContrastCheck = null;
	TextView contrastStrengthLabel = null;
	SeekBar contrastStrengthSeek = null;
	TextView contrastBlurLabel = null;
	SeekBar contrastBlurSeek = null;
	private CheckBox enhanceEdgesCheck = null;
	TextView edgeStrengthLabel = null;
	SeekBar edgeStrengthSeek = null;
	TextView edgeBlurLabel = null;
	SeekBar edgeBlurSeek = null;
	
	EditText widthEdit = null;
	EditText heightEdit = null;
	
	private CheckBox alignPicturesCheck = null;	
	TextView nrIterationsLabel = null;
	SeekBar nrIterationsSeek = null;
	private CheckBox stretchContrastCheck = null;
	private CheckBox fastWeightingCheck = null;	

	TextView fuseSaturationLabel = null;
	SeekBar fuseSaturationSeek = null;
	TextView fuseExposednessLabel = null;
	SeekBar fuseExposednessSeek = null;
	TextView fuseContrastLabel = null;
	SeekBar fuseContrastSeek = null;
	
	/**
	 * True only while onResume itself writes the width and height fields.
	 */
	boolean updatingSize = false;
	
	/**
	 * Walks the view tree depth first, detaching each background drawable's callback, which points
	 * back at its view, and then removing each group's children.
	 */
	private void releaseViews(View view) {
		if(view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                 releaseViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

	/**
	 * Sends the six tone-mapping settings to the processor; when start is true, it also shows the
	 * progress bar and begins a render.
	 */
	final void applyToneMapping(boolean start) {
		if (processor == null) return;
		processor.setTonemapParams(
				settings.toneMappingContrast, settings.toneMappingPower,
				settings.toneMappingBlur, settings.toneMappingEdge,
				settings.toneMappingEdgePower, settings.toneMappingEdgeBlur);
		if (start) {
			progressBar.setVisibility(View.VISIBLE);
			processor.startProcessing();
		}
	}

	/**
	 * Fusion weights, flow offset, noise sigma and translationOnly are fixed here; only the alignment,
	 * stretch and method values come from settings. The stretch flag is passed inverted.
	 */
	final void applyFusion(boolean start) {
		if (processor == null) return;
		final float[] weights = { 0, 0, 100 };
		final float flowOffset = 0.5f;
		final float noiseSigma = 0.2f;
		boolean translationOnly = false;
		processor.setFocusParams(weights, flowOffset, noiseSigma,
				settings.numberAlignIterations, settings.alignImages,
				translationOnly, !settings.stretchContrast,
				settings.fusionMethod);
		if (start) {
			progressBar.setVisibility(View.VISIBLE);
			processor.startProcessing();
		}
	}

	/**
	 * Sends saturation and lightness with a fixed first value of 0; start works as in the other
	 * apply methods.
	 */
	final void applyColorAdjust(boolean start) {
		if (processor == null) return;
		processor.setColorAdjust(0.0f,settings.saturation,settings.lightness);
		if (start) {
			progressBar.setVisibility(View.VISIBLE);
			processor.startProcessing();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		// Returns the object that already exists; this activity is used only if none has been
		// created yet.
		settings = AppSettings.getInstance(this);
		imagePreview = ((ImageView)findViewById(R.id.prev_imagePreview));

		progressBar = ((ProgressBar)findViewById(R.id.prev_progressbar));
		
		renderButton = ((Button)findViewById(R.id.prev_btnRenderImage));
		saturationLabel = ((TextView)findViewById(R.id.prev_lblSaturation));
		saturationSeek = ((SeekBar)findViewById(R.id.prev_Saturation));
		brightnessLabel = ((TextView)findViewById(R.id.prev_lblBrightness));
		brightnessSeek = ((SeekBar)findViewById(R.id.prev_brightness));

		enhanceContrastCheck = ((CheckBox)findViewById(R.id.prev_cbxEnhanceContrast));
		contrastStrengthLabel = ((TextView)findViewById(R.id.prev_lblContrastStrength));
		contrastStrengthSeek = ((SeekBar)findViewById(R.id.prev_contrastStrength));
		contrastBlurLabel = ((TextView)findViewById(R.id.prev_lblContrastBlur));
		contrastBlurSeek = ((SeekBar)findViewById(R.id.prev_contrastBlur));
		enhanceEdgesCheck = ((CheckBox)findViewById(R.id.prev_cbxEnhanceEdges));
		edgeStrengthLabel = ((TextView)findViewById(R.id.prev_lblEdgeStrength));
		edgeStrengthSeek = ((SeekBar)findViewById(R.id.prev_edgeStrength));
		edgeBlurLabel = ((TextView)findViewById(R.id.prev_lblEdgeBlur));
		edgeBlurSeek = ((SeekBar)findViewById(R.id.prev_edgeBlur));
		
		widthEdit = ((EditText)findViewById(R.id.prev_edtImageWidth));
		heightEdit = ((EditText)findViewById(R.id.prev_edtImageHeight));

		alignPicturesCheck = ((CheckBox)findViewById(R.id.prev_cbxAlignPictures));
		nrIterationsLabel = ((TextView)findViewById(R.id.prev_lblNrIterations));
		nrIterationsSeek = ((SeekBar)findViewById(R.id.prev_nrIterations));
		// The iteration controls are always hidden here, though they are still bound, seeded and
		// given a listener below.
		nrIterationsLabel.setVisibility(View.GONE);
		nrIterationsSeek.setVisibility(View.GONE);
		stretchContrastCheck = ((CheckBox)findViewById(R.id.prev_cbxStretchContrast));
		fastWeightingCheck = ((CheckBox)findViewById(R.id.prev_cbx_fastWeighting));

		fuseSaturationLabel = ((TextView)findViewById(R.id.prev_lblFuseSaturation));
		fuseSaturationSeek = ((SeekBar)findViewById(R.id.prev_fuseSaturation));
		fuseExposednessLabel = ((TextView)findViewById(R.id.prev_lblFuseExposedness));
		fuseExposednessSeek = ((SeekBar)findViewById(R.id.prev_fuseExposedness));
		fuseContrastLabel = ((TextView)findViewById(R.id.prev_lblFuseContrast));
		fuseContrastSeek = ((SeekBar)findViewById(R.id.prev_fuseContrast));

		saturationSeek.setProgress(settings.saturation);				
		saturationLabel.setText(String.valueOf(settings.saturation));
		// The brightness bar is offset by 100, so lightness 0 sits at progress 100 and lightness
		// -100 at progress 0.
		brightnessSeek.setProgress(settings.lightness + 100);
		brightnessLabel.setText(String.valueOf(settings.lightness));

		enhanceContrastCheck.setChecked(settings.toneMappingContrast);
		// The strength and blur bars are usable only when the matching enhance box is checked; the
		// edge group below follows the same rule.
		contrastStrengthSeek.setEnabled(settings.toneMappingContrast);
		contrastBlurSeek.setEnabled(settings.toneMappingContrast);
		contrastStrengthSeek.setProgress(settings.toneMappingPower);
		contrastStrengthLabel.setText(String.valueOf(settings.toneMappingPower));
		contrastBlurSeek.setProgress(settings.toneMappingBlur);
		contrastBlurLabel.setText(String.valueOf(settings.toneMappingBlur));
		enhanceEdgesCheck.setChecked(settings.toneMappingEdge);
		edgeStrengthSeek.setEnabled(settings.toneMappingEdge);
		edgeBlurSeek.setEnabled(settings.toneMappingEdge);
		edgeStrengthSeek.setProgress(settings.toneMappingEdgePower);
		edgeStrengthLabel.setText(String.valueOf(settings.toneMappingEdgePower));		
		edgeBlurSeek.setProgress(settings.toneMappingEdgeBlur);
		edgeBlurLabel.setText(String.valueOf(settings.toneMappingEdgeBlur));

		alignPicturesCheck.setChecked(settings.alignImages);
		nrIterationsSeek.setEnabled(settings.alignImages);
		// The bar is zero-based: one iteration is progress 0, while the label shows 1.
		nrIterationsSeek.setProgress(settings.numberAlignIterations - 1);
		nrIterationsLabel.setText(String.valueOf(settings.numberAlignIterations));
		
		stretchContrastCheck.setChecked(settings.stretchContrast);
		// Any nonzero fusion method counts as fast weighting, and the three fuse weight bars are
		// enabled only when it is off.
		fastWeightingCheck.setChecked(settings.fusionMethod != 0);
		fuseSaturationSeek.setProgress(settings.fuseSaturation);
		fuseExposednessSeek.setProgress(settings.fuseExposedness);
		fuseContrastSeek.setProgress(settings.fuseContrast);
		fuseSaturationSeek.setEnabled(!fastWeightingCheck.isChecked());
		fuseExposednessSeek.setEnabled(!fastWeightingCheck.isChecked());
		fuseContrastSeek.setEnabled(!fastWeightingCheck.isChecked());
		
		renderButton.setOnClickListener(new PreviewRenderClickListener(this));
		saturationSeek.setOnSeekBarChangeListener(new PreviewSaturationSeekListener(this));
		brightnessSeek.setOnSeekBarChangeListener(new PreviewBrightnessSeekListener(this));
		
		enhanceContrastCheck.setOnCheckedChangeListener(new PreviewContrastCheckListener(this));
		enhanceEdgesCheck.setOnCheckedChangeListener(new PreviewEdgeCheckListener(this));		
		contrastStrengthSeek.setOnSeekBarChangeListener(new PreviewContrastStrengthSeekListener(this));
		contrastBlurSeek.setOnSeekBarChangeListener(new PreviewContrastBlurSeekListener(this));
		edgeStrengthSeek.setOnSeekBarChangeListener(new PreviewEdgeStrengthSeekListener(this));
		edgeBlurSeek.setOnSeekBarChangeListener(new PreviewEdgeBlurSeekListener(this));
		
		widthEdit.addTextChangedListener(new PreviewWidthWatcher(this));
		heightEdit.addTextChangedListener(new PreviewHeightWatcher(this));
		
		alignPicturesCheck.setOnCheckedChangeListener(new PreviewAlignCheckListener(this));
		nrIterationsSeek.setOnSeekBarChangeListener(new PreviewIterationsSeekListener(this));
		stretchContrastCheck.setOnCheckedChangeListener(new PreviewStretchCheckListener(this));
		fastWeightingCheck.setOnCheckedChangeListener(new PreviewFastWeightingCheckListener(this));
		fuseSaturationSeek.setOnSeekBarChangeListener(new PreviewFuseSaturationSeekListener(this));
		fuseExposednessSeek.setOnSeekBarChangeListener(new PreviewFuseExposednessSeekListener(this));
		fuseContrastSeek.setOnSeekBarChangeListener(new PreviewFuseContrastSeekListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the drawable callbacks and children of the whole layout, then asks the runtime
		// for a garbage collection.
		releaseViews(findViewById(R.id.RootPreviewView));
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removes the preview bitmap from the view while the screen is paused.
		imagePreview.setImageBitmap(null);
		if (processor != null) {
			processor.halt();
			processor.destroy();
			// With processor null, the apply methods return at once until onResume creates a new
			// one.
			processor = null;
		}
		// Writes the settings each time the screen leaves the foreground.
		settings.save(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A new callback and processor are made on every resume, because onPause destroyed the
		// previous ones.
		listener = new ProcessingCallback(this);
		processor = new FocusProcessingThread(imagePreview,listener);

		Display display = getWindowManager().getDefaultDisplay();
        // The preview image view takes half the display height.
        imagePreview.getLayoutParams().height = display.getHeight() / 2;
		
		// load image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the file's dimensions are read, with no pixels decoded; get(0) throws if
		// selectedImages is empty.
		options.inJustDecodeBounds = true;
		options.inDither = false;
	    options.inScaled = false;
		BitmapFactory.decodeFile(settings.selectedImages.get(0), options);
		originalSize.width = options.outWidth;
		originalSize.height = options.outHeight;
		final Size sourceSize = new Size(originalSize.width,originalSize.height);
		// Orders the display dimensions so that width is the shorter side, as in portrait,
		// whatever the current rotation.
		Size viewSize = display.getWidth() > display.getHeight() ? 
				new Size(display.getHeight(),display.getWidth()) :
				new Size(display.getWidth(),display.getHeight());
		if (viewSize.width > viewSize.height)
			viewSize = new Size(viewSize.height,viewSize.width);
		// Example: a 1080x1920 display gives a preview height of 960; a 4000x3000 source then
		// scales by 960/3000 = 0.32, giving a 1280x960 preview.
		viewSize.height /= 2;
		final float scaling = (float)viewSize.height / sourceSize.height;
		previewSize.height = viewSize.height;
		previewSize.width = (int)(sourceSize.width * scaling);
		
		// start rendering image
		processor.setSources(settings.selectedImages, true, previewSize,"");
		// All three parameter sets are pushed with start false, so only the single startProcessing
		// below runs a render.
		applyColorAdjust(false);
		applyToneMapping(false);
		applyFusion(false);
		progressBar.setVisibility(View.VISIBLE);
		processor.startProcessing();

		imageSize = new Size(originalSize);
		// The flag is raised around these two writes only.
		updatingSize = true;
		widthEdit.setText(String.valueOf(imageSize.width));
		heightEdit.setText(String.valueOf(imageSize.height));
		updatingSize = false;
		
		// After each resume the fuse weight controls and the fast weighting box are hidden, even
		// though onCreate set their state.
		fuseSaturationLabel.setVisibility(View.GONE);
		fuseSaturationSeek.setVisibility(View.GONE);
		fuseExposednessLabel.setVisibility(View.GONE);
		fuseExposednessSeek.setVisibility(View.GONE);
		fuseContrastLabel.setVisibility(View.GONE);
		fuseContrastSeek.setVisibility(View.GONE);
		fastWeightingCheck.setVisibility(View.GONE);
	}
}
