package com.zendavel.qnote.editor;

/**
 * Marks the end time of a calendar line.
 */
public class CalendarEndSapn extends CalendarSapn {

	public CalendarEndSapn() {
	}
}
