/*
 * Describes one note's metadata, including the book it sits in and its page count, and is the base
 * of GetNoteListOutput. It follows the same pattern as DumpBookMetaOutput: underscore-named
 * accessors, boxed times and enable that may be null, and primitive numbers that default to 0.
 */
package com.zendavel.qnote.api.model;

/**
 * One note of a dump/meta or note list reply. Times are epoch milliseconds; enable 0 means deleted.
 */
public class DumpNoteMetaOutput {
	private int note_id;
	private String note_name;
	private String creator;
	/**
	 * note_type and default_page_type are kept as raw numbers; no mapping to names is made here.
	 */
	private int note_type;
	private int default_page_type;
	private boolean is_default;
	private Long create_time;
	private Long update_time;
	private int page_number;
	private String color;
	/**
	 * book_id and book_name carry the containing book's identity on each note, so a flat noteList
	 * from dump/meta can be grouped by book_id without reading the book itself.
	 */
	private int book_id;
	private String book_name;
	private int sort;
	private int ver;
	/**
	 * enable is boxed, so null means the reply had no value, which is distinct from 0 (deleted);
	 * unboxing a null enable throws NullPointerException.
	 */
	private Integer enable;

	public int getNote_id() {
		return note_id;
	}

	public void setNote_id(int note_id) {
		this.note_id = note_id;
	}

	public String getNote_name() {
		return note_name;
	}

	public void setNote_name(String note_name) {
		this.note_name = note_name;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public int getNote_type() {
		return note_type;
	}

	public void setNote_type(int note_type) {
		this.note_type = note_type;
	}

	public int getDefault_page_type() {
		return default_page_type;
	}

	public void setDefault_page_type(int default_page_type) {
		this.default_page_type = default_page_type;
	}

	public boolean getIs_default() {
		return is_default;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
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

	public void setPage_number(int page_number) {
		this.page_number = page_number;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public Integer getEnable() {
		return enable;
	}

	public void setEnable(Integer enable) {
		this.enable = enable;
	}
}
