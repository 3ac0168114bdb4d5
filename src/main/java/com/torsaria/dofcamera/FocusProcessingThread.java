/*
 * Runs image fusion on a background thread, either as a repeated preview pipeline over in-memory
 * bitmaps or as a one-shot native pipeline that reads files and saves the result. Callers set
 * sources and parameters through the locked setters, then call startProcessing. Each pass of run
 * copies the settings under the lock, then fuses, tonemaps and color-adjusts. The fused and
 * tonemapped bitmaps are cached behind dirty flags, so a later pass redoes only the stages whose
 * inputs changed. Preview results go to the UI thread through the handler, path mode reports
 * progress, errors and the saved file through the listener, and between passes the thread waits on
 * the condition until woken or finished.
 */
package com.torsaria.dofcamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

// --------------------------------------------------------------------------------
// FocusProcessingThread
//
// threaded/background processing of image focusing
//

public class FocusProcessingThread extends Thread {
	/**
	 * Passed as the first argument to every native call, so one instance serves the whole thread.
	 */
	private BitmapTools btl = new BitmapTools();
	
	// threading stuff
	private String outputPath = null;
	/**
	 * Guards the settings, source lists, cached bitmaps and dirty flags; runCondition is where run
	 * waits between passes.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private Condition runCondition = lock.newCondition();
	/**
	 * Set when new work arrives or a stop is requested; stages not yet begun in the current pass
	 * are skipped, and the wait at the end of the loop is skipped so the next pass starts at once.
	 * run clears it after each pass.
	 */
	boolean interrupted = false;
	private boolean finished = false;
	/**
	 * Handler() binds to the looper of the thread that builds this object, so the object must be
	 * constructed on the UI thread for the bitmap posts in run to reach the view.
	 */
	private Handler handler = new Handler();  // interface update handler
	
	// cached processing results and their dirty flags
	private Bitmap fusedBitmap = null;
	private Bitmap tonemappedBitmap = null;
	/**
	 * The flags cascade in run: a dirty fuse stage marks tonemapping dirty, which marks color
	 * adjustment dirty. They are cleared only after a pass that was not interrupted.
	 */
	private boolean fuseDirty=true;
	private boolean tonemapDirty=true;
	private boolean saturateDirty=true;
	ImageView imageView = null;
	ProcessingCallback listener = null;
	/**
	 * Bitmap mode keeps decoded, scaled sources here; path mode keeps file paths in sourcePaths
	 * instead, and usesBitmaps selects which list run reads.
	 */
	private List<Bitmap> loadedBitmaps = new ArrayList<Bitmap>();
	private List<String> sourcePaths = new ArrayList<String>();
	private Size targetSize = null;
	private boolean usesBitmaps = true;
	
	// processing parameters, filled by the 'set' functions and passed to the JNI functions
	private float[] fuseWeights = new float[3];
	private float  flowOffset;
	private float  noiseSigma;
	private int    alignIterations;
	private boolean align;
	private boolean translationOnly;
	private boolean noStretch;
	private int fusionMethod;
	private int contrastPower;
	private int contrastBlur;
	private int edgePower;
	private int edgeBlur;
	private boolean edgeEnabled;
	private boolean contrastEnabled;
	private float colorGain;
	private float saturation;
	private float lightness;
	
	// --------------------------------------------------------------------------------
	// Constructor
	//

	public FocusProcessingThread(ImageView imageView, ProcessingCallback listener) {
		this.imageView = imageView;
		this.listener = listener;
	}

	// stop processing and end the thread loop
	public void cancel() {
		// trigger JNI call to stop C threading
		stopProcessing(true);
		// Native work is stopped before the lock is taken, because run holds the lock for a whole
		// preview pass; stopping first lets a running native stage return so the lock can be
		// acquired. finished then ends the loop and the signal wakes a waiting run.
		lock.lock();
		// update thread control values
		finished = true;
		interrupted = true;
		// send signal
		runCondition.signal();
		lock.unlock();
	}
	
	/**
	 * Marks only the color stage dirty, so the next pass reuses the cached fused and tonemapped
	 * bitmaps. None of the setters start a pass; startProcessing must follow.
	 */
	public void setColorAdjust(float newColorGain, float newSaturation, float newLightness) {
		lock.lock();
		this.colorGain = newColorGain;
		this.saturation = newSaturation;
		this.lightness = newLightness;
		this.finished = false;
		saturateDirty = true;
		lock.unlock();
	}
	
