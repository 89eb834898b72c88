/*
 * Holds the reply of reading one note: the same thirteen fields as DumpNoteMetaOutput minus ver
 * and enable. Values are set through setters and shown through toString.
 */
package com.zendavel.qnote.api.model;

/**
 * Reply of note/item-N/read. Times are epoch milliseconds.
 */
public class ReadNoteOutput {
	private int note_id;
	private String note_name;
	private String creator;
	private int note_type;
	private int default_page_type;
	private boolean is_default;
	/**
	 * The two times are boxed and may stay null, while the other numbers default to 0 and
	 * is_default to false.
	 */
	private Long create_time;
	private Long update_time;
	private int page_number;
	private String color;
	private int book_id;
	private String book_name;
	private int sort;

	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}

	public void setNote_name(String note_name) {
		this.note_name = note_name;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setNote_type(int note_type) {
		this.note_type = note_type;
	}

	public void setDefault_page_type(int default_page_type) {
		this.default_page_type = default_page_type;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
	}

	public void setCreate_time(Long create_time) {
		this.create_time = create_time;
	}

	public void setUpdate_time(Long update_time) {
		this.update_time = update_time;
	}

	public void setPage_number(int page_number) {
		this.page_number = page_number;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	@Override
	public String toString() {
		// Prints all thirteen fields in declaration order; for a note with id 7 and no times the
		// output includes note_id=7, create_time=null and update_time=null.
		return "ReadNoteOutput [note_id=" + note_id + ", note_name=" + note_name + ", creator=" + creator
				+ ", note_type=" + note_type + ", default_page_type=" + default_page_type + ", is_default=" + is_default
				+ ", create_time=" + create_time + ", update_time=" + update_time + ", page_number=" + page_number
				+ ", color=" + color + ", book_id=" + book_id + ", book_name=" + book_name + ", sort=" + sort + "]";
	}
}
