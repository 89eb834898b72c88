/*
 * Groups the three lists a dump/meta reply returns, one each for books, notes and pages, with
 * elements typed to the shared metadata base classes.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * Reply of dump/meta: the changed books, notes and pages.
 */
public class GetDumpMetaOutput {
	/**
	 * Each list is null until its setter runs, and each getter hands back the same list object
	 * rather than a copy.
	 */
	private List<DumpBookMetaOutput> bookList;
	private List<DumpNoteMetaOutput> noteList;
	private List<DumpPageMetaOutput> pageList;

	public List<DumpBookMetaOutput> getBookList() {
		return bookList;
	}

	public void setBookList(List<DumpBookMetaOutput> bookList) {
		this.bookList = bookList;
	}

	public List<DumpNoteMetaOutput> getNoteList() {
		return noteList;
	}

	public void setNoteList(List<DumpNoteMetaOutput> noteList) {
		this.noteList = noteList;
	}

	public List<DumpPageMetaOutput> getPageList() {
		return pageList;
	}

	public void setPageList(List<DumpPageMetaOutput> pageList) {
		this.pageList = pageList;
	}
}
