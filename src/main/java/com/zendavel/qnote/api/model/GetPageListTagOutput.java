/*
 * Names one tag on a page by id and name, plus a page_number; DumpPageMetaOutput keeps a list of
 * these in tag_list.
 */
package com.zendavel.qnote.api.model;

/**
 * A tag attached to a page.
 */
public class GetPageListTagOutput {
	private int page_number;
	private int tag_id;
	private String tag_name;

	public void setPage_number(int page_number) {
		this.page_number = page_number;
	}

	public int getTag_id() {
		return tag_id;
	}

	public void setTag_id(int tag_id) {
		this.tag_id = tag_id;
	}

	public String getTag_name() {
		return tag_name;
	}

	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}
}