	/**
	 * Replaces the sources: earlier decoded bitmaps and both cached results are recycled. Bitmap
	 * mode then decodes each file in native code, scaled to size; path mode only stores the paths.
	 * Must run before the first startProcessing, since run copies targetSize on every pass.
	 */
	public void setSources(List<String> sources, boolean useBitmaps, Size size, String outputFilepath) {
		lock.lock();
		this.outputPath = outputFilepath;
		for (int i=0; i<loadedBitmaps.size(); i++)
			loadedBitmaps.get(i).recycle();
		loadedBitmaps.clear();
		sourcePaths.clear();

		System.gc();
		
		if (useBitmaps)
			for (int i=0; i<sources.size(); i++) {
				Bitmap bmp = scaleBitmapFromFile(btl, sources.get(i), size.width, size.height);
				// a file that can't be read is left out, as the full-size pass leaves it out
				if (bmp != null) loadedBitmaps.add(bmp);
			}
		else
			sourcePaths.addAll(sources);

		this.targetSize = size;
		this.usesBitmaps=useBitmaps;
		
		if (tonemappedBitmap!=null)
			tonemappedBitmap.recycle();
		if (fusedBitmap!=null)
			fusedBitmap.recycle();
		
		fuseDirty=true;
		tonemapDirty=true;
		saturateDirty=true;
		
		lock.unlock();
	}
	
	/**
	 * Marks tonemapping dirty; run then also marks the color stage dirty, while the cached fused
	 * bitmap is reused.
	 */
	public void setTonemapParams(boolean newContrastEnabled, int newContrastPower, int newContrastBlur, boolean newEdgeEnabled, int newEdgePower, int newEdgeBlur) {
		lock.lock();
		this.contrastEnabled = newContrastEnabled;
		this.contrastPower = newContrastPower;
		this.contrastBlur = newContrastBlur;
		this.edgeEnabled = newEdgeEnabled;
		this.edgePower = newEdgePower;
		this.edgeBlur = newEdgeBlur;
		tonemapDirty=true;
		finished=false;
		lock.unlock();
	}

	public void setFocusParams(float[] newFuseWeights, float newFlowOffset, float newNoiseSigma, int newAlignIterations, boolean newAlign, boolean newTranslationOnly,
			boolean newNoStretch, int newFusionMethod) {
		lock.lock();
		// Cloned so later changes to the caller's array don't reach a running pass; the array
		// needs at least three values, since run reads indexes 0 to 2 and an exception there ends
		// the thread.
		this.fuseWeights = newFuseWeights.clone();
		this.flowOffset = newFlowOffset;
		this.noiseSigma = newNoiseSigma;
		this.alignIterations = newAlignIterations;
		this.align = newAlign;
		this.translationOnly = newTranslationOnly;
		this.noStretch = newNoStretch;
		this.fusionMethod = newFusionMethod;
		fuseDirty=true;
		tonemapDirty=true;
		saturateDirty=true;
		finished=false;
		lock.unlock();
	}

	// start the thread, or wake it up for another processing pass
	public void startProcessing() {
		// start() can run only once per Thread, so later calls wake the existing loop instead;
		// setting interrupted makes a pass already in progress skip its remaining stages and loop
		// again without waiting.
		finished=false;
		if (!isAlive())
			start();
		else {
			interrupted=true;
			lock.lock();
			runCondition.signal();
			lock.unlock();
		}
	}

	// hand a full-size pass over to the thread: in path mode it ends by saving to outputFilepath
	public void process(List<String> sources, boolean useBitmaps, Size size, String outputFilepath) {
		// In bitmap mode the decoded sources feed the preview instead, and nothing is saved.
		setSources(sources, useBitmaps, size, outputFilepath);
		startProcessing();
	}

	/**
	 * Lets go of what only the preview needed. The pass under way keeps its sources and listener.
	 */
	public void release() {
		imageView = null;
	}

	/**
	 * Unlike cancel, leaves native work running: the loop ends once the current stage returns, or
	 * at once if run was waiting.
	 */
	public void halt() {
		interrupted=true;
		finished = true;
		lock.lock();
		runCondition.signal();
		lock.unlock();
	}

	/**
	 * Stops native work and recycles every source and cached bitmap; with the listener cleared,
	 * later progress, error and save callbacks are dropped.
	 */
	public void destroy() {
		stopProcessing(true);
		for (int i=0; i<loadedBitmaps.size(); i++)
			loadedBitmaps.get(i).recycle();
		imageView = null;
		listener = null;
		loadedBitmaps.clear();
		sourcePaths.clear();
		if (tonemappedBitmap!=null)
			tonemappedBitmap.recycle();
		if (fusedBitmap!=null)
			fusedBitmap.recycle();
		System.gc();
	}
	
	/**
	 * Progress, warnings and errors reach the listener only in path mode; during preview passes
	 * they are dropped.
	 */
	public void processingProgress(int progress, int progressMax, int stage) {
		if (listener!=null && !usesBitmaps) listener.processingProgress(progress, progressMax, stage);
	}
	
