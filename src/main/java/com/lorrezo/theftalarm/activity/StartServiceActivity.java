/*
 * Starts AlarmService and closes at once, so this screen only serves as a launch point for the
 * service.
 */
package com.lorrezo.theftalarm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrezo.theftalarm.service.AlarmService;

public class StartServiceActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, AlarmService.class));
		finish();
	}
}
