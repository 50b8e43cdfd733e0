package com.lorrezo.theftalarm.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Shared file names, defaults and thresholds used by the alarm, recorder and sensor code.
 */
public class Constants {

	//capital letter waali constant bdlna mat
	public static final String AUDIO_RECORDER_FILE_NAME = "/recorded.3gp";
	/**
	 * Appended to the storage root by getRecordPath, so it keeps its leading slash.
	 */
	public static final String AUDIO_RECORDER_FILE_PATH = "/theft_alarm";
	
	public static String DEFAULT_PIN = "";
	public static String DEFAULT_SPEECH = "Caught the thief";
	public static String DEFAULT_PATH = "android.resource://com.lorrezo.theftalarm/raw/police_siren";
	public static String ACTION_STOP_ALARM = "action_alarm_stop";
	/**
	 * Accelerometer change threshold in m/s² that SensorService treats as movement.
	 */
	public static double MAX_DISTANCE = 1.5;

	
	public static String getSdCardPath(Context context) {
		String path = "";
		// From API 19 the app-specific external directory is used; older releases use the shared
		// storage root.
		if (Build.VERSION.SDK_INT > 18) {
			File dir = context.getExternalFilesDir(null);
			// getExternalFilesDir is null while shared storage is unavailable; the storage root
			// then stands in, as on older releases.
			path = dir != null ? dir.getAbsolutePath() : Environment.getExternalStorageDirectory().getPath();

		} else {

			path = Environment.getExternalStorageDirectory().getPath();
		}

		return path;
	}
	
	/**
	 * Example: "<files dir>" + "/theft_alarm"; callers append AUDIO_RECORDER_FILE_NAME to get the
	 * recording file.
	 */
	public static String getRecordPath(Context context){
		return getSdCardPath(context)+AUDIO_RECORDER_FILE_PATH; 
	}
}
