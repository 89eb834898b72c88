package com.zendavel.qnote.api.model;

/**
 * Reply of a task change: where the task lives and the page's new version.
 */
public class TaskSetOutput {
	private int book_id;
	private int note_id;
	private int page_id;
	private String task_id;
	private int ver;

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

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}
}
