/*
 * Adds no behaviour to ScrollView. The three constructors pass straight through, so the view can
 * be built in code or inflated from layout XML, with or without a style.
 */
package com.zendavel.qnote.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that holds the editor page (R.id.editor_page_scroll).
 */
public class QNoteEditorScrollView extends ScrollView {

	public QNoteEditorScrollView(Context context) {
		super(context);
	}

	public QNoteEditorScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QNoteEditorScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
