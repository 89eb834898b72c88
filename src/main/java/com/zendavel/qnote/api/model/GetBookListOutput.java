package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * One book of book/list, with its notes.
 */
public class GetBookListOutput extends DumpBookMetaOutput {
	private List<GetBookListOutputNote> note_list;

	public void setNote_list(List<GetBookListOutputNote> note_list) {
		this.note_list = note_list;
	}
}
