package com.zendavel.qnote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterViewAnimator;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.DummyActivity;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.trial.LoginTrialAsyncTask;
import com.zendavel.qnote.utility.PageInfoData;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The three home-screen widgets, in trial mode with pages saved in the local database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowLauncherAdapter.class)
public class WidgetTest {
	private GlobalSettingsApplication app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Each update is applied into an AppWidgetHostView, as a launcher does, so that setRemoteAdapter takes.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
	}

	@Test
	public void widgetsShowRecentPagesAndOpenEditorModesAndPages() throws Exception {
		int settingID = loginTrial();
		int bookID = field(DBUtilityAP.queryAllBooksCursor(app, settingID), "cb_id");
		int noteID = field(DBUtilityAP.queryAllNotesCursor(app, settingID), "cn_id");
		savePage(settingID, bookID, noteID, "Shopping", 1000);
		int newest = savePage(settingID, bookID, noteID, "Meeting", 2000);

		View toolbar = widgets.getViewFor(widgets.createWidget(QNoteWidgetToolBar.class, R.layout.widget_toolbar_layout));
		View stack = widgets.getViewFor(widgets.createWidget(QNoteWidgetStackView.class, R.layout.widget_stackview_layout));
		View list = widgets.getViewFor(widgets.createWidget(QNoteWidgetListView.class, R.layout.widget_listview_layout));

		// Note, camera, record and attachment: each widget's buttons start WidgetDummyActivity in that mode,
		// and the main screen then opens the editor for a new page in it (trial: in the recent page's note).
		int[] buttons = {R.id.note_btn, R.id.photo_button, R.id.record_btn, R.id.attachment_btn};
		for (View widget : new View[] {toolbar, stack, list}) {
			for (int type = 1; type <= 4; type++) {
				widget.findViewById(buttons[type - 1]).performClick();
				Map<String, Intent> started = followWidgetLaunch();
				Bundle editor = started.get(QNoteEditorActivity.class.getName()).getBundleExtra("pageEditorBundle");
				assertEquals(type, editor.getInt("pageType"));
				assertEquals(noteID, editor.getInt("noteID"));
				assertEquals(bookID, editor.getInt("bookID"));
				assertEquals(-1, started.get(TabletMainActivity.class.getName()).getIntExtra("pageID", -1));
			}
		}

		// Stack and list show the recent pages from the database, newest first; a tap opens that page on the main
		// screen (a stack card is tapped on its image, a list row as an item).
		AdapterView<?> cards = stack.findViewById(R.id.widget_stackview);
		View card = ((AdapterViewAnimator) cards).getCurrentView();
		assertEquals(2, cards.getCount());
		assertEquals("Meeting", ((TextView) card.findViewById(R.id.recent_title)).getText().toString());
		card.findViewById(R.id.recent_img).performClick();
		assertOpensPage(newest);

		ListView rows = list.findViewById(R.id.widget_listview);
		rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 800, 600);
		assertEquals(2, rows.getCount());
		assertEquals("Meeting", ((TextView) rows.getChildAt(0).findViewById(R.id.page_title)).getText().toString());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertOpensPage(newest);
	}

	private void assertOpensPage(int pageID) {
		Map<String, Intent> started = followWidgetLaunch();
		Intent main = started.get(TabletMainActivity.class.getName());
		assertEquals(1, main.getIntExtra("tablet_show_index", -1));
		assertEquals(pageID, main.getIntExtra("pageID", -1));
		assertNull(started.get(QNoteEditorActivity.class.getName()));
	}

	/** Android makes a new provider object for each broadcast: the one that gets DISABLED must still remove the observers. */
	@Test
	public void disablingRemovesTheObserversRegisteredOnEnabling() {
		for (Class<?> provider : new Class<?>[] {QNoteWidgetStackView.class, QNoteWidgetListView.class}) {
			((AppWidgetProvider) ReflectionHelpers.callConstructor(provider)).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
			assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(QNoteProvider.uriPageTableForWidget).size());
			((AppWidgetProvider) ReflectionHelpers.callConstructor(provider)).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
			assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(QNoteProvider.uriPageTableForWidget).size());
			assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(QNoteProvider.uriSettingsForWidget).size());
		}
	}

	/** RemoteViewsService keeps one factory per service intent (compared as a filter): each stack widget needs its own. */
	@Test
	public void eachStackWidgetHasItsOwnServiceIntent() {
		int[] ids = widgets.createWidgets(QNoteWidgetStackView.class, R.layout.widget_stackview_layout, 2);
		Intent first = serviceIntent(widgets.getViewFor(ids[0]).findViewById(R.id.widget_stackview));
		Intent second = serviceIntent(widgets.getViewFor(ids[1]).findViewById(R.id.widget_stackview));
		assertFalse(first.filterEquals(second));
	}

	private int loginTrial() throws InterruptedException {
		Activity login = Robolectric.buildActivity(Activity.class).setup().get();
		new LoginTrialAsyncTask(app, login).execute();
		for (int i = 0; i < 100 && shadowOf(login).getNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		return DBUtilityAP.getCurrentSettingID(app);
	}

	private static int field(Cursor cursor, String name) {
		int value = DBUtilityAP.getFieldID(cursor, name);
		cursor.close();
		return value;
	}

	/** Saves a new page as the editor does (QNoteEditorActivity.savePage). */
	private int savePage(int settingID, int bookID, int noteID, String name, long time) {
		PageInfoData page = new PageInfoData();
		page.setSettingID(settingID);
		page.setBookID(bookID);
		page.setNoteID(noteID);
		page.setPageName(name);
		page.setSummary(name + " summary");
		page.setUpdateTime(String.valueOf(time));
		page.setLastReadTime(String.valueOf(time));
		return (int) DBUtilityAP.insertPage(app, page, false);
	}

	/**
	 * Follows a widget tap: WidgetDummyActivity hands over to DummyActivity; the main screen's base activity
	 * then resumes and runs WidgetToStartActivityMachine. Returns what that started, by class name.
	 */
	private Map<String, Intent> followWidgetLaunch() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent dummy = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetDummyActivity.class.getName(), dummy.getComponent().getClassName());
		Activity widgetDummy = Robolectric.buildActivity(WidgetDummyActivity.class, dummy).setup().get();
		assertEquals(DummyActivity.class.getName(), shadowOf(widgetDummy).getNextStartedActivity().getComponent().getClassName());
		Activity main = Robolectric.buildActivity(QSlidingFragmentActivity.class).setup().get();
		Map<String, Intent> started = new HashMap<String, Intent>();
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
			started.put(next.getComponent().getClassName(), next);
		}
		assertEquals(-1, app.getWidgetType());
		assertEquals(-1, app.getWidgetPageId());
		return started;
	}

	private static Intent serviceIntent(AdapterView<?> view) {
		return ((RemoteViewsAdapter) view.getAdapter()).getRemoteViewsServiceIntent();
	}

	/**
	 * The launcher's side of a collection widget, as on a device: the widget's RemoteViewsService gives a
	 * factory, which gets onCreate and then onDataSetChanged before its rows are asked for; rows are marked
	 * as collection items, as RemoteViewsService does.
	 */
	@Implements(RemoteViewsAdapter.class)
	public static class ShadowLauncherAdapter {
		@RealObject private RemoteViewsAdapter realAdapter;
		private RemoteViewsFactory factory;

		private RemoteViewsFactory factory() throws Exception {
			if (factory == null) {
				Intent intent = realAdapter.getRemoteViewsServiceIntent();
				Class<? extends RemoteViewsService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
				factory = Robolectric.buildService(type, intent).create().get().onGetViewFactory(intent);
				factory.onCreate();
				factory.onDataSetChanged();
			}
			return factory;
		}

		@Implementation protected boolean isDataReady() { return true; }
		@Implementation protected int getCount() throws Exception { return factory().getCount(); }
		@Implementation protected boolean isEmpty() throws Exception { return getCount() == 0; }
		@Implementation protected long getItemId(int position) throws Exception { return factory().getItemId(position); }
		@Implementation protected int getItemViewType(int position) { return 0; }
		@Implementation protected int getViewTypeCount() throws Exception { return factory().getViewTypeCount(); }
		@Implementation protected boolean hasStableIds() throws Exception { return factory().hasStableIds(); }
		@Implementation protected View getView(int position, View convertView, ViewGroup parent) throws Exception {
			RemoteViews row = factory().getViewAt(position);
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			return row.apply(parent.getContext(), parent);
		}
	}
}
