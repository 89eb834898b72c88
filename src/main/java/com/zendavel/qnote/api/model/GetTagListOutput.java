/*
 * Describes one tag from tag/list by its id, name, tag_user_id and tag_page_number, through plain
 * accessors.
 */
package com.zendavel.qnote.api.model;

/**
 * One tag of tag/list.
 */
public class GetTagListOutput {
	private int tag_id;
	private String tag_name;
	private int tag_user_id;
	/**
	 * Unlike GetPageListTagOutput, which names a tag on one page, this type lists a tag on its
	 * own; both numbers are primitive and read 0 when unset.
	 */
	private int tag_page_number;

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

	public int getTag_user_id() {
		return tag_user_id;
	}

	public void setTag_user_id(int tag_user_id) {
		this.tag_user_id = tag_user_id;
	}

	public int getTag_page_number() {
		return tag_page_number;
	}

	public void setTag_page_number(int tag_page_number) {
		this.tag_page_number = tag_page_number;
	}
}
