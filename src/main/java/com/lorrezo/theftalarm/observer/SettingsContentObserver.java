/*
 * Pushes the music stream back to its maximum on any settings change that leaves it below max, so
 * volume keys cannot quiet the alarm while this observer is registered.
 */
package com.lorrezo.theftalarm.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class SettingsContentObserver extends ContentObserver {

	int previousVolume;
	Context context;

	public SettingsContentObserver(Context c, Handler handler) {
		super(handler);
		context = c;

		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// For example, volume 7 of max 15 gives a delta of -8, so the stream is reset to 15. At
		// max the delta is 0 and nothing is written.
		int delta = currentVolume - max;
		if (delta != 0) {
			Log.i("tag", ">>>volume change");
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		}
	}
}
