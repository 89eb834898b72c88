package com.zendavel.qnote.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zendavel.common.debug.DebugLog;

/**
 * Turns a picked file's Uri into a local file path.
 */
public class PathUtility {

	/**
	 * A file Uri gives its path; a content Uri gives the file path its provider reports, or null
	 * when it reports none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					path = cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			DebugLog.log("PathUtility: no path for " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
