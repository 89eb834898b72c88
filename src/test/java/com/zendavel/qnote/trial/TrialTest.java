/*
 * Exercises trial mode from the login screen in three cases: entering trial offline, binding trial
 * data to a saved test NAS, and unbinding from the trial main screen's slide menu. enterTrial
 * returns the intent the trial button starts, and trialSettingId reads the trial settings row's
 * id. The other tests use that id for local checks through DBUtilityAP, and read NAS results from
 * its in-memory data. addTrialPage writes a page into the trial account's first note.
 * shownDialogTitled finds a showing alert by its title, which is how the bind and unbind dialogs
 * are reached and answered.
 */
package com.zendavel.qnote.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.PageInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Trial mode, binding the trial data to a NAS, unbinding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TrialTest {

	/** The trial button makes the trial account with its default book and note, marks it current and opens the main screen. */
	@Test
	public void trialButtonOpensMainScreenOffline() {
		LoginActivity login = TestNas.openLoginScreen();
		Intent main = enterTrial(login);
		assertEquals(TabletMainActivity.class.getName(), main.getComponent().getClassName());

		int trialId = trialSettingId(login);
		// Entering trial makes the trial settings row the current account.
		assertEquals(trialId, DBUtilityAP.getCurrentSettingID(login));
		assertTrue(((GlobalSettingsApplication) login.getApplication()).getIsTrialVersion());
		Cursor notes = DBUtilityAP.queryAllNotesCursor(login, trialId);
		assertTrue(notes.moveToFirst());
		// The trial account's first note carries the trial_note string as its name.
		assertEquals(login.getString(R.string.trial_note), notes.getString(notes.getColumnIndex("note_name")));
		notes.close();
		TabletMainActivity screen = Robolectric.buildActivity(TabletMainActivity.class, main).setup().get();
		// Only a trial main screen shows the bind layout in the sidebar.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sidebar_bind_layout).getVisibility());
	}

	/**
	 * A trial page is bound to a NAS: the bind screen logs in to a saved server, the trial book,
	 * note and page are uploaded to it, and after the success dialog the NAS account is current.
	 */
	@Test
	public void bindUploadsTrialDataToNas() {
		LoginActivity login = TestNas.openLoginScreen();
		enterTrial(login);
		int trialId = trialSettingId(login);
		// The page is added before the server is saved, so it is already in the local trial data
		// when binding uploads it.
		addTrialPage(login, trialId, "Trial page");
		int serverId = TestNas.saveServer();

		BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
		// Tapping the first saved server starts login and upload; the success dialog appears only
		// after that finishes, hence the wait.
		TestNas.clickServer(bind, 0);
		assertTrue("bind success dialog", TestNas.waitFor(() -> shownDialogTitled(bind.getString(R.string.bind_success_title)) != null));
		shownDialogTitled(bind.getString(R.string.bind_success_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull("main screen", TestNas.waitForStartedActivity(bind));

		NasData data = TestNas.nas().getData();
		NasData.User user = data.findUser(TestNas.user());
		NasData.Page page = null;
		for (NasData.Page p : data.pages.values()) {
			// The page is matched by owner uid and name; if several match, the last one found is
			// kept.
			if (p.uid == user.uid && p.name.equals("Trial page")) {
				page = p;
			}
		}
		assertNotNull("trial page on the NAS", page);
		assertEquals(bind.getString(R.string.trial_note), data.noteOf(page).name);
		// The trial book is uploaded as a book of its own rather than merged into the user's
		// default book.
		assertTrue(data.bookOf(page).id != user.defaultBookId);
		assertEquals(serverId, DBUtilityAP.getCurrentSettingID(bind));
		Cursor trial = DBUtilityAP.queryTrialSettingsCursor(bind);
		// The trial settings row records which NAS it was bound to, here the saved server's id.
		assertEquals(serverId, DBUtilityAP.getFieldID(trial, "Settings_TargetBindNasID"));
		trial.close();
	}

	/** Unbinding from the slide menu of the trial main screen forgets the bound NAS and marks the trial data as not uploaded. */
	@Test
	public void unbindFromSlideMenuResetsTrialData() {
		LoginActivity login = TestNas.openLoginScreen();
		Intent mainIntent = enterTrial(login);
		int trialId = trialSettingId(login);
		// Binding is faked in the database rather than through the network. The trial row gets a
		// target NAS, and every trial book gets a server book id and is marked synced, so unbind
		// has state to reset.
		ContentValues bound = new ContentValues();
		bound.put("Settings_TargetBindNasID", TestNas.saveServer());
		DBUtilityAP.updateSettings(login, trialId, bound);
		ContentValues uploaded = new ContentValues();
		uploaded.put("sb_id", 7);
		uploaded.put("bk_sync_done", 1);
		login.getContentResolver().update(QNoteProvider.uriBookTable_NoNotify, uploaded, "book_setingID = ?", new String[] { String.valueOf(trialId) });

		TabletMainActivity main = Robolectric.buildActivity(TabletMainActivity.class, mainIntent).setup().get();
		main.findViewById(R.id.slide_bind_setting).performClick();
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The bind-setting menu has three items; the third (position 2) brings up the unbind
		// dialog found by title next.
		assertEquals(3, menu.getCount());
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		shownDialogTitled(main.getString(R.string.unbind_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("unbind done", TestNas.waitFor(() -> {
			AlertDialog d = shownDialogTitled(main.getString(R.string.unbind_title));
			// The same title stays on the dialog, so success is detected by its message;
			// String.valueOf turns a null message into "null", which never equals the success
			// text.
			return d != null && main.getString(R.string.unbind_success).equals(String.valueOf(shadowOf(d).getMessage()));
		}));

		Cursor trial = DBUtilityAP.queryTrialSettingsCursor(main);
		// Unbinding sets the target NAS back to -1.
		assertEquals(-1, DBUtilityAP.getFieldID(trial, "Settings_TargetBindNasID"));
		trial.close();
		Cursor books = DBUtilityAP.queryNonSyncBook(main, trialId);
		// The trial book counts as not synced again, and its server book id is cleared to -1.
		assertEquals(1, books.getCount());
		assertEquals(-1, DBUtilityAP.getFieldID(books, "sb_id"));
		books.close();
	}

	/** Taps the trial button and waits for the main screen's intent. */
	static Intent enterTrial(LoginActivity login) {
		login.findViewById(R.id.trialButton).performClick();
		// The started intent is returned so callers can check its target or build the main screen
		// from it.
		Intent main = TestNas.waitForStartedActivity(login);
		assertNotNull("main screen", main);
		return main;
	}

	static void addTrialPage(Context context, int trialId, String name) {
		Cursor note = DBUtilityAP.queryAllNotesCursor(context, trialId);
		// The trial account's note comes from enterTrial, so the cursor is expected to hold at
		// least one row.
		note.moveToFirst();
		PageInfoData page = new PageInfoData();
		page.setNoteID(note.getInt(note.getColumnIndex("cn_id")));
		page.setBookID(note.getInt(note.getColumnIndex("n_bookid")));
		note.close();
		page.setSettingID(trialId);
		page.setPageName(name);
		page.setPageContent("<html><head></head><body><div>" + name + "</div></body></html>");
		// One timestamp is used for create, update and last-read time, so the page has no later
		// edit or read.
		String now = String.valueOf(System.currentTimeMillis());
		page.setCreateTime(now);
		page.setUpdateTime(now);
		page.setLastReadTime(now);
		DBUtilityAP.insertPage(context, page, false);
	}

	static AlertDialog shownDialogTitled(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf makes an untitled dialog compare as "null" instead of failing; a
			// dismissed dialog is skipped even if it once showed.
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static int trialSettingId(Context context) {
		Cursor c = DBUtilityAP.queryTrialSettingsCursor(context);
		// Reads the id column of the single trial settings row; the cursor is closed before
		// returning.
		int id = DBUtilityAP.getFieldID(c, "Settings_ID");
		c.close();
		return id;
	}
}
