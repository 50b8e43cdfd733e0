package com.lorrezo.theftalarm.common;

import android.content.Context;
import android.os.Vibrator;

public class Vibration {

	static Vibrator vibrator;
	static volatile boolean vibrationContinue = false;

	/**
	 * Starts the looping thread unless it already runs; vibrationStop must be called to end it.
	 */
	public static void vibrationStart(Context context) {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if(!vibrationContinue){
			vibrationContinue = true;
			vibrationRun();
		}
	}

	/**
	 * Needs a prior vibrationStart, otherwise vibrator is null.
	 */
	public static void vibrationStop() {
		vibrationContinue = false;
		vibrator.cancel();
	}

	/**
	 * Vibrates repeatedly on a background thread until stopped.
	 */
	private static void vibrationRun() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Example cycle: 1500 ms on, then a 2500 ms wait, so one pulse every 2.5
					// seconds.
					while (vibrationContinue) {
						vibrator.vibrate(1500);
						sleep(2500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

}
