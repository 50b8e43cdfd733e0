/*
 * Keeps the app's settings and state in one private SharedPreferences file named after the
 * package. Each getter returns the caller's default when the key is absent, and each put writes a
 * single key.
 */
package com.lorrezo.theftalarm.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's stored settings and state in its SharedPreferences.
 */
public class PfsMgr {

	private static SharedPreferences prefs(Context context) {
		// Looked up afresh on every call. The framework hands back the same instance for the same
		// name, so a get sees an earlier put at once.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void put(Context context, String key, boolean value) {
		// Each put uses its own editor and apply(), so several keys are written as separate
		// asynchronous commits, not one atomic change.
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void put(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void put(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}
}
