/*
 * Describes one book's metadata and is the base of GetBookListOutput, which adds the book's note
 * list. Each accessor keeps the field's underscore, so by bean naming rules setBook_id maps to the
 * property book_id. The two times and enable are boxed and can be null when absent, while the
 * other numbers and is_default fall back to 0 or false.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * One book of a dump/meta or book/list reply. Times are epoch milliseconds; enable 0 means deleted.
 */
public class DumpBookMetaOutput {
	private int book_id;
	private String book_name;
	private String color;
	/**
	 * Unboxing a null create_time or update_time into a long, for example in a comparison, throws
	 * NullPointerException, so these need a null check first.
	 */
	private Long create_time;
	private Long update_time;
	private String creator;
	private boolean is_default;
	private int sort;
	private int authority;
	private int book_type;
	private int ver;
	private int coauthor_count;
	private List<CoAuthor> coAuthorList;
	/**
	 * Boxed, so a missing value stays null, which differs from 0; writing enable == 0 against a
	 * null Integer unboxes it and throws NullPointerException.
	 */
	private Integer enable;

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public void setColor(String color) {
		this.color = color;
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

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public boolean getIs_default() {
		return is_default;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getAuthority() {
		return authority;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	public int getBook_type() {
		return book_type;
	}

	public void setBook_type(int book_type) {
		this.book_type = book_type;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public void setCoauthor_count(int coauthor_count) {
		this.coauthor_count = coauthor_count;
	}

	public List<CoAuthor> getCoAuthorList() {
		return coAuthorList;
	}

	public void setCoAuthorList(List<CoAuthor> coAuthorList) {
		this.coAuthorList = coAuthorList;
	}

	public Integer getEnable() {
		return enable;
	}

	public void setEnable(Integer enable) {
		this.enable = enable;
	}
}
