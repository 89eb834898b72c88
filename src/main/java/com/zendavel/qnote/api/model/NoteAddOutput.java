package com.zendavel.qnote.api.model;

/**
 * Reply of note/mk: the new note and its first page.
 */
public class NoteAddOutput {
	private int note_id;
	private int page_id;

	public int getNote_id() {
		return note_id;
	}

	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}
}
