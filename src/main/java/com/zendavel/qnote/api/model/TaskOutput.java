/*
 * Bean for one task, with plain getters and setters. The done state is an int rather than a
 * boolean, so callers test it as a number.
 */
package com.zendavel.qnote.api.model;

/**
 * One task: done flag, text and id.
 */
public class TaskOutput {
	/**
	 * Holds 0 until it is set, like any int field.
	 */
	private int is_done;
	private String description;
	private String taskID;

	public int getIs_done() {
		return is_done;
	}

	public void setIs_done(int is_done) {
		this.is_done = is_done;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}
}
