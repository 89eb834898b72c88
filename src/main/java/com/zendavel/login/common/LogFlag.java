package com.zendavel.login.common;

import android.util.Log;

import com.zendavel.common.debug.DebugLog;

/**
 * Tagged log lines of the login screens, written only while debug logging is on.
 */
public class LogFlag {
	public static void i(String tag, String message) {
		if (DebugLog.getEnable()) {
			Log.i(tag, String.valueOf(message));
		}
	}

	public static void d(String tag, String message) {
		if (DebugLog.getEnable()) {
			Log.d(tag, String.valueOf(message));
		}
	}
}
