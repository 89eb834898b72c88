/*
 * Shows a toast only while enabled; setEnable(true) turns it on, and until then, or after
 * setEnable(false), show does nothing.
 */
package com.zendavel.common.debug;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shown only in debuggable builds.
 */
public class DebugToast {

	private static boolean enable = false;

	public static void setEnable(boolean value) {
		enable = value;
	}

	public static void show(Context context, String message, int duration) {
		if (enable) {
			Toast.makeText(context, message, duration).show();
		}
	}
}
