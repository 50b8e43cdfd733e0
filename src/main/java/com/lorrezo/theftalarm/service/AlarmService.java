/*
 * Keeps a settings observer registered while running, and that observer holds the music stream at
 * maximum. Each start command opens the alarm activity if the saved alarm_activated flag is true.
 * When its task is swiped away, the service stops and schedules its own restart half a second
 * later through AlarmManager, which brings back both the observer and the activity launch.
 */
package com.lorrezo.theftalarm.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import com.lorrezo.theftalarm.activity.AlarmActivity;
import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.observer.SettingsContentObserver;

public class AlarmService extends Service {

	SettingsContentObserver mSettingsContentObserver;

	public AlarmService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	 
	@Override
	public void onCreate() {
		super.onCreate();
		// The observer is registered on the whole system settings URI with descendants included,
		// so volume changes reach it. onDestroy must unregister this same instance.
		mSettingsContentObserver = new SettingsContentObserver(this,
				new Handler());
		this.getApplicationContext()
				.getContentResolver()
				.registerContentObserver(
						Settings.System.CONTENT_URI, true,
						mSettingsContentObserver);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (PfsMgr.getBoolean(getApplicationContext(), "alarm_activated",false)) {
			Intent intentNew = new Intent();
			// NEW_TASK is required because a service has no activity task. SINGLE_TOP reuses the
			// alarm activity if it is already on top rather than stacking another one.
			intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentNew.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intentNew.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			intentNew.setComponent(new ComponentName(getApplicationContext()
					.getPackageName(), AlarmActivity.class.getName()));
			startActivity(intentNew);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		this.getApplicationContext().getContentResolver()
				.unregisterContentObserver(mSettingsContentObserver);

		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// destroy the service
		stopSelf();

		// Restart the service after 500ms
		Intent restartService = new Intent(getApplicationContext(),
				this.getClass());
		restartService.setPackage(getPackageName());

		// FLAG_ONE_SHOT lets this pending intent fire only once. ELAPSED_REALTIME counts time
		// since boot and does not wake a sleeping device.
		PendingIntent restartServicePI = PendingIntent.getService(
				getApplicationContext(), 1, restartService,
				PendingIntent.FLAG_ONE_SHOT);

		AlarmManager alarmService = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		alarmService
				.set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + 500, restartServicePI);

		super.onTaskRemoved(rootIntent);
	}
}
