/*
 * Groups the tasks of one page with the page's id and name and the ids of its book and note, as
 * one element of a task/list reply.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * The tasks of one page, from task/list.
 */
public class GetTaskListOutput {
	private int book_id;
	private int note_id;
	private int page_id;
	private String page_name;
	/**
	 * Null until set; the getter returns this same list.
	 */
	private List<TaskOutput> task_list;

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

	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}

	public List<TaskOutput> getTask_list() {
		return task_list;
	}

	public void setTask_list(List<TaskOutput> task_list) {
		this.task_list = task_list;
	}
}