	public void processingWarning(final int code) {
		if (listener!=null && !usesBitmaps) listener.processingWarning(code);
	}
	
	public void processingError(final int code) {
		if (listener!=null && !usesBitmaps) listener.processingError(code);
	}

	public void newBitmapReady(Bitmap bmp) {
	}

	public void messageMe(String message) {
	}

	@Override
	public void run() {
		// --------------------------------------------------------------------------------
		// main control loop
		//
		try {
			while (!finished) {
				// Every setting is copied under the lock, so a pass runs with one consistent set
				// even if a setter changes values mid-pass.
				lock.lock();
				// create local copies of all settings values
				float tWeight0 = fuseWeights[0];
				float tWeight1 = fuseWeights[1];
				float tWeight2 = fuseWeights[2];
				float  tFlowOffset = flowOffset;
				float  tNoiseSigma = noiseSigma;
				int    tAlignIterations = alignIterations;
				boolean  tAlign = align;
				boolean  tTranslationOnly = translationOnly;
				boolean  tNoStretch = noStretch;
				int    tFusionMethod = fusionMethod;
				// Copied, so setSources can replace targetSize during the pass without affecting
				// it.
				Size   tSize = new Size(targetSize);

				boolean  tContrastEnabled = contrastEnabled;
				int    tContrastPower = contrastPower;
				int    tContrastBlur = contrastBlur;
				boolean  tEdgeEnabled = edgeEnabled;
				int    tEdgePower = edgePower; 
				int    tEdgeBlur = edgeBlur;

				float  tColorGain = colorGain;
				float  tSaturation = saturation;
				float  tLightness = lightness;
				
				// Color adjustment runs only when saturation differs from 100 or lightness from 0.
				// Gain alone does not trigger it: saturation 100, lightness 0 and any gain skip the
				// stage.
				boolean isTonemap = (tContrastEnabled || tEdgeEnabled);
				boolean isColorAdjust = (tSaturation!=100.0f || tLightness!=0.0f);

				// inform system that current stored bitmaps need to be recalculated
				if (fuseDirty) {
					fusedBitmap=null;
					tonemapDirty=true;
				}
				if (tonemapDirty) {
					tonemappedBitmap=null;
					saturateDirty=true;
				}

				// Path mode caches nothing between passes: any preview bitmaps are recycled so
				// their memory is free for the full-size pipeline.
				if (!usesBitmaps) {
					if (tonemappedBitmap!=null)
						tonemappedBitmap.recycle();
					if (fusedBitmap!=null)
						fusedBitmap.recycle();
					fusedBitmap=null;
					tonemappedBitmap=null;
				}				
				lock.unlock();

				if (usesBitmaps) {
					// The stages read the sources and cached bitmaps under the lock, so setSources
					// can't recycle them during a pass.
					lock.lock();
					// bitmap fusing
					if (!interrupted
							&& (fuseDirty || fusedBitmap==null)) {
						// Native fusion takes at most the first three sources as separate
						// arguments, passing null for absent ones, while bmpCount gives the real
						// number; two sources pass bmp3 as null and a count of 2.
						Bitmap loadedBitmap1 = null;
						Bitmap loadedBitmap2 = null;
						Bitmap loadedBitmap3 = null;
						if (loadedBitmaps.size()>0) loadedBitmap1 = loadedBitmaps.get(0);
						if (loadedBitmaps.size()>1) loadedBitmap2 = loadedBitmaps.get(1);
						if (loadedBitmaps.size()>2) loadedBitmap3 = loadedBitmaps.get(2);
						if (fusedBitmap!=null)
							fusedBitmap.recycle();
						fusedBitmap = fuseImages(btl, loadedBitmap1, loadedBitmap2, loadedBitmap3,
								loadedBitmaps.size(), tSize.width, tSize.height,
								tWeight0, tWeight1, tWeight2, tFlowOffset, tNoiseSigma,
								tAlignIterations, tAlign, tTranslationOnly, tNoStretch, tFusionMethod);
					}

					// bitmap tonemapping
					if (!interrupted
							&& isTonemap
							&& fusedBitmap!=null
							&& (tonemapDirty || tonemappedBitmap==null)) {
						if (tonemappedBitmap!=null) tonemappedBitmap.recycle();
						tonemappedBitmap = tonemapImage(btl, fusedBitmap, tContrastEnabled, tContrastPower, tContrastBlur, tEdgeEnabled, tEdgePower, tEdgeBlur);
					}

					// bitmap color correction
					Bitmap resultBitmap = null;
					// The color result is not cached: each pass recomputes it from the tonemapped
					// bitmap when tonemapping is on, otherwise from the fused one. Changing only
					// lightness leaves both caches valid, so only saturateImage runs.
					if (!interrupted
							&& (isColorAdjust)
							&& (isTonemap && tonemappedBitmap!=null || !isTonemap && fusedBitmap!=null)) {
						resultBitmap = saturateImage(btl, (isTonemap?tonemappedBitmap:fusedBitmap), tColorGain, tSaturation, tLightness);
					}
					// Falls back to the most processed cached bitmap when color adjustment was
					// skipped or returned null; this is null if fusion produced nothing.
					if (resultBitmap==null) {
						resultBitmap = (tonemappedBitmap==null)? fusedBitmap : tonemappedBitmap;
					}

					// bitmap -> ui thread
					handler.post(new FocusBitmapUpdater(FocusProcessingThread.this, resultBitmap));
					System.gc();

					// An interrupted pass keeps the dirty flags set, so the stages it skipped run
					// on the next pass.
					if (!interrupted) {
						fuseDirty=false;
						tonemapDirty=false;
						saturateDirty=false;
					}
					lock.unlock();
				} else {

					// As in bitmap mode, at most the first three paths are passed, together with
					// the full count.
					String sourcePath1 = null;
					String sourcePath2 = null;
					String sourcePath3 = null;
					if (sourcePaths.size()>0) sourcePath1 = sourcePaths.get(0);
					if (sourcePaths.size()>1) sourcePath2 = sourcePaths.get(1);
					if (sourcePaths.size()>2) sourcePath3 = sourcePaths.get(2);

					// full pipeline: fusing + tonemapping + color correction, then save
					boolean saved = runFusionPipelineAndSave(btl,
							outputPath, 
							sourcePath1, sourcePath2, sourcePath3,
							sourcePaths.size(), 
							tSize.width, tSize.height,
							tWeight0, tWeight1, tWeight2, tFlowOffset, tNoiseSigma,
							tAlignIterations, tAlign, tTranslationOnly, tNoStretch, tFusionMethod,
							tContrastEnabled, tContrastPower, tContrastBlur, tEdgeEnabled, tEdgePower, tEdgeBlur,
							tColorGain, tSaturation, tLightness);

					// signal callback that saving is complete; after a failure the error stays shown
					if (saved && listener!=null) listener.imageSaved(outputPath);
				}
				// finished ends the thread here. Otherwise it waits for the next signal, unless
				// interrupted was set during the pass, in which case it loops at once with the new
				// settings.
				if (finished) break;
				lock.lock();
				if (!interrupted) runCondition.await();
				interrupted = false;
				lock.unlock();
			}
		}
		catch (Exception e) {
			// Any exception ends the loop and the thread, which lets go of the lock.
			e.printStackTrace();
			if (lock.isHeldByCurrentThread()) lock.unlock();
		}
	}

