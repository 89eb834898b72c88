/*
 * Tests the tag list of the tablet app. Each test puts tagged pages on the NAS with
 * NasSync.putPage, runs a full sync and opens the tag screen in the left layout. The rows helper
 * then reads the shown rows as letter groups and tag names. The first test checks the grouping,
 * opening a tag's pages and a merge when a tag is renamed to an existing name. The second renames
 * by the Enter key a tag whose name holds '&'. Both tests check the result in the local database
 * and in the NAS data.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.NasSync;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tag list, the pages of a tag, renaming a tag into another (merge). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TagTest {
	@After
	public void tearDown() {
		// Each test starts the sync service with NasSync.startService, so it is stopped here
		// before the next test.
		NasSync.stopService();
	}

	/**
	 * The tags of the NAS pages are listed by first letter; a tag opens the list of its pages;
	 * renaming "travel" to the existing "work" merges the two, here and on the NAS, and the list counts both pages.
	 */
	@Test
	public void tagsListTheirPagesAndMergeOnRename() throws Exception {
		TabletMainActivity main = TestNas.loginToMainScreen();
		// putPage returns the server page id, the key used for nas.pages and for
		// NasSync.localPageId.
		int trip = NasSync.putPage("Trip", "<p>Hello trip</p>", new String[] {"travel", "beach"});
		int work = NasSync.putPage("Work", "<p>Hello work</p>", new String[] {"work"});
		NasSync.startService();
		assertTrue(NasSync.fullSync(main));
		// The tag screen is opened through the slide-out block; it replaces the left fragment with
		// a TagFragment.
		main.slide();
		main.findViewById(R.id.tag_block).performClick();
		TestNas.idle();
		TagFragment tags = (TagFragment) main.getCurrentFragment(R.id.left_layout);
		final ExpandableListView list = (ExpandableListView) tags.getView().findViewById(R.id.tag_expandable_lsit);
		// Six rows are three letter groups and three tags: B with beach, T with travel and W with
		// work.
		assertTrue(TestNas.waitFor(() -> rows(list).size() == 6));
		assertEquals("[B, beach, T, travel, W, work]", rows(list).toString());

		// The index among the shown rows is used as the list position, which holds because the
		// whole list fits on screen from the top.
		int travel = rows(list).indexOf("travel");
		list.performItemClick(list.getChildAt(travel), travel, travel);
		assertTrue(TestNas.waitFor(() -> main.getCurrentFragment(R.id.left_layout) instanceof PageListFragment));
		PageListFragment pages = (PageListFragment) main.getCurrentFragment(R.id.left_layout);
		ListView pageList = (ListView) pages.getView().findViewById(R.id.pagelistview);
		// Only "Trip" carries "travel", so the list has exactly its page.
		assertEquals(1, pageList.getCount());
		// Column 0 of the page cursor row is the local page id.
		assertEquals(NasSync.localPageId(trip), ((android.database.Cursor) pageList.getItemAtPosition(0)).getInt(0));
		main.onBackPressed();
		TestNas.idle();

		list.getChildAt(rows(list).indexOf("travel")).findViewById(R.id.btn_tag_setting).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The first entry of the tag menu opens the rename dialog.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.rename_edittext)).setText("work");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Four rows remain: the "travel" row and its now-empty T group are gone.
		assertTrue(TestNas.waitFor(() -> rows(list).size() == 4));
		// The list changes before the NAS does, so the sync queue must drain before the NAS data
		// is read.
		assertTrue(NasSync.waitForQueue());

		NasData nas = TestNas.nas().getData();
		// The work page's only tag is the merge target: "Trip" must now hold it next to "beach",
		// two tags in all.
		int workTag = nas.pages.get(work).tagIds.iterator().next();
		assertTrue(nas.pages.get(trip).tagIds.contains(workTag));
		assertEquals(2, nas.pages.get(trip).tagIds.size());
		// The local "work" tag keeps the NAS tag id in st_id, and both pages map to it locally.
		assertEquals(workTag, NasSync.intValue("SELECT st_id FROM Tag WHERE tag_name='work'"));
		assertEquals(2, NasSync.count("SELECT * FROM PageTagMap, Tag WHERE tag_id=ct_id AND tag_name='work'"));
		// The list is shown again so its counts are reloaded; the merged tag must count 2.
		main.showTagList();
		assertTrue("the list counts the merged tag's pages", TestNas.waitFor(() -> rows(list).contains("work")
				&& "2".equals(((TextView) list.getChildAt(rows(list).indexOf("work")).findViewById(R.id.tag_item_count)).getText().toString())));
	}

	/** Enter in the rename box renames a tag whose name holds an '&' on the NAS too (its old name is sent once escaped). */
	@Test
	public void renameByEnterKeyReachesNas() throws Exception {
		TabletMainActivity main = TestNas.loginToMainScreen();
		// The "&" in the tag name makes the rename send an old name that needs escaping.
		int page = NasSync.putPage("Lab", "<p>Lab</p>", new String[] {"R&D"});
		NasSync.startService();
		assertTrue(NasSync.fullSync(main));
		main.showTagList();
		assertTrue(TestNas.waitFor(() -> main.getCurrentFragment(R.id.left_layout) instanceof TagFragment));
		final ExpandableListView list = (ExpandableListView) main.getCurrentFragment(R.id.left_layout).getView().findViewById(R.id.tag_expandable_lsit);
		assertTrue(TestNas.waitFor(() -> rows(list).contains("R&D")));

		list.getChildAt(rows(list).indexOf("R&D")).findViewById(R.id.btn_tag_setting).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_edittext);
		name.setText("Research");
		// A key-down of Enter in the field is the only confirm; no dialog button is pressed.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(TestNas.waitFor(() -> rows(list).contains("Research")));
		assertTrue(NasSync.waitForQueue());

		NasData nas = TestNas.nas().getData();
		// The page's tag on the NAS must carry the new name.
		assertEquals("Research", nas.tags.get(nas.pages.get(page).tagIds.iterator().next()).name);
	}

	/** The texts of the list's rows: group letters and tag names. */
	private static List<String> rows(ExpandableListView list) {
		// Only the rows attached to the list are read. A row with a tag item view gives the tag
		// name, otherwise its group view gives the letter.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.tag_expandable_item);
			rows.add((text != null ? text : (TextView) row.findViewById(R.id.tag_expandable_group)).getText().toString());
		}
		return rows;
	}
}
