/*
 * Holds one calendar entry returned by a calendar query: the holding page, its time span, text,
 * calendar id and all-day flag, each set and read through plain accessors.
 */
package com.zendavel.qnote.api.model;

/**
 * One calendar entry. Times are epoch milliseconds.
 */
public class CalendarQueryOutput {
	private int page_id;
	/**
	 * start_time and end_time are primitives, so a fresh object reads 0, the epoch itself; a
	 * one-hour entry has end_time - start_time = 3,600,000.
	 */
	private long start_time;
	private long end_time;
	private String description;
	private String calendar_id;
	private boolean all_day;

	public int getPage_id() {
		return page_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}

	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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
