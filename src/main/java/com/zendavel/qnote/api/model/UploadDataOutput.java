/*
 * Reply bean whose Integer server_id stays null until it is set.
 */
package com.zendavel.qnote.api.model;

/**
 * Reply of sync/upload.
 */
public class UploadDataOutput {
	private Integer server_id;

	public Integer getServer_id() {
		return server_id;
	}

	public void setServer_id(Integer server_id) {
		this.server_id = server_id;
	}
}
