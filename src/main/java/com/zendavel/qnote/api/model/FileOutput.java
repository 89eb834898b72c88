/*
 * Describes one file attached to a page: its id, name, size, time, extension and MIME type,
 * through plain accessors. ReadPageOutput holds a list of these.
 */
package com.zendavel.qnote.api.model;

/**
 * An attachment of a page read reply. file_time is a long as sent by the server.
 */
public class FileOutput {
	private String file_id;
	private String file_name;
	/**
	 * file_size is an int, so it holds at most 2,147,483,647, just under 2 GiB; larger sizes
	 * cannot be represented.
	 */
	private int file_size;
	private long file_time;
	private String ext;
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

	public long getFile_time() {
		return file_time;
	}

	public void setFile_time(long file_time) {
		this.file_time = file_time;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}
}
