/*
 * Tests book handling through the real UI after a login through TestNas. Screen helpers find list
 * rows, open settings menus and fill dialogs. Results are checked on the NAS data with waitNas
 * predicates, so a change passes only once the sync service started by Screen.startSync has
 * uploaded it. The third test starts no sync and checks only what the screen offers.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.mobeta.android.dslv.DragSortListView;
import com.zendavel.nas.NasData;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Books with their notes; add, rename, share, sort and delete a book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BookTest {

	@Test
	public void booksWithNotesAddRenameShareSortDelete() {
		// The NAS object lives for the whole test JVM, so nanoTime gives the friend a name no
		// earlier test used.
		String friend = "friend" + System.nanoTime();
		// The friend must exist on the NAS before the share dialog lists members.
		TestNas.nas().addUser(friend, TestNas.PASSWORD);
		TabletMainActivity main = TestNas.loginToMainScreen();
		// Robolectric starts no service by itself, so without this call queued changes never reach
		// the NAS.
		Screen.startSync();
		View left = main.getCurrentFragment(R.id.left_layout).getView();
		ExpandableListView list = (ExpandableListView) left.findViewById(R.id.booklistview);

		// a book opens to its notes
		Screen.tap(list, Screen.row(list, R.id.bk_name, "My Notebook"));
		Screen.row(list, R.id.note_name, "My Note");

		left.findViewById(R.id.add_book_button).performClick();
		Screen.typeAndOk(0, "Travel");
		// Here d is the NAS data, so this waits for the upload, not for the local list.
		Screen.waitNas("added", d -> Screen.book(d, "Travel") != null);

		// The row is looked up again by name for each step, because the list rebuilds its rows
		// after every change.
		Screen.menu(Screen.row(list, R.id.bk_name, "Travel").findViewById(R.id.btn_book_setting), R.string.rename);
		Screen.typeAndOk(R.id.rename_edittext, "Trips");
		Screen.waitNas("renamed", d -> Screen.book(d, "Trips") != null);

		// while the share dialog is up, a spinner reports a selection after its layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The property is cleared in finally, so later tests in this JVM get the default spinner
		// behaviour even when the share fails.
		try {
			Screen.menu(Screen.row(list, R.id.bk_name, "Trips").findViewById(R.id.btn_book_setting), R.string.book_share);
			ListView members = (ListView) Screen.dialog().findViewById(R.id.share_member_listview);
			View member = Screen.row(members, R.id.share_member_name, friend);
			((Spinner) member.findViewById(R.id.share_spinner)).setSelection(2);
			// Idling lets the selection callback run before OK reads the chosen level.
			TestNas.idle();
			Screen.ok();
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		// The book's coauthors map goes from user name to share level, and the selection at index
		// 2 must arrive as SHARE_EDIT.
		Screen.waitNas("shared", d -> Integer.valueOf(NasData.SHARE_EDIT).equals(Screen.book(d, "Trips").coauthors.get(friend)));

		// long press a book: the sort screen; drag the first book below the second, then done
		View trips = Screen.row(list, R.id.bk_name, "Trips");
		assertTrue(Screen.longPress(list, trips));
		// The long press replaced the left fragment with the sort screen, so the view is fetched
		// again.
		View sortView = main.getCurrentFragment(R.id.left_layout).getView();
		((DragSortListView) sortView.findViewById(R.id.booklistview)).moveItem(0, 1);
		sortView.findViewById(R.id.doneButton).performClick();
		Screen.queued(8257);
		// The sort fields are compared on the NAS, so this holds only after the new order was
		// uploaded.
		Screen.waitNas("sorted", d -> Screen.book(d, "Trips").sort < Screen.book(d, "My Notebook").sort);

		Screen.menu(Screen.row(list, R.id.bk_name, "Trips").findViewById(R.id.btn_book_setting), R.string.book_delete);
		Screen.ok();
		// Screen.book gives null once the NAS no longer has a book of that name.
		Screen.waitNas("deleted", d -> Screen.book(d, "Trips") == null);
	}

	/** A name pasted with line breaks at its end adds the book, named without them. */
	@Test
	public void nameEndingInLineBreaksAddsBook() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		Screen.startSync();
		// No OK is pressed in this test: it expects text ending in line breaks to add the book on
		// its own, named Travel.
		main.getCurrentFragment(R.id.left_layout).getView().findViewById(R.id.add_book_button).performClick();
		((EditText) shadowOf(Screen.dialog()).getView()).setText("Travel\n\n");
		Screen.waitNas("added", d -> Screen.book(d, "Travel") != null);
	}

	/** The default book can't be deleted, the default note neither, and the system book isn't sorted. */
	@Test
	public void defaultAndSystemBooksStay() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		// No sync is started here, since only local menus and toasts are checked.
		TestNas.idle();
		ExpandableListView list = (ExpandableListView) main.getCurrentFragment(R.id.left_layout).getView().findViewById(R.id.booklistview);

		View book = Screen.row(list, R.id.bk_name, "My Notebook");
		// The default book's menu must hold exactly add note, rename and share, in that order,
		// with no delete entry.
		assertEquals(Arrays.asList(R.string.add_note, R.string.rename, R.string.book_share), Screen.menuEntries(book.findViewById(R.id.btn_book_setting)));
		Screen.tap(list, book);
		View note = Screen.row(list, R.id.note_name, "My Note");
		assertFalse(Screen.menuEntries(note.findViewById(R.id.btn_note_setting)).contains(R.string.note_delete));

		// The system book row is found by its localized name from R.string.system_book.
		assertTrue(Screen.longPress(list, Screen.row(list, R.id.bk_name, main.getString(R.string.system_book))));
		assertEquals(main.getString(R.string.system_book_sort), ShadowToast.getTextOfLatestToast());
		// A long press on the system book only shows the toast; the book list fragment stays in
		// place.
		assertTrue(main.getCurrentFragment(R.id.left_layout) instanceof BookFragment);
	}
}
