/*
 * Holds the reply of reading one book: its name, color, times, creator, default flag, sort,
 * authority and co-author list. It carries a subset of DumpBookMetaOutput's fields but is a
 * separate class. Values go in through setters, and toString prints the state.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * Reply of book/item-N/read. Times are epoch milliseconds.
 */
public class ReadBookOutput {
	private int book_id;
	private String book_name;
	private String color;
	private Long create_time;
	private Long update_time;
	private String creator;
	private boolean is_default;
	private int sort;
	private int authority;
	private List<CoAuthor> coAuthorList;

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setCreate_time(Long create_time) {
		this.create_time = create_time;
	}

	public void setUpdate_time(Long update_time) {
		this.update_time = update_time;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	public void setCoAuthorList(List<CoAuthor> coAuthorList) {
		this.coAuthorList = coAuthorList;
	}

	@Override
	public String toString() {
		// Prints every field. A null time shows as create_time=null, and each CoAuthor in the list
		// prints in Object's default class@hash form because CoAuthor does not override toString.
		return "ReadBookOutput [book_id=" + book_id + ", book_name=" + book_name + ", color=" + color
				+ ", create_time=" + create_time + ", update_time=" + update_time + ", creator=" + creator
				+ ", is_default=" + is_default + ", sort=" + sort + ", authority=" + authority
				+ ", coAuthorList=" + coAuthorList + "]";
	}
}
