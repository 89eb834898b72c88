package com.zendavel.qnote.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the rows of the stack widget (QNoteWidgetStackView).
 */
public class StackWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
