/*
 * Static helpers for choosing alarm sounds, changing the music stream volume and starting or
 * stopping the sensor service. The sound helpers fall back to the bundled default sound when a
 * saved file no longer exists. getIndex finds a saved path's position in the list that
 * getAllMediaSongs builds.
 */
package com.lorrezo.theftalarm.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lorrezo.theftalarm.R;
import com.lorrezo.theftalarm.service.SensorService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Util {

	/**
	 * A path that is not an existing file gives the localized default name. The bundled resource
	 * URI also counts here, since it is not a file path.
	 */
	public static String getMusicName(Context context, String name, String path) {
		File file = new File(path);
		String musicName = null;
		if (file == null || !file.exists()) {
			musicName = context.getResources().getString(R.string.default_music);
		} else {
			musicName = name;
		}
		return musicName;
	}

	/**
	 * A deleted file, or the resource URI itself, yields Constants.DEFAULT_PATH, so playback still
	 * gets a source it can open.
	 */
	public static String getMusicPath(String path) {
		File file = new File(path);
		String musicPath = null;
		if (file == null || !file.exists()) {
			musicPath = Constants.DEFAULT_PATH;
		} else {
			musicPath = path;
		}
		return musicPath;
	}

	public static List getAllMediaSongs(Context context) {

		List<SongProvider> songs = new ArrayList<SongProvider>();

		// The default entry sits at index 0, which is also what getIndex returns when nothing
		// matches.
		songs.add(new SongProvider(context.getResources().getString(R.string.default_music), Constants.DEFAULT_PATH));

		Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Only rows flagged as music are returned. A null cursor leaves the list with just the
		// default entry.
		Cursor musicCursor = context.getContentResolver().query(musicUri, null, MediaStore.Audio.Media.IS_MUSIC
				+ " != 0", null, null);

		if (musicCursor != null) {
			if (musicCursor.moveToFirst()) {

				do {
					String songName = musicCursor.getString(musicCursor
							.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					String pathName = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

					Log.w("Song Name", "name: " + songName + " :path:" + pathName);

					songs.add(new SongProvider(songName, pathName));
				} while (musicCursor.moveToNext());
			}
			musicCursor.close();
		}

		return songs;
	}

	/**
	 * The comparison ignores case. An unmatched path gives 0, the default entry, rather than -1.
	 */
	public static int getIndex(List list, String path) {

		for (int i = 0; i < list.size(); i++) {
			SongProvider provider = (SongProvider) list.get(i);

			if (provider.getFullPath().equalsIgnoreCase(path))
				return i;
		}
		return 0;
	}

	/**
	 * Children are deleted first because a directory can only be deleted once it is empty.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}

	public static int getMusicVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static void setMusicVolume(Context context, int volume) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 change the volume without showing the system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	public static void setMaxVolume(Context context){
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}
	
	public static void startSensorService(Context context){
		Intent sensorService = new Intent(context,
				SensorService.class);
		context.startService(sensorService);
	}
	
	public static void stopSensorService(Context context){
		Intent sensorService = new Intent(context,
				SensorService.class); 
		context.stopService(sensorService);
	}

}
