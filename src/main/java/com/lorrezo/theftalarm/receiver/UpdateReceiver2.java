/*
 * Restarts motion sensing after this app is updated, provided the alarm_activated flag saved
 * beforehand is still true.
 */
package com.lorrezo.theftalarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrezo.theftalarm.common.PfsMgr;
import com.lorrezo.theftalarm.common.Util;

public class UpdateReceiver2 extends BroadcastReceiver {

	public UpdateReceiver2() {
		super();
	}

	/**
	 * ACTION_PACKAGE_REPLACED reaches every package, so the replaced package name in the intent
	 * data is compared with this app's name first. ACTION_MY_PACKAGE_REPLACED is only delivered
	 * for this app.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// for older than android 3.1 supported devices
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
				&& context.getPackageName().equals(
						intent.getData().getSchemeSpecificPart())) {

			doTaskWhenUpdateReceive(context);
		}

		// for newer than android 3.1 supported devices
		else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

			doTaskWhenUpdateReceive(context);
		}
	}
	
	private void doTaskWhenUpdateReceive(Context context) {

		if (PfsMgr.getBoolean(context, "alarm_activated", false)) {
			Util.startSensorService(context);
		}
	}

}
