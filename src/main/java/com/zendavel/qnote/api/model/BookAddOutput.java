/*
 * Holds the IDs and names of the book, note and page that book/mk created. Each is filled through
 * its setter, and book_id is the only field with a getter.
 */
package com.zendavel.qnote.api.model;

/**
 * Reply of book/mk: the new book with its default note and page.
 */
public class BookAddOutput {
	private int book_id;
	private String book_name;
	private int note_id;
	private String note_name;
	private int page_id;
	private String page_name;

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}

	public void setNote_name(String note_name) {
		this.note_name = note_name;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}

	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}
}
