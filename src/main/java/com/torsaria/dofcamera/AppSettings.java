/*
 * Holds the app's user settings as public fields in one shared object. getInstance creates it on
 * first use with a non-null activity, the constructor fills each persisted field from the
 * "FocusCamera" SharedPreferences file through load, and save writes them back. Screens read and
 * change the fields directly and call save when the changes should be kept. The fuse weights,
 * resolutionOptions, flashUnsupported, uploadUrl, selectedImages, multiSelect and
 * defaultShareTarget are neither saved nor loaded, so they last only as long as the shared object.
 * newImagePath builds unique file names for new pictures under the public DCIM folder.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppSettings {
	/**
	 * Used both as the preferences file name and as the folder under DCIM where newImagePath puts
	 * pictures.
	 */
	public static final String prefsName = "FocusCamera";
	/**
	 * Stays null until getInstance is called with a non-null activity.
	 */
	private static AppSettings instance = null;

	public String email;
	public String serial;
	public boolean firstStart = true;
	public boolean quickCamera = false;
	
	/**
	 * Index into resolutionOptions; SettingsActivity sets it by matching the chosen list entry.
	 */
	public int imageSizeIndex;
	public int jpegQuality;
	public boolean enableShutterSound;
	public boolean savePictures;

	public int bracketingDelay;
	public boolean flashStep1, flashStep2, flashStep3;
	public boolean enabledStep1, enabledStep2, enabledStep3;
	/**
	 * Three entries, stored under the keys galleryFilenames0 to galleryFilenames2.
	 */
	public String[] galleryFilenames = new String[3];
	
	public boolean alignImages;
	public int numberAlignIterations;
	public int fusionMethod;
	public boolean stretchContrast;
	public int saturation;
	public int lightness;

	public boolean toneMappingContrast;
	public int toneMappingPower;
	public int toneMappingBlur;
	public boolean toneMappingEdge;
	public int toneMappingEdgePower;
	public int toneMappingEdgeBlur;
	
	/**
	 * Kept in memory only; save and load never touch these three weights.
	 */
	public int fuseSaturation = 0;
	public int fuseContrast = 0;
	public int fuseExposedness = 100;
	/**
	 * SettingsActivity uses these strings as both the entries and the values of its resolution
	 * list.
	 */
	public String[] resolutionOptions = null;
	
	public boolean flashUnsupported = false;
	public String uploadUrl = null;
	
	/**
	 * PreviewActivity reads the first path for the picture size, so this list must hold at least
	 * one path before that screen resumes.
	 */
	public List<String> selectedImages = new ArrayList<String>();
	public boolean multiSelect = false;

	/**
	 * Not persisted, so it returns to "facebook" whenever a new object is created.
	 */
	public String defaultShareTarget = "facebook";
	
	public String facebookToken;
	public String twitPicToken;
	public String twitPicSecret;
	public String picasaToken;
	public String flickrToken;
	public String flickrSecret;
	public String facebookLastAlbumId;
	public String flickrLastAlbumId;
	public String picasaLastAlbumId;
	
	/**
	 * Loads every persisted field at once, so a new object starts from the stored values.
	 */
	public AppSettings(Activity hostActivity) {
		load(hostActivity);
	}
	
	/**
	 * Every later call returns the same object, whatever activity is passed; a first call with
	 * null creates nothing and returns null.
	 */
	public static AppSettings getInstance(Activity hostActivity) {
		if (instance == null && hostActivity != null)
			instance = new AppSettings(hostActivity);
		return instance;
	}
	
	/**
	 * Returns a path of the form DCIM/FocusCamera/timestamp_n.extension and creates the folder if
	 * needed. The counter n starts at 0 and rises by one for each name that already exists, so a
	 * second picture taken within the same second gets _1.
	 */
	public String newImagePath(String extension) {
		final File extRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String basePath = extRoot.toString() + "/" + prefsName + "/";
		final File path = new File(basePath);
		path.mkdirs();
		SimpleDateFormat date = new SimpleDateFormat();
		date.applyPattern("yyyy-MM-dd_HH_mm_ss");
		int counter = 0;
		while (true) {
			// The timestamp is formatted again on each pass, while the counter keeps rising.
			final String filename = date.format(new Date()) + "_" + (counter++) + "." + extension;
			final File file = new File(path,filename);
			if (file.exists()) continue;
			return path.toString() + "/" + filename;
		}
	}
	
	/**
	 * Writes every persisted field and commits them in one synchronous write.
	 */
	public void save(Activity hostActivity) {
		SharedPreferences settings = hostActivity.getSharedPreferences(prefsName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("email", email);
		editor.putString("serial", serial);
		editor.putBoolean("firstStart", firstStart);
		editor.putBoolean("quickCamera", quickCamera);

		editor.putInt("imageSizeIndex", imageSizeIndex);
		editor.putInt("jpegQuality", jpegQuality);
		editor.putBoolean("enableShutterSound", enableShutterSound);
		editor.putBoolean("savePictures", savePictures);
		
		editor.putInt("bracketingDelay", bracketingDelay);
		editor.putBoolean("flashStep1", flashStep1);
		editor.putBoolean("flashStep2", flashStep2);
		editor.putBoolean("flashStep3", flashStep3);
		editor.putBoolean("enabledStep1", enabledStep1);
		editor.putBoolean("enabledStep2", enabledStep2);
		editor.putBoolean("enabledStep3", enabledStep3);
		for (int i = 0; i < galleryFilenames.length; ++i)
			editor.putString("galleryFilenames"+i, galleryFilenames[i]);
		
		editor.putBoolean("alignImages", alignImages);
		editor.putInt("numberAlignIterations", numberAlignIterations);
		editor.putInt("fusionMethod", fusionMethod);
		editor.putBoolean("stretchContrast", stretchContrast);
		editor.putInt("saturation", saturation);
		editor.putInt("lightness", lightness);

		editor.putBoolean("toneMappingContrast", toneMappingContrast);
		editor.putInt("toneMappingPower", toneMappingPower);
		editor.putInt("toneMappingBlur", toneMappingBlur);
		editor.putBoolean("toneMappingEdge", toneMappingEdge);
		editor.putInt("toneMappingEdgePower", toneMappingEdgePower);
		editor.putInt("toneMappingEdgeBlur", toneMappingEdgeBlur);

		editor.putString("facebookToken", facebookToken);
		editor.putString("twitPicToken", twitPicToken);
		editor.putString("twitPicSecret", twitPicSecret);
		editor.putString("picasaToken", picasaToken);
		editor.putString("flickrToken", flickrToken);
		editor.putString("flickrSecret", flickrSecret);
		editor.putString("facebookLastAlbumId", facebookLastAlbumId);
		editor.putString("flickrLastAlbumId", flickrLastAlbumId);
		editor.putString("picasaLastAlbumId", picasaLastAlbumId);
		// At commit, SharedPreferences applies clear() before the puts, whatever order they were
		// called in, so the file ends up holding exactly the keys written above.
		editor.clear().commit();
	}
	
	/**
	 * A missing key takes the default shown, so a fresh install starts with firstStart true, all
	 * three steps enabled, alignment on and saturation 110.
	 */
	public void load(Activity hostActivity) {
		SharedPreferences settings = hostActivity.getSharedPreferences(prefsName, 0);
		firstStart = settings.getBoolean("firstStart", true);
		email = settings.getString("email", "");
		serial = settings.getString("serial", "");
		quickCamera = settings.getBoolean("quickCamera", false);
		
		// -1 means no resolution has been stored yet.
		imageSizeIndex = settings.getInt("imageSizeIndex", -1);
		jpegQuality = settings.getInt("jpegQuality", 100);
		enableShutterSound = settings.getBoolean("enableShutterSound", false);
		savePictures = settings.getBoolean("savePictures", true);

		bracketingDelay = settings.getInt("bracketingDelay", 1);
		flashStep1 = settings.getBoolean("flashStep1", false);
		flashStep2 = settings.getBoolean("flashStep2", false);
		flashStep3 = settings.getBoolean("flashStep3", false);
		enabledStep1 = settings.getBoolean("enabledStep1", true);
		enabledStep2 = settings.getBoolean("enabledStep2", true);
		enabledStep3 = settings.getBoolean("enabledStep3", true);
		for (int i = 0; i < galleryFilenames.length; ++i)
			galleryFilenames[i] = settings.getString("galleryFilenames"+i, "");
		
		alignImages = settings.getBoolean("alignImages", true);
		numberAlignIterations = settings.getInt("numberAlignIterations", 1);
		fusionMethod  = settings.getInt("fusionMethod", 0);
		stretchContrast = settings.getBoolean("stretchContrast", false);
		saturation = settings.getInt("saturation", 110);
		lightness = settings.getInt("lightness", 0);

		toneMappingContrast  = settings.getBoolean("toneMappingContrast", true);
		toneMappingPower = settings.getInt("toneMappingPower", 30);
		toneMappingBlur = settings.getInt("toneMappingBlur", 80);
		toneMappingEdge = settings.getBoolean("toneMappingEdge", true);
		toneMappingEdgePower = settings.getInt("toneMappingEdgePower", 30);
		toneMappingEdgeBlur = settings.getInt("toneMappingEdgeBlur", 4);

		facebookToken = settings.getString("facebookToken", "");
		twitPicToken = settings.getString("twitPicToken", "");
		twitPicSecret = settings.getString("twitPicSecret", "");
		picasaToken = settings.getString("picasaToken", "");
		flickrToken = settings.getString("flickrToken", "");
		flickrSecret = settings.getString("flickrSecret", "");
		facebookLastAlbumId = settings.getString("facebookLastAlbumId", "");
		flickrLastAlbumId = settings.getString("flickrLastAlbumId", "");
		picasaLastAlbumId = settings.getString("picasaLastAlbumId", "");
	}
}
