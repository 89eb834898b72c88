package com.zendavel.qnote.editor;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Marker span for the parts of a calendar line in an editor item. It changes nothing in how the
 * text is drawn; the subclasses tell which part (start, end, description) the text is.
 */
public class CalendarSapn extends CharacterStyle {

	public CalendarSapn() {
	}

	@Override
	public void updateDrawState(TextPaint tp) {
	}
}
