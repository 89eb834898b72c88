package com.zendavel.qnote.api.model;

/**
 * A page sent through sync/upload, with the same page[...] fields as page/mk. Tags are numbered
 * in the order they are added.
 */
public class PageUploadDataInput extends UploadDataInput {
	private int tagCount = 0;

	public PageUploadDataInput() {
		params.put("data_type", "page");
	}

	public void setNote_id(int note_id) {
		params.put("page[note_id]", note_id);
	}

	public void setPage_name(String page_name) {
		params.put("page[page_name]", page_name);
	}

	public void setPage_type(int page_type) {
		params.put("page[page_type]", page_type);
	}

	public void setSource_url(String source_url) {
		params.put("page[source_url]", source_url);
	}

	public void setSort(int sort) {
		params.put("page[sort]", sort);
	}

	public void addTag(String tag) {
		params.put("page[tag_list][" + tagCount + "]", tag);
		tagCount++;
	}
}
