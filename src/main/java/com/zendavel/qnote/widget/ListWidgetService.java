package com.zendavel.qnote.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the rows of the list widget (QNoteWidgetListView).
 */
public class ListWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListRemoteViewsFactory(getApplicationContext(), intent);
	}
}
