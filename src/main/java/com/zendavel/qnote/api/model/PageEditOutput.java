package com.zendavel.qnote.api.model;

/**
 * Reply of page edit. On a collision (208) only the server's version is set. The version is set
 * as version_id and read as getVersion().
 */
public class PageEditOutput {
	private int book_id;
	private int note_id;
	private int page_id;
	private int version_id;

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}

	public void setVersion_id(int version_id) {
		this.version_id = version_id;
	}

	public int getVersion() {
		return version_id;
	}
}
