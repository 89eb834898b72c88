/*
 * Holds the reply of reading one page: everything in DumpPageMetaOutput plus the body text, a pass
 * code, public type, last editor and attachment list. It fills the inherited public_link and
 * encrypt_code, which the base class can only read, by writing the protected fields directly.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * Reply of page/item-N/read: the page meta plus content, link, pass code and attachments.
 */
public class ReadPageOutput extends DumpPageMetaOutput {
	private String content;
	private String pass_code;
	private int public_type;
	private String last_editor;
	private List<FileOutput> attach_list;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPass_code() {
		return pass_code;
	}

	public void setPass_code(String pass_code) {
		this.pass_code = pass_code;
	}

	public void setPublic_type(int public_type) {
		this.public_type = public_type;
	}

	public void setLast_editor(String last_editor) {
		this.last_editor = last_editor;
	}

	public List<FileOutput> getAttach_list() {
		return attach_list;
	}

	public void setAttach_list(List<FileOutput> attach_list) {
		this.attach_list = attach_list;
	}

	public void setPublic_link(String public_link) {
		this.public_link = public_link;
	}

	public void setEncryptCode(String encrypt_code) {
		this.encrypt_code = encrypt_code;
	}

	@Override
	public String toString() {
		// Prints content in full, so a long page makes a long string. pass_code, encrypt_code and
		// summary are among the fields left out. Tags and attachments print in Object's default
		// form, since neither GetPageListTagOutput nor FileOutput overrides toString.
		return "ReadPageOutput [page_id=" + page_id + ", page_name=" + page_name + ", creator=" + creator
				+ ", page_type=" + page_type + ", note_id=" + note_id + ", book_id=" + book_id + ", ver=" + ver
				+ ", public_link=" + public_link + ", public_type=" + public_type + ", last_editor=" + last_editor
				+ ", tag_list=" + tag_list + ", attach_list=" + attach_list + ", content=" + content + "]";
	}
}
