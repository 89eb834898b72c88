/*
 * Describes one page's metadata, including its book and note, tags, summary and encryption flag.
 * It is the base of GetPageListOutput, GetTagPageOutput and ReadPageOutput. Its fields are
 * protected rather than private so that ReadPageOutput can fill public_link and encrypt_code,
 * which this class only exposes through getters, and can print fields in its own toString. Times
 * and enable are boxed and may be null; the other numbers default to 0.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * One page of a dump/meta, page list or tag page reply. Times are epoch milliseconds; enable 0 means
 * deleted. public_link and encrypt_code are only filled by a page read (ReadPageOutput).
 */
public class DumpPageMetaOutput {
	protected int page_id;
	protected String page_name;
	protected String creator;
	protected int page_type;
	protected String source_url;
	protected String cover_url;
	protected Long create_time;
	protected Long update_time;
	protected int book_id;
	protected int note_id;
	protected int sort;
	protected int authority;
	protected int ver;
	protected int app_type;
	/**
	 * Each element gives a tag's id and name. The getter returns this same list, so changes made
	 * through it show up in the object.
	 */
	protected List<GetPageListTagOutput> tag_list;
	protected String summary;
	/**
	 * encrypt is a plain int flag, while encrypt_code below holds a string that stays null unless
	 * a subclass sets it.
	 */
	protected int encrypt;
	protected Integer enable;
	/**
	 * Both stay null on every instance of this class and of its list subclasses, since only
	 * ReadPageOutput's setters assign them.
	 */
	protected String public_link;
	protected String encrypt_code;

	public int getPage_id() {
		return page_id;
	}

	public void setPage_id(int page_id) {
		this.page_id = page_id;
	}

	public String getPage_name() {
		return page_name;
	}

	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public int getPage_type() {
		return page_type;
	}

	public void setPage_type(int page_type) {
		this.page_type = page_type;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}

	public Long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Long create_time) {
		this.create_time = create_time;
	}

	public Long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Long update_time) {
		this.update_time = update_time;
	}

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public int getNote_id() {
		return note_id;
	}

	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public int getApp_type() {
		return app_type;
	}

	public void setApp_type(int app_type) {
		this.app_type = app_type;
	}

	public List<GetPageListTagOutput> getTag_list() {
		return tag_list;
	}

	public void setTag_list(List<GetPageListTagOutput> tag_list) {
		this.tag_list = tag_list;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(int encrypt) {
		this.encrypt = encrypt;
	}

	public Integer getEnable() {
		return enable;
	}

	public void setEnable(Integer enable) {
		this.enable = enable;
	}

	public String getPublic_link() {
		return public_link;
	}

	public String getEncrypt_code() {
		return encrypt_code;
	}
}
