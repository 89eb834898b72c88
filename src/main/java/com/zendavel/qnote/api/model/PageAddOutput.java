/*
 * Receives the ids a page/mk reply returns for the new page and for the book and note holding it;
 * page_id is the one read back.
 */
package com.zendavel.qnote.api.model;

/**
 * Reply of page/mk.
 */
public class PageAddOutput {
	private int book_id;
	private int note_id;
	private int page_id;

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}

	public int getPage_id() {
		return page_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}
}
