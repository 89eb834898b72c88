package com.zendavel.qnote.api.model;

/**
 * One change reported by sync, with the action to take.
 */
public class SyncMetaOutput extends SyncMetaInput {
	private String action;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
