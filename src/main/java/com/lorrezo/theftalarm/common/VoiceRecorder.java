package com.lorrezo.theftalarm.common;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records the microphone to a 3GP file; one recording at a time.
 */
public class VoiceRecorder {

	private static MediaRecorder recorder;

	public static void startRecording(String path) {
		// Any running recording is stopped and released first, so a second start never leaves an
		// earlier MediaRecorder open.
		stopRecording();
		recorder = new MediaRecorder();
		// MediaRecorder needs this order: source, then output format, then encoder and file, all
		// before prepare().
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e("VoiceRecorder", "cannot record to " + path, e);
			// The field goes back to null on failure, so a later stopRecording() does not call
			// stop() on a recorder that never started.
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Does nothing when no recording is running.
	 */
	public static void stopRecording() {
		if (recorder == null)
			return;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when it follows start() too closely; the file is then left empty.
			Log.e("VoiceRecorder", "stop failed", e);
		}
		recorder.release();
		recorder = null;
	}
}
