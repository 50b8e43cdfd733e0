/*
 * Starts motion sensing again on any broadcast it receives, but only when the saved
 * alarm_activated flag is true.
 */
package com.lorrezo.theftalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.common.Util;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PfsMgr.getBoolean(context, "alarm_activated", false)) {
			Util.startSensorService(context);
		}
	}
}
