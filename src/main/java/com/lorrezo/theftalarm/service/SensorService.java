/*
 * Waits ten seconds after creation, then listens to the accelerometer at the fastest rate,
 * comparing readings at most once per two seconds. When the change between compared readings
 * exceeds Constants.MAX_DISTANCE, it starts the lock screen service, unregisters and stops itself.
 * atomicBoolean stops events already queued from starting the alarm a second time.
 */
package com.lorrezo.theftalarm.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;

import com.lorrezo.theftalarm.common.AlarmActivation;
import com.lorrezo.theftalarm.common.Constants;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class SensorService extends Service implements SensorEventListener {

	SensorManager sensorManager;
	double prevX, prevY, prevZ;
	int count;
	AtomicBoolean atomicBoolean;
	long lastTime = 0;
	long timeDiff;
	boolean flag;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		atomicBoolean = new AtomicBoolean();
		atomicBoolean.set(false);
		sensorManager = AlarmActivation.getInstance().initializeSensor(this);
		// Start listening to the accelerometer after a 10 second delay
		handler.postDelayed(runnable, 10000);
	}

	@Override
	public void onDestroy() {
		unRegisterSensor();
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			registerSensor();
		}
	};

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (!atomicBoolean.get()) {
			Date date = new Date(System.currentTimeMillis());

			// lastTime starts at 0, so the first event's difference is the whole epoch time and
			// passes the 2000 ms gate at once.
			timeDiff = date.getTime() - lastTime;

			double currentX = event.values[0];
			double currentY = event.values[1];
			double currentZ = event.values[2];

			if (timeDiff > 2000) {

				// All-zero previous values mean there is no baseline yet, so the first sample
				// seeds it and its distance is 0.
				if (prevX == 0 && prevY == 0 && prevZ == 0) {
					prevX = currentX;
					prevY = currentY;
					prevZ = currentZ;
				}

				// Example: previous (0, 9.8, 0) and current (1.2, 9.8, 0.9) give sqrt(1.44 + 0 +
				// 0.81) = 1.5. That is not above 1.5, so no alarm is raised.
				double distance = Math
						.sqrt(((currentX - prevX) * (currentX - prevX))
								+ (((currentY - prevY) * (currentY - prevY)))
								+ ((currentZ - prevZ) * (currentZ - prevZ)));

				if (distance > Constants.MAX_DISTANCE) {
					atomicBoolean.set(true);
					Intent i= new Intent(this, LockscreenViewService.class);
					startService(i);
					sensorManager.unregisterListener(this);
					stopSelf();
				}
				// The baseline and lastTime only update on compared samples, so each comparison
				// spans readings about two seconds apart, not consecutive events.
				prevX = event.values[0];
				prevY = event.values[1];
				prevZ = event.values[2];

				lastTime = date.getTime();

			}
		}
	}

	final void registerSensor() {
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void unRegisterSensor() {
		sensorManager.unregisterListener(this);
	}
}