	// --------------------------------------------------------------------------------
	// image processing JNI functions
	//
	public native Bitmap fuseImages(BitmapTools btl, 
			Bitmap bmp1,Bitmap bmp2,Bitmap bmp3, int bmpCount,
			int fuseWidth, int fuseHeight,
			float weight1, float weight2, float weight3,
	        float flowOffset, float noiseSigma,
			int alignIterations, boolean align, boolean translationOnly, boolean noStretch, int fusionMethod);

	public native Bitmap tonemapImage(BitmapTools btl, 
			Bitmap bmp,
			boolean contrastEnabled,
			int contrastPower, int contrastBlur, boolean edgeEnabled, int edgePower, int edgeBlur);

	/**
	 * run treats a true result as the file having been saved and only then calls imageSaved.
	 */
	public native boolean runFusionPipelineAndSave(BitmapTools btl, 
			String outputFilename, 
			String filename1, String filename2, String filename3, int filenameCount, 
			int width, int height, 
			float weight1, float weight2, float weight3,
			float flowOffset, float noiseSigma, 
			int alignIterations, boolean align, boolean translationOnly, boolean noStretch, int fusionMethod,
			boolean contrastEnabled, 
			int contrastPower, int contrastBlur, boolean edgeEnabled, int edgePower, int edgeBlur,
			float colorGain, float saturation, float lightness);

	public native Bitmap saturateImage(BitmapTools btl, Bitmap bmp, float colorGain, float saturation, float lightness);

	/**
	 * Both cancel and destroy pass true.
	 */
	public native void stopProcessing (boolean canRestart);

	public native Bitmap scaleBitmap(BitmapTools btl, Bitmap bmp, int width, int height);

	public native Bitmap scaleBitmapFromFile(BitmapTools btl, String filename, int width, int height);

	public native void jpegLibTest(String filename);

	// load the C library
    static 
    {
        // Loaded when the class initializes, before any native method here can be called.
        System.loadLibrary( "dofcamera-jni");
    }
}
