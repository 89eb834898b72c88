package com.zendavel.qnote.DataBase;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Inserts of rows that other helpers do not cover.
 */
public class DBInsertAPI {

	/**
	 * Inserts one TodoListTable row (a task); cv holds its column values.
	 * Returns the new todo_id. With bNotify false observers of the todo list are not told.
	 */
	public static long insertTodo(Context mContext, ContentValues cv, boolean bNotify) {
		Uri url = bNotify?QNoteProvider.uriTodoList:QNoteProvider.uriTodoList_NoNotify;
		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}
}
