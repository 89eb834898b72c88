/*
 * Carries the fields a caller fills in to create or change a calendar entry. Unlike the query
 * reply, start and end are strings rather than millisecond counts, and the text is named desc.
 */
package com.zendavel.qnote.api.model;

/**
 * Fields of a calendar entry sent by mk or edit.
 */
public class CalendarSetInput {
	private String start_date;
	private String end_date;
	private String desc;
	private String calendar_id;
	/**
	 * all_day is a primitive boolean, so it stays false unless setAll_day(true) is called.
	 */
	private boolean all_day;

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCalendar_id() {
		return calendar_id;
	}

	public void setCalendar_id(String calendar_id) {
		this.calendar_id = calendar_id;
	}

	public boolean getAll_day() {
		return all_day;
	}

	public void setAll_day(boolean all_day) {
		this.all_day = all_day;
	}
}
