package com.zendavel.qnote.todolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The todo list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TodoListTest {

	/**
	 * Tasks kept on the NAS show grouped by page; search and the filters narrow them; a new task lands on the
	 * default task page and on the NAS; checking and unchecking it reach the NAS; a group's page button and expanding a group open its page.
	 */
	@Test
	public void todoListFromTheMainScreen() {
		// The server is saved before the NAS pages are seeded and before login, so the first sync
		// downloads the seeded tasks.
		TestNas.saveServer();
		NasData.User u = TestNas.nas().getData().findUser(TestNas.user());
		// Both tasks use the Normal class, yet "Call Bob" shows as [x], so the shown state follows
		// the qn_task attribute.
		TestNas.nas().getData().pages.get(u.taskPageId).content = body(li("t1", "checked", "Call Bob"));
		TestNas.nas().getData().pages.get(u.calendarPageId).content = body(li("t2", "unchecked", "Book room"));
		TabletMainActivity main = TestNas.logInToSavedServer();
		ServiceController<SyncService2> sync = TestNas.startSyncService();
		main.slide();
		main.findViewById(R.id.todoList).performClick();
		assertTrue(TestNas.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.left_layout) instanceof TodoListFragment));
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.explistview);
		// Groups are headed by page name; the calendar page's task gets its own group, listed
		// before To-Do.
		assertEquals("Calendar: Book room[ ]; To-Do: Call Bob[x]; ", shown(list));

		main.findViewById(R.id.add_task).performClick();
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.descrption_edit)).setText("Buy milk");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestNas.waitFor(() -> "unchecked".equals(nasTask(u, "Buy milk"))));
		// The new task goes to the default task page, so it is appended to the To-Do group after
		// "Call Bob".
		assertEquals("Calendar: Book room[ ]; To-Do: Call Bob[x] Buy milk[ ]; ", shown(list));

		((EditText) main.findViewById(R.id.searchItem)).setText("milk");
		// Searching drops every group with no match, so the Calendar group disappears entirely.
		assertEquals("To-Do: Buy milk[ ]; ", shown(list));
		((EditText) main.findViewById(R.id.searchItem)).setText("");

		// Group 1 is To-Do and child 1 is "Buy milk", since "Call Bob" is child 0; the second tap
		// at 506 unchecks it again.
		row(list, 1, 1).findViewById(R.id.checkbox_layout).performClick();
		assertTrue(TestNas.waitFor(() -> "checked".equals(nasTask(u, "Buy milk"))));
		assertEquals("Calendar: Book room[ ]; To-Do: Call Bob[x] Buy milk[x]; ", shown(list));
		row(list, 1, 1).findViewById(R.id.checkbox_layout).performClick();
		assertTrue(TestNas.waitFor(() -> "unchecked".equals(nasTask(u, "Buy milk"))));

		int calendarPage = DBUtilityAP.getDefaultCalendarClientPageID(main, DBUtilityAP.getCurrentSettingID(main));
		// Group 0 is Calendar, so its page button followed by the confirm dialog must make the
		// calendar page current.
		list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.view_task_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestNas.idle();
		assertEquals(calendarPage, main.getCurPageID());

		main.findViewById(R.id.search_filter).performClick();
		View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		filter.findViewById(R.id.not_complete_checkbox).performClick();
		// With the not-complete box ticked, the checked "Call Bob" is hidden and "Buy milk" stays,
		// because 506 unchecked it.
		assertEquals("Calendar: Book room[ ]; To-Do: Buy milk[ ]; ", shown(list));
		// Row 3 of the filter list brings up the page chooser dialog read on the next line.
		clickItem((ListView) filter.findViewById(R.id.filter_listview), 3);
		ListView pages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		int taskPage = DBUtilityAP.getDefaultTaskClientPageID(main, DBUtilityAP.getCurrentSettingID(main));
		for (int i = 0; i < pages.getCount(); i++) {
			// The chooser rows are matched by adapter item id against the local task page id, not
			// by position.
			if (pages.getItemIdAtPosition(i) == taskPage) {
				clickItem(pages, i);
			}
		}
		// Both filters now apply: only unfinished tasks of the To-Do page are left.
		assertEquals("To-Do: Buy milk[ ]; ", shown(list));

		// Position 0 of the expandable list is the only remaining group header, To-Do, and tapping
		// it opens that page.
		clickItem(list, 0);
		assertEquals(taskPage, main.getCurPageID());
		sync.destroy();
	}

	private static String body(String markup) {
		return "<html><head></head><body>" + markup + "</body></html>";
	}

	/** A task as the NAS keeps it in page content. */
	private static String li(String taskId, String state, String description) {
		return "<li class=\"qn_CheckItem_Normal\" qn_task=\"" + state + "\" task_id=\"" + taskId + "\">" + description + "</li>";
	}

	/** "checked" or "unchecked": the task as the NAS holds it on the default task page; null when it has none. */
	private static String nasTask(NasData.User u, String description) {
		// The description goes into the pattern unquoted, so it must contain no regex
		// metacharacters. [^>]* skips attributes such as task_id that follow qn_task; for
		// li("t1","checked","Call Bob") the result is "checked". Only the first match counts.
		Matcher m = Pattern.compile("qn_task=\"(\\w+)\"[^>]*>" + description + "</li>").matcher(TestNas.nas().getData().pages.get(u.taskPageId).content);
		return m.find() ? m.group(1) : null;
	}

	/** The list as shown: "page: task[x] task[ ]; " per group. */
	private static String shown(ExpandableListView list) {
		// For example, the To-Do group with one checked task gives "To-Do: Call Bob[x]; ". Every
		// group, the last included, ends with "; ", and an empty adapter gives "".
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			View group = list.getExpandableListAdapter().getGroupView(g, false, null, list);
			sb.append(((TextView) group.findViewById(R.id.lblListHeader)).getText()).append(':');
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				View row = row(list, g, c);
				sb.append(' ').append(((TextView) row.findViewById(R.id.lblListItem)).getText());
				sb.append(((CheckBox) row.findViewById(R.id.childCheckBox)).isChecked() ? "[x]" : "[ ]");
			}
			sb.append("; ");
		}
		return sb.toString();
	}

	private static View row(ExpandableListView list, int group, int child) {
		// A null convertView makes the adapter build a fresh row, so taps go to a newly made view
		// bound to that item.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	/** Taps the row at position as the list itself does. */
	private static void clickItem(ListView list, int position) {
		// The adapter's item id is passed, as a real tap would pass it; idle then lets any dialog
		// or navigation the tap queued run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		TestNas.idle();
	}
}
