package com.zendavel.qnote.api.model;

/**
 * Reply of calendar mk or edit: the holding page and its new version.
 */
public class CalendarSetOutput {
	private int page_id;
	private int ver;

	public int getPage_id() {
		return page_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}
}
