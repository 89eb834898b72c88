/*
 * Collects the fields of a page edit. As in PageAddInput, all fields are reference types, so null
 * marks a field as absent; this class adds public_type and ver.
 */
package com.zendavel.qnote.api.model;

/**
 * Fields of page edit; a null field is not sent.
 */
public class PageEditInput {
	private String page_name;
	private String source_url;
	private Integer page_type;
	private String content;
	private Integer note_id;
	/**
	 * The tag array is stored and returned as the same object, not a copy.
	 */
	private String[] tag_list;
	private Integer public_type;
	/**
	 * ver is boxed, so an edit built without setVer keeps null here; PageEditOutput reports the
	 * version the server answers with.
	 */
	private Integer ver;

	public String getPage_name() {
		return page_name;
	}

	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}

	public String getSource_url() {
		return source_url;
	}

	public Integer getPage_type() {
		return page_type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getNote_id() {
		return note_id;
	}

	public void setNote_id(Integer note_id) {
		this.note_id = note_id;
	}

	public String[] getTag_list() {
		return tag_list;
	}

	public void setTag_list(String[] tag_list) {
		this.tag_list = tag_list;
	}

	public Integer getPublic_type() {
		return public_type;
	}

	public Integer getVer() {
		return ver;
	}

	public void setVer(Integer ver) {
		this.ver = ver;
	}
}
