package com.zendavel.qnote.widget;

/**
 * Broadcast actions of the widget buttons and the extra that carries a recent page's id.
 */
public class WidgetUtility {
	public static final String QNOTE_WIDGET_NOTE = "com.zendavel.qnote.widget.QNOTE_WIDGET_NOTE";
	public static final String QNOTE_WIDGET_CAMERA = "com.zendavel.qnote.widget.QNOTE_WIDGET_CAMERA";
	public static final String QNOTE_WIDGET_RECORD = "com.zendavel.qnote.widget.QNOTE_WIDGET_RECORD";
	public static final String QNOTE_WIDGET_ATTACHMENT = "com.zendavel.qnote.widget.QNOTE_WIDGET_ATTACHMENT";
	public static final String QNOTE_WIDGET_RECENT = "com.zendavel.qnote.widget.QNOTE_WIDGET_RECENT";
	public static final String QNOTE_WIDGET_RECENT_ITEM = "com.zendavel.qnote.widget.QNOTE_WIDGET_RECENT_ITEM";
}
