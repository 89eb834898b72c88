// Test helpers for the books, notes and page list screens: the sync service, rows, popup menus, dialogs, the stand-in's data.
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.syncservice.SyncService2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

final class Screen {
	private Screen() {
	}

	/** Starts SyncService2 as the system would, so queued changes reach the stand-in. */
	static void startSync() {
		TestNas.startSyncService();
		TestNas.idle();
	}

	/** Waits (bounded) until every queued sync action is done and the stand-in's data holds; fails otherwise. */
	static void waitNas(String what, Predicate<NasData> condition) {
		NasData data = TestNas.nas().getData();
		assertTrue(what, TestNas.waitFor(() -> {
			Cursor queued = RuntimeEnvironment.getApplication().getContentResolver().query(QNoteProvider.uriSyncMeta, null, null, null, null);
			int count = queued.getCount();
			queued.close();
			synchronized (data) {
				return count == 0 && condition.test(data);
			}
		}));
	}

	/** Waits (bounded) until every queued sync action is done. */
	static void synced() {
		waitNas("sync queue done", d -> true);
	}

	/**
	 * Waits (bounded, the main looper held) until a change queued from a background task is in the
	 * sync queue, so the service sees it with whatever was queued just before: the refresh a screen
	 * queues on its way back would otherwise run first and overwrite the change not yet sent.
	 */
	static void queued(int action) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QNoteProvider.uriSyncMeta, null, "sync_action = ?",
					new String[] { String.valueOf(action) }, null);
			boolean found = c.getCount() > 0;
			c.close();
			if (found) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("action " + action + " not queued");
	}

	/** The stand-in's enabled book of that name owned by the current user, or null. */
	static NasData.Book book(NasData data, String name) {
		for (NasData.Book b : data.books.values()) {
			if (b.enabled && b.name.equals(name) && data.user(b.uid).name.equals(TestNas.user())) {
				return b;
			}
		}
		return null;
	}

	/** The stand-in's enabled note of that name of the current user, or null. */
	static NasData.Note note(NasData data, String name) {
		for (NasData.Note n : data.notes.values()) {
			if (n.enabled && n.name.equals(name) && data.user(n.uid).name.equals(TestNas.user())) {
				return n;
			}
		}
		return null;
	}

	/** The stand-in's enabled page of that name of the current user, or null. */
	static NasData.Page page(NasData data, String name) {
		for (NasData.Page p : data.pages.values()) {
			if (p.enabled && p.name.equals(name) && data.user(p.uid).name.equals(TestNas.user())) {
				return p;
			}
		}
		return null;
	}

	/** The shown row of list (or a list row's descendant) whose TextView textId reads text. */
	static View row(ViewGroup list, int textId, String text) {
		View[] found = new View[1];
		TestNas.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = (TextView) list.getChildAt(i).findViewById(textId);
				if (t != null && t.getText().toString().equals(text)) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			// a long list shows part of its rows: page on, round the list
			if (list instanceof ListView && list.getChildCount() > 0) {
				ListView l = (ListView) list;
				l.setSelection((l.getFirstVisiblePosition() + l.getChildCount()) % l.getCount());
			}
			return false;
		});
		assertNotNull("row " + text, found[0]);
		return found[0];
	}

	/** Taps a row of a list, as the list does for a touch on it. */
	static void tap(AbsListView list, View row) {
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		TestNas.idle();
	}

	/** Long-presses a row of a list; returns whether the list's listener took it. */
	static boolean longPress(AbsListView list, View row) {
		int position = list.getPositionForView(row);
		boolean taken = list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		TestNas.idle();
		return taken;
	}

	/** The entries (string ids) of the popup menu the button opens; the menu is closed again. */
	static List<Integer> menuEntries(View button) {
		button.performClick();
		TestNas.idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		List<Integer> entries = new ArrayList<Integer>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			entries.add((Integer) menu.getAdapter().getItem(i));
		}
		popup.dismiss();
		TestNas.idle();
		return entries;
	}

	/**
	 * Clicks the menu button, then the entry named by the string id, in the popup menu it opens;
	 * the menu is opened again (bounded) until the entry is there, as a state change may still be on its way.
	 */
	static void menu(View button, int entry) {
		ListView[] menu = new ListView[1];
		int[] at = { -1 };
		assertTrue("no menu entry " + entry, TestNas.waitFor(() -> {
			button.performClick();
			TestNas.idle();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			menu[0] = (ListView) popup.getContentView();
			for (int i = 0; i < menu[0].getAdapter().getCount(); i++) {
				if (((Integer) menu[0].getAdapter().getItem(i)) == entry) {
					at[0] = i;
					return true;
				}
			}
			popup.dismiss();
			return false;
		}));
		menu[0].performItemClick(menu[0].getAdapter().getView(at[0], null, menu[0]), at[0], at[0]);
		TestNas.idle();
	}

	/** The latest shown dialog. */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("dialog", d);
		return (AlertDialog) d;
	}

	/** Types text into the latest dialog's EditText (the one with id, or its view) and presses OK. */
	static void typeAndOk(int editId, String text) {
		AlertDialog d = dialog();
		EditText edit = (EditText) (editId == 0 ? shadowOf(d).getView() : d.findViewById(editId));
		edit.setText(text);
		ok();
	}

	/** Presses the positive button of the latest dialog. */
	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestNas.idle();
	}
}
