package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.bookview.BookUtility;
import com.zendavel.qnote.bookview.NoteUtility;
import com.zendavel.qnote.bookview.PageUtility;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.CollisionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The background sync service, started as the app starts it after the login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SyncServiceTest {
	private TabletMainActivity main;
	private ServiceController<SyncService2> service;

	@Before
	public void logInAndStartSync() {
		main = TestNas.loginToMainScreen();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SyncService2.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(SyncService2.class, started).create().startCommand(0, 1);
		assertTrue("the queue left by the login runs", TestNas.waitFor(() -> queued() == 0));
	}

	/** Waits for the sync work still under way: it runs on threads that outlive the test. */
	@After
	public void stopSync() {
		TestNas.waitFor(() -> queued() == 0 && SyncService2.isQueueClear());
		service.destroy();
		TestNas.nas().dropConnections(0);
	}

	/** A book and then a note in it, added on the tablet, reach the NAS one after the other. */
	@Test
	public void queuedChangesAreUploaded() {
		main.findViewById(R.id.add_book_button).performClick();
		confirm("Travel");
		assertTrue(TestNas.waitFor(() -> localBook("Travel") > 0));
		NoteUtility.addNote(main, localBook("Travel"));
		confirm("Plans");
		assertTrue(TestNas.waitFor(() -> "Travel".equals(nasBookOfNote("Plans"))));
	}

	/** A page added on another device comes down when the book is opened on the tablet. */
	@Test
	public void openingABookDownloadsItsPages() {
		phoneAddsPage("Shopping");
		openBook("My Notebook");
		assertTrue(TestNas.waitFor(() -> localPage("Shopping") > 0));
	}

	/** An edit of a page changed meanwhile on another device opens the collision dialog; OK brings both versions down. */
	@Test
	public void staleEditOpensCollisionDialog() {
		int spid = phoneAddsPage("Trip");
		openBook("My Notebook");
		assertTrue(TestNas.waitFor(() -> localPage("Trip") > 0));
		PageEditInput edit = new PageEditInput();
		edit.setPage_name("Trip");
		edit.setContent("<html><head></head><body><p>by phone</p></body></html>");
		edit.setVer(1);
		assertEquals("the phone edits the page", 0, new PageApi(TestNas.nas().getBaseUrl()).edit(phone(), spid, edit).getStatus().intValue());

		PageUtility.renamePage(main, localPage("Trip"), "Trip");
		confirm("Trip on tablet");
		Intent collision = TestNas.waitForStartedActivity(main);
		assertNotNull("collision dialog", collision);
		assertEquals(CollisionDialog.class.getName(), collision.getComponent().getClassName());
		CollisionDialog dialog = Robolectric.buildActivity(CollisionDialog.class, collision).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestNas.idle();
		assertTrue(dialog.isFinishing());

		assertTrue("the page follows the NAS", TestNas.waitFor(() -> localPage("Trip") > 0 && String.valueOf(localContent("Trip")).contains("by phone")));
		assertTrue("the tablet's copy is in the conflicted note", TestNas.waitFor(() -> localId(QNoteProvider.uriPageTable,
				"page_name = ? AND p_noteid IN (SELECT cn_id FROM NoteTable WHERE note_type = 30003)", "Trip on tablet") > 0));
	}

	/** When the connection drops during an upload, the service logs in again and the upload goes on. */
	@Test
	public void lostConnectionLogsInAgain() {
		GlobalSettingsApplication app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
		String sid = app.getUser_2().getSid();
		TestNas.nas().dropConnections(1);
		BookUtility.renameBook(main, localBook("My Notebook"), "My Notebook");
		confirm("Diary");
		assertTrue(TestNas.waitFor(() -> "Diary".equals(nasBookName(nasUser().defaultBookId))));
		assertNotEquals("logged in again", sid, app.getUser_2().getSid());
	}

	/** Types name into the shown dialog and presses its OK button. */
	private static void confirm(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = dialog.findViewById(R.id.rename_edittext);
		if (text == null) {
			text = (EditText) shadowOf(dialog).getView();
		}
		text.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestNas.idle();
	}

	/** Taps the book's row in the book list, as a person opens a book. */
	private void openBook(String name) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.booklistview);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.bk_name);
			if (text != null && name.contentEquals(text.getText())) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no book row " + name);
	}

	private static NasData.User nasUser() {
		return TestNas.nas().getData().findUser(TestNas.user());
	}

	/** A session of the same user on another device (a phone). */
	private static String phone() {
		return TestNas.nas().getData().newSession(nasUser());
	}

	/** Another device adds a page to the default note; returns its id on the NAS. */
	private static int phoneAddsPage(String name) {
		PageAddInput page = new PageAddInput();
		page.setPage_name(name);
		page.setNote_id(nasUser().defaultNoteId);
		page.setContent("<html><head></head><body><p>" + name + "</p></body></html>");
		return new PageApi(TestNas.nas().getBaseUrl()).mk(phone(), page).getData().getPage_id();
	}

	private static String nasBookName(int id) {
		NasData data = TestNas.nas().getData();
		synchronized (data) {
			NasData.Book b = data.books.get(id);
			return b == null ? null : b.name;
		}
	}

	private static String nasBookOfNote(String note) {
		NasData data = TestNas.nas().getData();
		synchronized (data) {
			for (NasData.Note n : data.notes.values()) {
				if (n.name.equals(note) && n.uid == nasUser().uid) {
					return nasBookName(n.bookId);
				}
			}
			return null;
		}
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Rows still in the SyncMeta queue. */
	private static int queued() {
		Cursor c = context().getContentResolver().query(QNoteProvider.uriSyncMeta, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static int localBook(String name) {
		return localId(QNoteProvider.uriBookTable, "book_name = ?", name);
	}

	private static int localPage(String name) {
		return localId(QNoteProvider.uriPageTable, "page_name = ?", name);
	}

	private static String localContent(String name) {
		Cursor c = DBUtilityAP.queryPageByPageCID(context(), localPage(name));
		String content = DBUtilityAP.getFieldText(c, "p_content");
		c.close();
		return content;
	}

	/** The local id (first column) of the first row that matches, or -1. */
	private static int localId(Uri table, String selection, String... args) {
		Cursor c = context().getContentResolver().query(table, null, selection, args, null);
		int id = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return id;
	}
}
