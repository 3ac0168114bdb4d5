/*
 * Mutes and restores five audio streams through the system AudioManager. The first call records
 * each stream's volume in a static map, and every later unmute restores those first recorded
 * values rather than the volumes from the latest mute.
 */
package com.torsaria.dofcamera;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;

public class AudioMuter {

	private static final int[] streams = 
		{ AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, 
		AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION };
    
	private static HashMap<Integer, Integer> savedVolumes = null;

	public static void setMuted(boolean muted, Activity context) {
		AudioManager amanager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);	
		// The map is filled once and never refreshed by later calls.
		if (savedVolumes == null) {
			savedVolumes = new HashMap<Integer, Integer>();
			for (int stream : streams) {
				savedVolumes.put(stream, amanager.getStreamVolume(stream));
			}
		}
		if (muted)
			for (int stream : streams)
				amanager.setStreamVolume(stream, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		else
			for (int stream : streams)
                amanager.setStreamVolume(stream, savedVolumes.get(stream), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
}
