/*
 * Walks one note through the tablet book list: it is added to "My Notebook", renamed, coloured,
 * moved to a new book "Archive", reordered, deleted and restored from the trash, and then a second
 * note is deleted and the trash cleared. Each step acts on the UI through Screen helpers, then
 * waits in Screen.waitNas until the sync queue is empty and the NAS data shows the change. The
 * steps must keep this order, since each one finds its rows by the names and book the earlier
 * steps left.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.mobeta.android.dslv.DragSortListView;
import com.zendavel.nas.NasData;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Notes: add, rename, colour, move, sort, delete; the trash: restore all, clear. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NoteTest {

	@Test
	public void notesAndTrash() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		// Sync is started before any change so queued actions are sent; waitNas only passes once
		// the queue is empty.
		Screen.startSync();
		View left = main.getCurrentFragment(R.id.left_layout).getView();
		ExpandableListView list = (ExpandableListView) left.findViewById(R.id.booklistview);

		Screen.menu(Screen.row(list, R.id.bk_name, "My Notebook").findViewById(R.id.btn_book_setting), R.string.add_note);
		// The id 0 makes typeAndOk type into the dialog's own view, which for the add-note dialog
		// is the EditText itself.
		Screen.typeAndOk(0, "Ideas");
		Screen.waitNas("added", d -> Screen.note(d, "Ideas") != null);

		// Tapping the book row opens its group, so the note rows under it are shown for
		// Screen.row.
		Screen.tap(list, Screen.row(list, R.id.bk_name, "My Notebook"));
		Screen.menu(Screen.row(list, R.id.note_name, "Ideas").findViewById(R.id.btn_note_setting), R.string.rename);
		Screen.typeAndOk(R.id.rename_edittext, "Plans");
		Screen.waitNas("renamed", d -> Screen.note(d, "Plans") != null);

		Screen.row(list, R.id.note_name, "Plans").findViewById(R.id.color_area).performClick();
		((RadioButton) Screen.dialog().findViewById(R.id.color_red)).setChecked(true);
		Screen.ok();
		// Choosing the red button must store the colour as the string "#e25253" on the NAS.
		Screen.waitNas("coloured", d -> Screen.note(d, "Plans").color.equals("#e25253"));

		left.findViewById(R.id.add_book_button).performClick();
		Screen.typeAndOk(0, "Archive");
		Screen.waitNas("book added", d -> Screen.book(d, "Archive") != null);
		Screen.menu(Screen.row(list, R.id.note_name, "Plans").findViewById(R.id.btn_note_setting), R.string.move_to);
		ListView books = (ListView) shadowOf(Screen.dialog()).getView();
		Screen.tap(books, Screen.row(books, R.id.bk_name, "Archive"));
		// The ids are compared: the note's book must now be the new book "Archive".
		Screen.waitNas("moved", d -> Screen.note(d, "Plans").bookId == Screen.book(d, "Archive").id);

		// long press a note: the sort screen of its book; drag the first note below the second, then done
		Screen.tap(list, Screen.row(list, R.id.bk_name, "Archive"));
		assertTrue(Screen.longPress(list, Screen.row(list, R.id.note_name, "Plans")));
		Screen.synced();
		View sortView = main.getCurrentFragment(R.id.left_layout).getView();
		((DragSortListView) sortView.findViewById(R.id.notelistview)).moveItem(0, 1);
		sortView.findViewById(R.id.doneButton).performClick();
		// Only the relative sort values are checked: after the drag, "Plans" must have a smaller
		// one than "Untitled".
		Screen.waitNas("sorted", d -> Screen.note(d, "Plans").sort < Screen.note(d, "Untitled").sort);

		Screen.menu(Screen.row(list, R.id.note_name, "Plans").findViewById(R.id.btn_note_setting), R.string.note_delete);
		Screen.ok();
		// The note must be gone from the enabled notes, and exactly one page must be in the user's
		// trash note.
		Screen.waitNas("deleted", d -> Screen.note(d, "Plans") == null && trashed(d) == 1);

		// The trash note sits under the system book, and both are found by their string resources.
		Screen.tap(list, Screen.row(list, R.id.bk_name, main.getString(R.string.system_book)));
		View trash = Screen.row(list, R.id.note_name, main.getString(R.string.trash_note));
		Screen.menu(trash.findViewById(R.id.btn_note_setting), R.string.all_page_restore);
		Screen.ok();
		// Restoring all pages must empty the trash again.
		Screen.waitNas("restored", d -> trashed(d) == 0);

		Screen.tap(list, Screen.row(list, R.id.bk_name, "Archive"));
		Screen.menu(Screen.row(list, R.id.note_name, "Untitled").findViewById(R.id.btn_note_setting), R.string.note_delete);
		Screen.ok();
		// A count of 1 means the "Untitled" note also brought one page to the trash, so clearing
		// has something to remove.
		Screen.waitNas("deleted to the trash", d -> trashed(d) == 1);
		Screen.tap(list, Screen.row(list, R.id.bk_name, main.getString(R.string.system_book)));
		trash = Screen.row(list, R.id.note_name, main.getString(R.string.trash_note));
		Screen.menu(trash.findViewById(R.id.btn_note_setting), R.string.trash_clear);
		Screen.ok();
		Screen.waitNas("trash cleared", d -> trashed(d) == 0);
	}

	/** How many pages are in the current user's trash on the stand-in. */
	private static int trashed(NasData d) {
		int count = 0;
		for (NasData.Page p : d.pages.values()) {
			// A page counts when it is enabled, owned by the logged-in user and in that user's
			// trash note. waitNas calls this while holding the lock on d.
			if (p.enabled && d.user(p.uid).name.equals(TestNas.user()) && p.noteId == d.user(p.uid).trashNoteId) {
				count++;
			}
		}
		return count;
	}
}
