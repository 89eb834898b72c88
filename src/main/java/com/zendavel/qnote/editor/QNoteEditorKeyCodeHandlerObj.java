package com.zendavel.qnote.editor;

/**
 * Message payload an edit text sends to the page layout for an Enter or Del key: the item it
 * belongs to, the selection, the key code and the text length before the key.
 */
public class QNoteEditorKeyCodeHandlerObj {
	QNoteEditorEditItemLayout editItem = null;
	private int start = 0;
	private int end = 0;
	private int keycode = 0;
	private int len = 0;

	public QNoteEditorKeyCodeHandlerObj() {
	}

	public QNoteEditorEditItemLayout getEditItem() {
		return editItem;
	}

	public void setEditItem(QNoteEditorEditItemLayout editItem) {
		this.editItem = editItem;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getKeycode() {
		return keycode;
	}

	public void setKeycode(int keycode) {
		this.keycode = keycode;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}
}
