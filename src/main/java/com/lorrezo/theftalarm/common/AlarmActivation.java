/*
 * Lazily creates one shared instance and caches the system SensorManager on it, so the sensor
 * service reuses one manager across its starts.
 */
package com.lorrezo.theftalarm.common;

import android.content.Context;
import android.hardware.SensorManager;

public class AlarmActivation {

    public AlarmActivation() {
        super();
    }

    public static AlarmActivation getInstance() {
        if (alarmActivation == null) {
            alarmActivation = new AlarmActivation();
        }
        return alarmActivation;
    }

    /**
     * Only the first caller's context is used to look up the manager; once it is cached, later
     * contexts are ignored.
     */
    public SensorManager initializeSensor(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        return sensorManager;
    }

    public static AlarmActivation alarmActivation;
    SensorManager sensorManager;
}
