/*
 * Describes one local change for sync by data type, server id, enabled flag, update time and
 * file_feature, set and read through plain accessors.
 */
package com.zendavel.qnote.api.model;

/**
 * One local change sent to sync. update_time is in milliseconds.
 */
public class SyncMetaInput {
	private String data_type;
	private int server_id;
	/**
	 * enabled is a primitive, so a change built without setEnabled(true) reports false; likewise
	 * server_id defaults to 0 and update_time to null.
	 */
	private boolean enabled;
	private Long update_time;
	private String file_feature;

	public String getData_type() {
		return data_type;
	}

	public void setData_type(String data_type) {
		this.data_type = data_type;
	}

	public int getServer_id() {
		return server_id;
	}

	public void setServer_id(int server_id) {
		this.server_id = server_id;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Long update_time) {
		this.update_time = update_time;
	}

	public String getFile_feature() {
		return file_feature;
	}

	public void setFile_feature(String file_feature) {
		this.file_feature = file_feature;
	}
}
