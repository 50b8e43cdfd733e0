/*
 * Shows the full-screen alarm overlay, flashes its background, optionally vibrates, and plays the
 * chosen sound or the recording at maximum music volume. Unlocking, with the PIN when one is set,
 * clears the alarm_activated flag, broadcasts ACTION_STOP_ALARM and stops the service. onDestroy
 * then removes the overlay and undoes the vibration, volume and playback.
 */
package com.lorrezo.theftalarm.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrezo.theftalarm.R;
import com.lorrezo.theftalarm.common.Constants;
import com.lorrezo.theftalarm.common.MusicPlayer;
import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.common.Util;
import com.lorrezo.theftalarm.common.Vibration;

public class LockscreenViewService extends Service implements View.OnClickListener {

	private Context mContext = null;
	private WindowManager.LayoutParams mParams;
	private WindowManager mWindowManager;
	private LayoutInflater mInflater = null;
	private View mLockscreenView = null;
	private int mServiceStartId = 0;
	int currentVolume;
	boolean isPinSet;
	RelativeLayout linearLayout;
	int musicType = 0;
	boolean isVibration;
	boolean colorToggle;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		mContext = LockscreenViewService.this;

		// Any overlay still held from earlier is removed first, so a second view is not stacked on
		// the first.
		if (mWindowManager != null) {
			if (mLockscreenView != null) {
				mWindowManager.removeView(mLockscreenView);
			}
			mWindowManager = null;
			mParams = null;
			mInflater = null;
			mLockscreenView = null;
		}

		// Order matters: addLockScreenView silently does nothing while the window manager, view or
		// params are still null.
		initState();
		initView();
		attachLockScreenView();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed, and onCreate then
		// shows the overlay again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		detachLockScreenView();

		if (isVibration)
			Vibration.vibrationStop();

		Util.setMusicVolume(this, currentVolume);
		MusicPlayer.getInstance().stopMusic();
		handler.removeCallbacks(runnable);

	}

	private void initState() {
		mParams = new WindowManager.LayoutParams();
		mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// This system window type places the overlay above ordinary windows. SHOW_WHEN_LOCKED and
		// LAYOUT_NO_LIMITS let it cover the whole screen even on the lock screen.
		mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

		mParams.flags = mParams.flags
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	private void initView() {

		if (mInflater == null) {
			mInflater = (LayoutInflater) getBaseContext().getSystemService(
					Service.LAYOUT_INFLATER_SERVICE);
		}

		if (mLockscreenView == null) {
			mLockscreenView = mInflater.inflate(
					R.layout.layout_lock_screen_view, null);
		}

	}

	private void attachLockScreenView() {
		addLockScreenView();
	}

	private void addLockScreenView() {
		if (mWindowManager != null && mLockscreenView != null
				&& mParams != null) {
			mWindowManager.addView(mLockscreenView, mParams);
			settingLockView();
		}
	}

	/**
	 * Returns true only when an attached view was removed. The fields are nulled afterwards, so a
	 * second call does nothing.
	 */
	private boolean detachLockScreenView() {
		boolean isDetached = false;
		if (mWindowManager != null && mLockscreenView != null
				&& isAttachedToWindow()) {

			mWindowManager.removeView(mLockscreenView);
			mLockscreenView = null;
			mWindowManager = null;
			stopSelf(mServiceStartId);
			isDetached = true;
		}
		return isDetached;
	}

	/**
	 * Attachment cannot be queried before API 23, so the view is assumed to be attached.
	 */
	@TargetApi(23)
	private boolean isAttachedToWindow() {
		if(Build.VERSION.SDK_INT >= 23)
			return mLockscreenView.isAttachedToWindow();
		
		return true;
	}

	private void settingLockView() {

		mLockscreenView.findViewById(R.id.button_unlock).setOnClickListener(
				this);
		// The user's volume is saved before setMaxVolume raises it, and onDestroy restores it.
		currentVolume = Util.getMusicVolume(this);

		// A stored PIN with no characters counts as no PIN: the entry field is hidden and the
		// button unlocks directly.
		isPinSet = PfsMgr.getString(this, "pin", Constants.DEFAULT_PIN)
				.length() > 0;

		mLockscreenView.findViewById(R.id.edittext_enter_pin).setVisibility(
				isPinSet ? View.VISIBLE : View.GONE);

		linearLayout = (RelativeLayout) mLockscreenView
				.findViewById(R.id.layout_lockscreen);
		
		handler.post(runnable);

		isVibration = PfsMgr.getBoolean(this, "vibration_activate", false);
		musicType = PfsMgr.getInt(this, "sound_type", 0);

		if (isVibration)
			Vibration.vibrationStart(this);

		// sound_type 0 plays the saved media path; any other value plays the recording, for
		// example <storage>/theft_alarm/recorded.3gp. Both go through getMusicPath, so a missing
		// file falls back to the default sound.
		String musicUri = musicType == 0 ? Util.getMusicPath(PfsMgr.getString(
				this, "media_path", Constants.DEFAULT_PATH)) : Util
				.getMusicPath(new StringBuilder(Constants.getRecordPath(this))
						.append(Constants.AUDIO_RECORDER_FILE_NAME).toString());

		Util.setMaxVolume(this);
		MusicPlayer.getInstance().playMusic(this, musicUri);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_unlock:

			if (!isPinSet) {
				unlockScreen();
			} else {
				String pin = ((EditText) mLockscreenView
						.findViewById(R.id.edittext_enter_pin)).getText()
						.toString();

				if (pin == null)
					pin = "";

				// The match is exact and case-sensitive. A wrong PIN only shows a toast and leaves
				// the alarm running.
				if (PfsMgr.getString(this, "pin", Constants.DEFAULT_PIN)
						.equals(pin))
					unlockScreen();
				else {
					Toast.makeText(this, getString(R.string.wrong_passwd),
							Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}
	}

	/**
	 * Each call swaps between red and blue. Driven every 100 ms, each color shows for 100 ms, so
	 * one red-blue cycle takes 200 ms.
	 */
	final void changeColor() {
		if (colorToggle) {
			linearLayout.setBackgroundColor(Color.RED);
			colorToggle = false;
		} else {
			linearLayout.setBackgroundColor(Color.BLUE);
			colorToggle = true;
		}
	}

	Handler handler = new Handler();
	// Flashes the background every 100ms
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Reposting before the color change keeps the loop running until onDestroy removes the
			// callback.
			handler.postDelayed(this, 100);
			changeColor();
		}
	};

	/**
	 * Clearing alarm_activated stops the receivers and AlarmService from re-arming or reopening
	 * the alarm. stopSelf then triggers onDestroy to tear everything down.
	 */
	private void unlockScreen() {
		PfsMgr.put(mContext, "alarm_activated", false);
		sendBroadcast(new Intent(Constants.ACTION_STOP_ALARM));
		stopSelf();
	}

	TextToSpeech ttobj;
	boolean isSpeek = true;
}
