package com.zendavel.qnote.media;

import java.io.File;

/**
 * File helpers that work on a file or on a whole folder tree.
 */
public class FileUtility {

	/**
	 * Deletes the file, or the folder with everything in it. A missing file is ignored.
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Size in bytes of the file, or of every file under the folder; 0 for a missing file.
	 */
	public static long getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}
}
