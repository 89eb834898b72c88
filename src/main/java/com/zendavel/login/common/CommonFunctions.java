package com.zendavel.login.common;

import android.content.Context;
import android.os.PowerManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the login screens: reading a tag out of a NAS XML reply, and a wake lock held while
 * a login screen is in front.
 */
public class CommonFunctions {
	private static PowerManager.WakeLock sWakeLock = null;

	private String mXml;

	public CommonFunctions(String xml) {
		mXml = (xml == null) ? "" : xml;
	}

	/**
	 * The text of the first &lt;tag&gt;...&lt;/tag&gt; element, with a CDATA wrapper removed and
	 * surrounding blanks trimmed; "" when the tag is absent.
	 */
	public String getTagValue(String tag) {
		Pattern pattern = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(mXml);
		if (!matcher.find()) {
			return "";
		}
		String value = matcher.group(2).trim();
		if (value.startsWith("<![CDATA[") && value.endsWith("]]>")) {
			value = value.substring("<![CDATA[".length(), value.length() - "]]>".length()).trim();
		}
		return value;
	}

	/**
	 * Keeps the screen on (dimmed) until releaseWakeLock(). Calling it again while held does
	 * nothing.
	 */
	public static synchronized void acquireWakeLock(Context context) {
		if (sWakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				return;
			}
			sWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "QNote:login");
			sWakeLock.setReferenceCounted(false);
		}
		if (!sWakeLock.isHeld()) {
			sWakeLock.acquire();
		}
	}

	public static synchronized void releaseWakeLock() {
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
		}
	}
}
