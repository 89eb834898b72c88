package com.zendavel.qnote.editor;

/**
 * Marks the description of a calendar line.
 */
public class CalendarDescSapn extends CalendarSapn {

	public CalendarDescSapn() {
	}
}
