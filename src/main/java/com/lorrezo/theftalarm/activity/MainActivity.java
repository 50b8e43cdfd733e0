/*
 * Main screen that arms and disarms the alarm through a checkable button, storing the state under
 * "alarm_activated" and starting or stopping the sensor service through Util. On Android M and
 * above, arming first needs the overlay permission. If that permission is missing, the settings
 * screen opens, and onActivityResult re-checks after a delay before it starts the service or
 * unchecks the button. A receiver for Constants.ACTION_STOP_ALARM resyncs the button with the
 * stored flag while the activity exists. The screen also loads banner and interstitial ads, counts
 * launches to offer a rating dialog on Back, and requests microphone and storage permissions on
 * each resume, closing when one is denied.
 */
package com.lorrezo.theftalarm.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorrezo.theftalarm.R;
import com.lorrezo.theftalarm.common.Constants;
import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.common.Util;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	
	RelativeLayout relativeLayout;
	
	CompoundButton activeAlarm;
	
	long timeDiff;
	long lastTime = 0;
	
	double prevX;
	double prevY;
	double prevZ;
	
	SensorManager sensorManager;
	boolean flag;
	
	private final int REQUEST_CODE_OVERLAY = 10;
	/**
	 * Matched in onRequestPermissionsResult to recognise the runtime-permission request.
	 */
	private final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0xff;
	
	Handler handler = new Handler();
	
	/**
	 * Launch count including the current launch; onBackPressed reads it to decide on the rating
	 * dialog.
	 */
	int count;
	
	/**
	 * Checked on every resume; a refusal of any of them closes the activity.
	 */
	String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	private InterstitialAd interstitial;
	
	/**
	 * Re-reads the stored flag instead of using the intent, so the button shows the stored state,
	 * for example after AlarmActivity clears it.
	 */
	BroadcastReceiver alarmStopReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			activeAlarm.setChecked(PfsMgr.getBoolean(getApplicationContext(), "alarm_activated", false));
		}
	} ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		refreshAdView();
		activeAlarm = (CompoundButton) findViewById(R.id.active_alarm);
		relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
		
		interstitial = new InterstitialAd(this);
		
	    interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Shows the interstitial as soon as it loads, so it appears at most once per onCreate.
	    interstitial.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdLoaded() {
	    		displayInterstitial();
	    	}
	    	@Override
	    	public void onAdClosed() {
	    	}
	    });
	    interstitial.loadAd(adRequest);
	    
		// Example: a stored count of 9 becomes 10 here, which makes the next Back open the rating
		// dialog.
		count = PfsMgr.getInt(this, "launch_count", 0)+1;
		
		PfsMgr.put(this, "launch_count", count);
		
		activeAlarm.setChecked(PfsMgr.getBoolean(getApplicationContext(), "alarm_activated", false));
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_STOP_ALARM);
		// Registered here and unregistered in onDestroy, so updates also arrive while the activity
		// is stopped.
		registerReceiver(alarmStopReceiver, filter);
	}
	/**
	 * Click handler for the switch; by the time it runs, the button already holds its new checked
	 * state, which drives initService.
	 */
	public void buttonActive(View v) {
		initService(((CompoundButton) v).isChecked());
		if(((CompoundButton) v).isChecked())
			Toast.makeText(this, "Alarm will activate after 10s",Toast.LENGTH_LONG).show();
	}
	public void initService(boolean status){
		// If the overlay permission is missing, nothing is stored yet; the flag is written only
		// when startOnOffService runs.
		if(status){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(this)) {
					startOnOffService();
				} else {
					startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName())),REQUEST_CODE_OVERLAY);
				}
			}else {
				startOnOffService();
			}
		}else{
			PfsMgr.put(this, "alarm_activated", false);
			Util.stopSensorService(this);
		}
	}
	private void startOnOffService() {
		Util.startSensorService(getApplicationContext());
		// AlarmActivity checks this flag before it sounds.
		PfsMgr.put(this, "alarm_activated", true);
	}
	
	/**
	 * The overlay request is only sent on Android M and above.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_OVERLAY:
			// Ignores resultCode and checks canDrawOverlays again after 2000 ms. If the permission
			// is still denied, the switch is unchecked and alarm_activated keeps its earlier
			// value.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Settings.canDrawOverlays(getApplicationContext())) {
						startOnOffService();
					}else{
						activeAlarm.setChecked(false);
					}
				}
			}, 2000l);
			break;
		default :
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the check repeats after returning from the permission dialog or
		// from settings.
		checkAndRequestPermissions(permissions);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	public void onClickSettings(View view){
		startActivity(new Intent(this, SettingsActivity.class));
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(alarmStopReceiver);
		super.onDestroy();
	}
	
	/**
	 * Builds a new banner and clears the container first, so repeated calls leave exactly one ad
	 * view.
	 */
	private void refreshAdView() {
		AdView adView=new AdView(this);
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.loadAd(new AdRequest.Builder().build());
		LinearLayout layout=(LinearLayout) findViewById(R.id.linear_layout_adview);
		layout.removeAllViews();
		layout.addView(adView);
	}
	
	public void onHelpClick(View v){
		startActivity(new Intent(MainActivity.this, WebViewActivity.class));
	}
	
	public void displayInterstitial() {
	    // Prevents show() from being called before loading has finished.
	    if (interstitial.isLoaded()) {
	      interstitial.show();
	    }
	  }
	/**
	 * Opens the store page for the given package id; if no app handles market: URIs, the exception
	 * is only logged.
	 */
	public void gotoMarket(String packages) {
		Uri uri = Uri.parse("market://details?id=" + packages);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		 
		// Example: on launches 10, 20, 30 and so on, Back opens the dialog instead of leaving,
		// until choosing Rate sets the rating flag.
		if(count%10 == 0 && !PfsMgr.getBoolean(this, "rating", false)){
			showDialog(0);
		}else{
			super.onBackPressed();
		}
	}
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
			
		// The id is ignored, so every id builds this dialog. It cannot be cancelled, so the user
		// must pick Rate or Exit. Both choices remove the dialog, so it is built again next time.
		return new AlertDialog
				.Builder(MainActivity.this)
				.setTitle("Is this app helps you?")
				.setMessage("Are you want to rate this now")
				.setCancelable(false).setPositiveButton("Rate",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							PfsMgr.put(MainActivity.this, "rating", true);
							gotoMarket(getPackageName());
							MainActivity.this.removeDialog(0);
						}
					})
				.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.removeDialog(0);
						finish();
					}
				}).create();
			
		
	}
		
		
		public void onClickDeveloper(View view) {
			gotoMoreApps("Example Studio");
		}

		/**
		 * Searches the store for the given text; a missing handler is only logged.
		 */
		private void gotoMoreApps(String packages) {
			Uri uri = Uri.parse("market://search?q=" + packages);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		@TargetApi(Build.VERSION_CODES.M)
		public boolean checkAndRequestPermissions(String[] permissions) {
			// Below API 23, permissions are granted at install, so the method returns true without
			// checking.
			if (Build.VERSION.SDK_INT >= 23) {

				List<String> listPermissionsNeeded = new ArrayList<String>();

				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
						listPermissionsNeeded.add(permission);
					}
				}
				if (!listPermissionsNeeded.isEmpty()) {
					// Requests only the missing permissions. Returning false means a request is
					// pending, and its answer arrives in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
					return false;
				}
			}

			return true;
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			switch (requestCode) {
			case REQUEST_ID_MULTIPLE_PERMISSIONS:
				// An empty result, as when the request is interrupted, is ignored; otherwise the
				// first denied permission finishes the activity.
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							finish();
							break;
						}

					}
				}
				break;
			default:
				break;
			}
		}
}
