package com.zendavel.qnote.editor;

/**
 * Marks the start time of a calendar line.
 */
public class CalendarStartSapn extends CalendarSapn {

	public CalendarStartSapn() {
	}
}
