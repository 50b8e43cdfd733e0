/*
 * Runs the alarm screen. On creation it checks the stored activation flag and either opens
 * MainActivity or starts the alarm. The alarm flashes the background, can vibrate, calls
 * Util.setMaxVolume and plays either a configured track or a recorded file through the shared
 * MusicPlayer. The volume read before that call is kept so that finishActivity and onDestroy can
 * restore it. When a PIN is stored, stopping requires it: a match clears the flag, stops
 * AlarmService and finishes, and onDestroy then stops vibration, music and flashing.
 */
package com.lorrezo.theftalarm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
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
import com.lorrezo.theftalarm.service.AlarmService;

public class AlarmActivity extends Activity {

	/**
	 * Captured in onCreate before Util.setMaxVolume changes the level, and written back on both
	 * stop paths.
	 */
	int currentVolume;
	boolean isVibration;
	RelativeLayout linearLayout;
	/**
	 * Flipped on every tick so the background alternates; it starts false, so the first tick
	 * paints blue.
	 */
	boolean colorRed;
	
	TextToSpeech ttobj;
	int musicType = 0; // 0 -> default , 1 -> recorded
	
	boolean isSpeek = true;
	/**
	 * True when the stored PIN is non-empty; it decides both whether the PIN field is shown and
	 * whether stopping needs a match.
	 */
	boolean isPinSet = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		boolean isActivated = PfsMgr.getBoolean(getApplicationContext(), "alarm_activated", false);
		// Read before the branch because onDestroy runs on both branches and restores this same
		// value.
		currentVolume = Util.getMusicVolume(this);
		// When the stored flag is false nothing sounds; the main screen opens and this one
		// finishes.
		if(!isActivated){
			startActivity(new Intent(this, MainActivity.class));
			finish();			   
		}else{	
			isPinSet = PfsMgr.getString(this, "pin", Constants.DEFAULT_PIN).length() > 0;
			setContentView(R.layout.alarm_layout);
			findViewById(R.id.edit_pin_code).setVisibility(isPinSet ? View.VISIBLE : View.GONE);
			linearLayout = (RelativeLayout) findViewById(R.id.linear_layout);
			// One post is enough, since the runnable keeps queueing itself.
			handler.post(runnable);
			String mediaPath;
			isVibration = PfsMgr.getBoolean(this, "vibration_activate",false);
			musicType = PfsMgr.getInt(this, "sound_type", 0);
			if(isVibration){
				Vibration.vibrationStart(this);
			}
				
			
			if(musicType == 0 ) { // default Music
				mediaPath = PfsMgr.getString(this, "media_path", Constants.DEFAULT_PATH);
				mediaPath = Util.getMusicPath(mediaPath);
			}else { // Recorded
				String recordPath = Constants.getRecordPath(this);
				String fullPath = recordPath+Constants.AUDIO_RECORDER_FILE_NAME;
				mediaPath = Util.getMusicPath(fullPath);
			}
			// Runs only after currentVolume holds the earlier level.
			Util.setMaxVolume(this);
			MusicPlayer.getInstance().playMusic(this, mediaPath);
		}
		
	}
	
	public void onClickStop(View v){
		if(!isPinSet)
			finishActivity();
		EditText editText = (EditText) findViewById(R.id.edit_pin_code);
		String val = editText.getText().toString();
		if(val == null)
			val = "";
		// The typed text must equal the stored PIN exactly; a mismatch only shows a toast and
		// leaves the alarm running.
		if(PfsMgr.getString(this, "pin", Constants.DEFAULT_PIN).equals(val)){
			finishActivity();
		}else{
			Toast.makeText(this, getString(R.string.wrong_pin), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	Handler handler = new Handler();
	
	final void changeColor(){
		if(colorRed){
			linearLayout.setBackgroundColor(Color.RED);
			colorRed = false;
		}else{
			linearLayout.setBackgroundColor(Color.BLUE);
			colorRed=true;
		}
	}
	
	// Flashes the background every 100 ms until removed from the handler
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The next tick is queued before painting; only removeCallbacks in
					// finishActivity or onDestroy ends the loop.
					handler.postDelayed(AlarmActivity.this.runnable, 100);
					changeColor();
				}
			});
		}
	};
	
	@Override
	protected void onDestroy() {
		
		if(isVibration){
			Vibration.vibrationStop();
		}
		Util.setMusicVolume(this, currentVolume);
		MusicPlayer.getInstance().stopMusic();
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	/**
	 * The empty body swallows Back, so only the stop button can end the alarm.
	 */
	@Override
	public void onBackPressed() {
	}
	
	private void finishActivity(){
		handler.removeCallbacks(runnable);
		// With the flag cleared, relaunching this activity goes straight to MainActivity.
		PfsMgr.put(this, "alarm_activated", false);
		stopService(new Intent(this, AlarmService.class));
		Util.setMusicVolume(this, currentVolume);
		finish();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both volume keys are consumed on key-down, so the hardware buttons cannot change the
		// level while the alarm shows; other keys pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		unlockScreen();
	}
	
	/**
	 * Lets the alarm show over the lock screen, dismiss the keyguard and turn the display on; it
	 * is reapplied on every resume.
	 */
	private void unlockScreen() {
		 Window window = this.getWindow();
		 window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		 window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		 window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
}
