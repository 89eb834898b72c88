/*
 * Carries a book's new name and co-author list for an edit or share. The list is stored and
 * returned as the same reference, so changes made to it after setting are seen by later readers.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * Fields of a book edit or share.
 */
public class BookEditInput {
	private String book_name;
	private List<CoAuthor> coauthor_list;

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public List<CoAuthor> getCoauthor_list() {
		return coauthor_list;
	}

	public void setCoauthor_list(List<CoAuthor> coauthor_list) {
		this.coauthor_list = coauthor_list;
	}
}
