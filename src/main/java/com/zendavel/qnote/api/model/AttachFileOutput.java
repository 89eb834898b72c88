/*
 * Holds one attachment reply. file_id, file_name, file_size and file_url are filled through
 * setters. ext, file_time and mime have only getters, so they return null, 0 and null as
 * constructed.
 */
package com.zendavel.qnote.api.model;

/**
 * Reply of attachement/add. ext, file_time and mime are not in that reply, so they stay unset.
 */
public class AttachFileOutput {
	private String file_id;
	private String file_name;
	/**
	 * This is an int, so it cannot hold a size above 2,147,483,647.
	 */
	private int file_size;
	private String file_url;
	private String ext;
	private long file_time;
	private String mime;

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public int getFile_size() {
		return file_size;
	}

	public void setFile_size(int file_size) {
		this.file_size = file_size;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	public String getExt() {
		return ext;
	}

	public long getFile_time() {
		return file_time;
	}

	public String getMime() {
		return mime;
	}
}
