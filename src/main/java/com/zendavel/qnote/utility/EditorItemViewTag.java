package com.zendavel.qnote.utility;

/**
 * View tag of every editor row. tag is the row kind (1 checkbox, 2 numbered, 3 bullet, 4 text,
 * 5 image), number the shown number of a numbered row, level its indent. The image fields are set
 * for image rows added with a path and size.
 */
public class EditorItemViewTag {
	public int tag = -1;
	public int number = -1;
	public int level = 0;
	public String taskID = null;
	public String calendarID = null;
	public String imgPath = null;
	public int imgWidth = -1;
	public int imgHeight = -1;
}
