package com.zendavel.common.debug;

import android.util.Log;

/**
 * Debug logging that the app turns on for debuggable builds.
 */
public class DebugLog {

	private static final String TAG = "QNote";
	private static boolean enable = false;

	public static void setEnable(boolean value) {
		enable = value;
	}

	public static boolean getEnable() {
		return enable;
	}

	public static void log(String message) {
		if (enable) {
			Log.d(TAG, String.valueOf(message));
		}
	}
}
