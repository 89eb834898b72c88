package com.zendavel.qnote.editor;

/**
 * Message payload for a selection change: the text styles found at the cursor.
 */
public class QNoteEditorSelectionHandlerObj {
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;

	public boolean getBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean getItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean getUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}
}
