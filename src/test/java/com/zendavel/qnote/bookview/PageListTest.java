/*
 * Tests the tablet page list against the NAS. Pages and notes are first made by direct API calls
 * with the session id from getUser_2, as if from another device. The UI then opens "My Notebook"
 * and "My Note" and works through the page menu. Each action is followed by Screen.waitNas, which
 * waits until the sync queue is empty and then checks the NAS data. The first test chains every
 * action on one page, so they must keep their order. The other two cover a wrong decrypt password
 * and a public link with a password. The openMyNote, seed, type and sort helpers are shared by the
 * tests.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.zendavel.nas.NasData;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The page list of a note: open, rename, image quality, encrypt, change password, decrypt, public link, sort, move, delete, restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PageListTest {

	/**
	 * Each step after the rename finds the page as "Alpha2". The move and restore steps rely on
	 * the "Other" note and on the user's default and trash note ids.
	 */
	@Test
	public void pageListOfANote() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		Screen.startSync();
		// pages made on the NAS by another device
		GlobalSettingsApplication app = (GlobalSettingsApplication) main.getApplication();
		// This session id authenticates the direct API calls below; none of them go through the
		// app's UI.
		String sid = app.getUser_2().getSid();
		// The user record supplies defaultBookId, defaultNoteId, trashNoteId and collisionNoteId,
		// which the later checks compare against.
		NasData.User user = TestNas.nas().getData().findUser(TestNas.user());
		// The note "Other" is the target of the move at the end.
		new NoteApi(app.getHost()).mk(sid, "Other", "#76af52", user.defaultBookId);
		// "Alpha" has one tag, which the rename check counts. Its image src lies under the app
		// host, and the quality change later rewrites it to carry "?type=small".
		seed(app, user.defaultNoteId, "Alpha", "<html><head></head><body><img src=\"" + app.getHost() + "data/page/1/a.jpg\" /></body></html>", "trip");
		seed(app, user.defaultNoteId, "Beta", "<html><head></head><body>text</body></html>");

		ListView list = openMyNote(main);

		// renamed before it is opened here: the NAS keeps its tags, and no conflict comes of it
		Screen.menu(Screen.row(list, R.id.page_title, "Alpha").findViewById(R.id.btn_page_setting), R.string.rename);
		Screen.typeAndOk(R.id.rename_edittext, "Alpha2");
		// A tag count still at 1 shows the rename kept the tag set on the page.
		Screen.waitNas("renamed", d -> Screen.page(d, "Alpha2") != null && Screen.page(d, "Alpha2").tagIds.size() == 1);
		// This takes the same lock on the NAS data that waitNas uses, since sync may update it at
		// the same time.
		synchronized (TestNas.nas().getData()) {
			// No page may land in the user's collision note after a rename of a page not yet
			// opened here.
			assertTrue("no conflict copy", TestNas.nas().getData().pages.values().stream().noneMatch(p -> p.noteId == user.collisionNoteId));
		}
		// No activity may have been started, so no collision dialog was shown.
		assertNull("no collision dialog", shadowOf(main).getNextStartedActivity());

		Screen.tap(list, Screen.row(list, R.id.page_title, "Alpha2"));
		assertTrue(main.getCurrentFragment(R.id.right_layout) instanceof PageFragment);

		Screen.menu(Screen.row(list, R.id.page_title, "Alpha2").findViewById(R.id.btn_page_setting), R.string.img_quality);
		RadioGroup qualities = (RadioGroup) Screen.dialog().findViewById(R.id.quality_select);
		((RadioButton) qualities.getChildAt(3).findViewById(R.id.img_quality_radio_btn)).setChecked(true);
		Screen.ok();
		Screen.waitNas("image quality", d -> Screen.page(d, "Alpha2").content.contains("a.jpg?type=small"));

		Screen.menu(Screen.row(list, R.id.page_title, "Alpha2").findViewById(R.id.btn_page_setting), R.string.encrypt_page);
		type(R.id.add_encrypt_page_pwd, "pw1");
		type(R.id.add_encrypt_page_pwd_confirm, "pw1");
		((CheckBox) Screen.dialog().findViewById(R.id.remember_password_checkBox)).setChecked(true);
		Screen.ok();
		// The NAS holds the password text itself as encryptCode, so the check compares it
		// directly.
		Screen.waitNas("encrypted", d -> "pw1".equals(Screen.page(d, "Alpha2").encryptCode));

		Screen.menu(Screen.row(list, R.id.page_title, "Alpha2").findViewById(R.id.btn_page_setting), R.string.change_pwd);
		type(R.id.old_pwd, "pw1");
		type(R.id.new_pwd, "pw2");
		type(R.id.new_pwd_confirm, "pw2");
		((CheckBox) Screen.dialog().findViewById(R.id.remember_password_checkBox)).setChecked(true);
		Screen.ok();
		Screen.waitNas("password changed", d -> "pw2".equals(Screen.page(d, "Alpha2").encryptCode));

		Screen.menu(Screen.row(list, R.id.page_title, "Alpha2").findViewById(R.id.btn_page_setting), R.string.decrypt);
		Screen.typeAndOk(R.id.decrypt_page_pwd, "pw2");
		Screen.waitNas("decrypted", d -> Screen.page(d, "Alpha2").encryptCode == null);

		Screen.menu(Screen.row(list, R.id.page_title, "Alpha2").findViewById(R.id.btn_page_setting), R.string.page_make_public);
		// The waitFor result is not asserted: it only gives the dialog time to build before OK is
		// pressed.
		TestNas.waitFor(() -> Screen.dialog().findViewById(R.id.require_password_checkBox) != null);
		Screen.ok();
		Screen.waitNas("public", d -> !Screen.page(d, "Alpha2").publicLink.isEmpty());
		// Once the page is public, a second dialog with a private button is shown. Pressing it and
		// then OK must clear publicLink.
		TestNas.waitFor(() -> Screen.dialog().findViewById(R.id.private_btn) != null);
		Screen.dialog().findViewById(R.id.private_btn).performClick();
		Screen.ok();
		Screen.waitNas("private", d -> Screen.page(d, "Alpha2").publicLink.isEmpty());

		// long press a page: the sort screen; drag the first page below the second, then done
		int alpha = sort(Screen.page(TestNas.nas().getData(), "Alpha2"));
		assertTrue(Screen.longPress(list, Screen.row(list, R.id.page_title, "Alpha2")));
		Screen.synced();
		View sortView = main.getCurrentFragment(R.id.left_layout).getView();
		((DragSortListView) sortView.findViewById(R.id.pagelistview)).moveItem(0, 1);
		sortView.findViewById(R.id.doneButton).performClick();
		// Only a change of the value is checked, not its direction.
		Screen.waitNas("sorted", d -> Screen.page(d, "Alpha2").sort != alpha);

		Screen.menu(Screen.row(list, R.id.page_title, "Beta").findViewById(R.id.btn_page_setting), R.string.move_to);
		// The move dialog's view is an expandable list: tapping the book opens it, and tapping the
		// note is the choice.
		ExpandableListView notes = (ExpandableListView) shadowOf(Screen.dialog()).getView();
		Screen.tap(notes, Screen.row(notes, R.id.bk_name, "My Notebook"));
		Screen.tap(notes, Screen.row(notes, R.id.note_name, "Other"));
		Screen.waitNas("moved", d -> Screen.page(d, "Beta").noteId == Screen.note(d, "Other").id);

		Screen.menu(Screen.row(list, R.id.page_title, "Alpha2").findViewById(R.id.btn_page_setting), R.string.page_delete);
		Screen.ok();
		// A deleted page stays enabled but moves to the user's trash note, so Screen.page still
		// finds it.
		Screen.waitNas("deleted", d -> Screen.page(d, "Alpha2").noteId == user.trashNoteId);

		// Going back replaces the page list with the book list, so the book list is looked up
		// again instead of reusing an old reference.
		main.onBackPressed();
		TestNas.idle();
		ExpandableListView books = (ExpandableListView) main.getCurrentFragment(R.id.left_layout).getView().findViewById(R.id.booklistview);
		Screen.tap(books, Screen.row(books, R.id.bk_name, main.getString(R.string.system_book)));
		Screen.tap(books, Screen.row(books, R.id.note_name, main.getString(R.string.trash_note)));
		ListView trash = (ListView) main.getCurrentFragment(R.id.left_layout).getView().findViewById(R.id.pagelistview);
		Screen.menu(Screen.row(trash, R.id.page_title, "Alpha2").findViewById(R.id.btn_page_setting), R.string.page_restore);
		// The restore must put the page back in its note from before the delete, the default note.
		Screen.waitNas("restored", d -> Screen.page(d, "Alpha2").noteId == user.defaultNoteId);
	}

	/** A wrong password doesn't decrypt a page: the NAS says so, the app shows it, the page stays locked; the right one decrypts. */
	@Test
	public void wrongPasswordKeepsPageEncrypted() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		Screen.startSync();
		GlobalSettingsApplication app = (GlobalSettingsApplication) main.getApplication();
		PageAddInput page = new PageAddInput();
		page.setNote_id(TestNas.nas().getData().findUser(TestNas.user()).defaultNoteId);
		page.setPage_name("Secret");
		page.setContent("<html><head></head><body>hidden</body></html>");
		page.setEncrypt_code("pw");
		// Status 0 is the success result; the page is created already encrypted with "pw".
		assertEquals(0, new PageApi(app.getHost()).mk(app.getUser_2().getSid(), page).getStatus().intValue());
		ListView list = openMyNote(main);

		Screen.menu(Screen.row(list, R.id.page_title, "Secret").findViewById(R.id.btn_page_setting), R.string.decrypt);
		Screen.typeAndOk(R.id.decrypt_page_pwd, "nope");
		// The wrong password must show the error_pwd toast, and the NAS must keep encryptCode
		// unchanged.
		assertTrue(TestNas.waitFor(() -> main.getString(R.string.error_pwd).equals(ShadowToast.getTextOfLatestToast())));
		Screen.waitNas("still encrypted", d -> "pw".equals(Screen.page(d, "Secret").encryptCode));

		Screen.menu(Screen.row(list, R.id.page_title, "Secret").findViewById(R.id.btn_page_setting), R.string.decrypt);
		Screen.typeAndOk(R.id.decrypt_page_pwd, "pw");
		Screen.waitNas("decrypted", d -> Screen.page(d, "Secret").encryptCode == null);
		// The success toast is checked after the NAS change, as the latest toast.
		assertTrue(TestNas.waitFor(() -> main.getString(R.string.successfully_decrypted).equals(ShadowToast.getTextOfLatestToast())));
	}

	/** A public link with a password: a non-ASCII password is refused and the dialog stays; an ASCII one is the link's pass code; the link is copied. */
	@Test
	public void publicLinkWithPassword() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		Screen.startSync();
		GlobalSettingsApplication app = (GlobalSettingsApplication) main.getApplication();
		seed(app, TestNas.nas().getData().findUser(TestNas.user()).defaultNoteId, "Shared", "<html><head></head><body>text</body></html>");
		ListView list = openMyNote(main);

		Screen.menu(Screen.row(list, R.id.page_title, "Shared").findViewById(R.id.btn_page_setting), R.string.page_make_public);
		TestNas.waitFor(() -> Screen.dialog().findViewById(R.id.require_password_checkBox) != null);
		// The dialog is kept in a variable so it can be checked after the refused OK press.
		AlertDialog ask = Screen.dialog();
		((CheckBox) ask.findViewById(R.id.require_password_checkBox)).setChecked(true);
		Screen.typeAndOk(R.id.password_editText, "pässword");
		// The non-ASCII password must leave the dialog open and its password field cleared.
		assertTrue(ask.isShowing());
		assertEquals("", ((EditText) ask.findViewById(R.id.password_editText)).getText().toString());
		Screen.typeAndOk(R.id.password_editText, "secret1");
		// The ASCII password becomes the page's passCode on the NAS together with a non-empty
		// publicLink.
		Screen.waitNas("public with a pass code", d -> !Screen.page(d, "Shared").publicLink.isEmpty() && Screen.page(d, "Shared").passCode.equals("secret1"));
		// After the page is made public, a result dialog shows the pass code in pwd_textview.
		TestNas.waitFor(() -> Screen.dialog().findViewById(R.id.pwd_textview) != null);
		assertEquals("secret1", ((TextView) Screen.dialog().findViewById(R.id.pwd_textview)).getText().toString());
		// The copy button puts the link on the system clipboard; its first item is read back.
		Screen.dialog().findViewById(R.id.clip_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		synchronized (TestNas.nas().getData()) {
			// The copied link must be the NAS base URL, "public/page/" and the page's publicLink.
			assertEquals(TestNas.nas().getBaseUrl() + "public/page/" + Screen.page(TestNas.nas().getData(), "Shared").publicLink, link);
		}
	}

	/**
	 * Taps the book and then its note. The note tap replaces the left fragment, so the page list
	 * is looked up only after it.
	 */
	private static ListView openMyNote(TabletMainActivity main) {
		ExpandableListView books = (ExpandableListView) main.getCurrentFragment(R.id.left_layout).getView().findViewById(R.id.booklistview);
		Screen.tap(books, Screen.row(books, R.id.bk_name, "My Notebook"));
		Screen.tap(books, Screen.row(books, R.id.note_name, "My Note"));
		return (ListView) main.getCurrentFragment(R.id.left_layout).getView().findViewById(R.id.pagelistview);
	}

	/**
	 * The API call must return status 0. With no tags given, tags is an empty array.
	 */
	private static void seed(GlobalSettingsApplication app, int snid, String name, String content, String... tags) {
		PageAddInput page = new PageAddInput();
		page.setNote_id(snid);
		page.setPage_name(name);
		page.setContent(content);
		page.setTag_list(tags);
		assertEquals(0, new PageApi(app.getHost()).mk(app.getUser_2().getSid(), page).getStatus().intValue());
	}

	/**
	 * Types into a field of the latest dialog only; the caller presses OK.
	 */
	private static void type(int id, String text) {
		((EditText) Screen.dialog().findViewById(id)).setText(text);
	}

	/**
	 * Reads the sort value under the NAS data lock, so it is not read during a sync write.
	 */
	private static int sort(NasData.Page p) {
		synchronized (TestNas.nas().getData()) {
			return p.sort;
		}
	}
}
