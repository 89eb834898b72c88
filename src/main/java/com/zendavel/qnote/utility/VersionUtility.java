package com.zendavel.qnote.utility;

import android.content.Context;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * Notes-server version helpers.
 */
public class VersionUtility {

	/**
	 * The server version stored in the settings row of the current login, or null when unknown.
	 */
	public static String getNoteStationVer(Context context) {
		GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) context.getApplicationContext();
		Cursor settingCur = DBUtilityAP.querySettingsCursor(context, loginInfo.getSettingID());
		String ver = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
		settingCur.close();
		return ver;
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0.
	 * Returns 0 when a equals b, 1 when a is newer, 2 when a is older, 3 when a equals b in all of
	 * b's parts and is newer only in further parts of its own (e.g. "2.0.0.5" against "2.0.0"),
	 * -1 when a is empty or not a version and -2 when b is.
	 */
	public static int versionCompare(String a, String b) {
		int[] va = parse(a);
		if (va == null) {
			return -1;
		}
		int[] vb = parse(b);
		if (vb == null) {
			return -2;
		}
		int len = Math.max(va.length, vb.length);
		for (int i = 0; i < len; i++) {
			int pa = i < va.length ? va[i] : 0;
			int pb = i < vb.length ? vb[i] : 0;
			if (pa != pb) {
				if (i >= vb.length) {
					return 3;
				}
				return pa > pb ? 1 : 2;
			}
		}
		return 0;
	}

	/**
	 * Each dot-separated part must start with a digit; anything after its leading digits (such as
	 * "-beta") is ignored.
	 */
	private static int[] parse(String version) {
		if (version == null || version.trim().length() == 0) {
			return null;
		}
		String[] parts = version.trim().split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int end = 0;
			while (end < part.length() && Character.isDigit(part.charAt(end))) {
				end++;
			}
			if (end == 0) {
				return null;
			}
			try {
				numbers[i] = Integer.parseInt(part.substring(0, end));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return numbers;
	}
}
