/*
 * Drives the tablet main screen's slide menu against the test NAS. The test logs in, puts a "Trip"
 * page on the NAS, starts sync and runs a full sync. It then checks the book count, the editor
 * intents of the four quick buttons, the view switches, and the recent-pages pager. Last, it
 * checks the device language stored on the NAS user before and after a locale change.
 * showsAfterClick opens the menu before each tap and waits for the fragment, because switching
 * views completes asynchronously.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.NasSync;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.BookFragment;
import com.zendavel.qnote.bookview.FileFragment;
import com.zendavel.qnote.bookview.PageFragment;
import com.zendavel.qnote.bookview.PageListFragment;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.bookview.TagFragment;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.todolist.TodoListFragment;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The slide menu behind the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SlideMenuTest {
	/**
	 * Captured when the test instance is built, before the test changes the default locale, so
	 * tearDown can restore it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		NasSync.stopService();
		// Locale.setDefault is JVM-wide, so without this the zh-TW set near the end of the test
		// would carry into later tests.
		Locale.setDefault(locale);
	}

	/**
	 * The four quick buttons open the editor in the default note, the menu switches the views,
	 * shows the book count and the pages read last (one opens that page), and the device language
	 * reaches the NAS, again after it changes.
	 */
	@Test
	public void menuOpensEditorViewsAndRecentPagesAndSendsLanguage() throws Exception {
		ActivityController<TabletMainActivity> controller = NasSync.loginToMainScreen();
		TabletMainActivity main = controller.get();
		int spid = NasSync.putPage("Trip", "<p>Hello trip</p>", null);
		NasSync.startService();
		assertTrue(NasSync.fullSync(main));
		NasData.User user = TestNas.nas().getData().findUser(TestNas.user());
		// After the first full sync the NAS user already holds the device language, here "en".
		assertEquals("en", user.lang);

		main.slide();
		assertEquals("1", ((TextView) main.findViewById(R.id.book_count)).getText().toString());
		main.slide();
		// The intent carries the client-side note id, so the NAS default note id (sn_id) is first
		// mapped to its local cn_id row.
		int defaultNote = NasSync.intValue("SELECT cn_id FROM NoteTable WHERE sn_id=" + user.defaultNoteId);
		int[] buttons = { R.id.btn_new_page, R.id.btn_new_photo, R.id.btn_new_voice, R.id.btn_attachment };
		for (int i = 0; i < buttons.length; i++) {
			main.slide();
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// start caused by its own button.
			Intent editor = shadowOf(main).getNextStartedActivity();
			assertEquals(QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
			Bundle args = editor.getBundleExtra("pageEditorBundle");
			// The page type follows button order: new page gives 1, photo 2, voice 3, attachment
			// 4.
			assertEquals(i + 1, args.getInt("pageType"));
			assertEquals(defaultNote, args.getInt("noteID"));
		}

		assertTrue(showsAfterClick(main, R.id.tag_block, R.id.left_layout, TagFragment.class));
		assertTrue(showsAfterClick(main, R.id.todoList, R.id.left_layout, TodoListFragment.class));
		assertTrue(showsAfterClick(main, R.id.fileList, R.id.right_layout, FileFragment.class));
		assertTrue(showsAfterClick(main, R.id.all_books, R.id.left_layout, BookFragment.class));

		// the pages read last are in the menu, newest first, and open from there
		int cpid = NasSync.localPageId(spid);
		// Waiting for the queue after each read makes the two reads land in a fixed order, which
		// the newest-first check below depends on.
		main.readPage(cpid, true);
		assertTrue(NasSync.waitForQueue());
		// The task page is known by its server id, so it is looked up locally by sp_id to get
		// cp_id.
		main.readPage(NasSync.intValue("SELECT cp_id FROM PageTable WHERE sp_id=" + user.taskPageId), true);
		assertTrue(NasSync.waitForQueue());
		main.slide();
		TestNas.idle();
		ViewPager recent = (ViewPager) main.findViewById(R.id.recent_viewpager);
		assertEquals(2, recent.getChildCount());
		// The To-Do page was read last, so it is at index 0 and Trip is at index 1.
		assertEquals("To-Do", ((TextView) recent.getChildAt(0).findViewById(R.id.recent_title)).getText().toString());
		assertEquals("Trip", ((TextView) recent.getChildAt(1).findViewById(R.id.recent_title)).getText().toString());
		// Tapping the Trip entry must open the page list on the left, with that page current and
		// shown on the right.
		recent.getChildAt(1).performClick();
		assertTrue(TestNas.waitFor(() -> main.getCurrentFragment(R.id.left_layout) instanceof PageListFragment));
		assertEquals(cpid, main.getCurPageID());
		assertTrue(main.getCurrentFragment(R.id.right_layout) instanceof PageFragment);

		Locale.setDefault(Locale.TAIWAN);
		// A pause/resume cycle is enough to send the changed language; the NAS stores it as
		// "zh-TW".
		controller.pause().resume();
		assertTrue(NasSync.waitForQueue());
		assertEquals("zh-TW", user.lang);
	}

	/** Opens the menu, taps item and waits for a fragment of type in container. */
	private static boolean showsAfterClick(TabletMainActivity main, int item, int container, Class<?> type) {
		main.slide();
		main.findViewById(item).performClick();
		return TestNas.waitFor(() -> type.isInstance(main.getCurrentFragment(container)));
	}
}
