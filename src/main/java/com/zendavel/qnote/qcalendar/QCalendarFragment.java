/*
 * onCreate points shownMonth at the first instant of the current month and registers one content
 * observer and one sync-done receiver. Each of these, onResume and the month arrows call
 * refreshList, which rebuilds eventList from the local database and notifies the SimpleAdapter.
 * fragmentOnResume only queues the server fetch; the list catches up when the sync-done broadcast
 * arrives. refreshList does nothing until onCreateView has built the adapter. onDestroy has to
 * undo both registrations, because the observer and the receiver are inner classes that hold this
 * fragment.
 */
package com.zendavel.qnote.qcalendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QFragment;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import com.zendavel.qnote.sync.SyncParameter;

/**
 * Left-pane list of the calendar events of one month, earliest first. The arrows change the
 * month, the add button opens CalendarFragment for a new event on the default calendar page, and
 * a tap on an event opens CalendarFragment to edit it. Events are fetched from the server a month
 * at a time (sync action 4103).
 */
public class QCalendarFragment extends QFragment {

	/**
	 * The host activity, cast later to Activity, FragmentActivity and possibly TabletMainActivity,
	 * so the host must be a FragmentActivity.
	 */
	private Context m_context = null;
	/**
	 * Its setting ID scopes the database queries made here.
	 */
	private GlobalSettingsApplication loginInfo = null;

	private LinearLayout slide_btn = null;
	private TextView monthTitle = null;
	private Button prevBtn = null;
	private Button nextBtn = null;
	private Button addBtn = null;
	private ListView calendarList = null;

	private SimpleAdapter adapter = null;
	/**
	 * This same list object is handed to the adapter, so refreshList changes it in place instead
	 * of replacing it.
	 */
	private ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
	/** First moment of the month shown. */
	private Calendar shownMonth = null;

	/**
	 * Kept so onDestroy can unregister it.
	 */
	private CalendarObserver calendarObserver = null;
	private BroadcastReceiver syncDoneReceiver = null;

	/**
	 * Asks the server for the events of the shown month (month counted from 1).
	 */
	@Override
	public void fragmentOnResume() {
		// Both fields are set in onCreate, so a call before then queues nothing. Calendar.MONTH
		// counts January as 0, so May 2024 (month 4) is sent as 2024, 5.
		if (m_context != null && shownMonth != null) {
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_CALENDAR_BY_MONTH,
					shownMonth.get(Calendar.YEAR), shownMonth.get(Calendar.MONTH) + 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_context = getActivity();
		loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
		// Clearing the day and time makes this the first instant of the month. Moving by whole
		// months from day 1 never clamps: from 31 January, adding a month would land on 28 or 29
		// February.
		shownMonth = Calendar.getInstance();
		shownMonth.set(Calendar.DAY_OF_MONTH, 1);
		shownMonth.set(Calendar.HOUR_OF_DAY, 0);
		shownMonth.set(Calendar.MINUTE, 0);
		shownMonth.set(Calendar.SECOND, 0);
		shownMonth.set(Calendar.MILLISECOND, 0);

		// Adding an event notifies the schedule table. Editing one notifies only the page table,
		// and a month download notifies neither, hence the sync-done broadcast.
		calendarObserver = new CalendarObserver();
		// Passing true also reports changes to URIs below this one.
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriSchedule, true, calendarObserver);
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriPageTable, true, calendarObserver);
		syncDoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			}
		};
		m_context.registerReceiver(syncDoneReceiver, new IntentFilter("sync_done_broadcast"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.qcalendar_fragment, container, false);

		slide_btn = (LinearLayout) view.findViewById(R.id.calendar_slide_btn);
		monthTitle = (TextView) view.findViewById(R.id.calendar_month_title);
		prevBtn = (Button) view.findViewById(R.id.calendar_prev_btn);
		nextBtn = (Button) view.findViewById(R.id.calendar_next_btn);
		addBtn = (Button) view.findViewById(R.id.calendar_add_btn);
		calendarList = (ListView) view.findViewById(R.id.calendar_listview);
		// Shown in place of the list while eventList is empty.
		calendarList.setEmptyView(view.findViewById(R.id.calendar_empty));

		// Maps the Description key from getScheduleInfoData and the Time key built in refreshList
		// onto the two text lines of each row.
		adapter = new SimpleAdapter(m_context, eventList, android.R.layout.simple_list_item_2,
				new String[] { "Description", "Time" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		calendarList.setAdapter(adapter);

		// New events go to the default calendar page; without one there is nowhere to add them.
		if (DBUtilityAP.getDefaultCalendarClientPageID(m_context, loginInfo.getSettingID()) <= 0) {
			addBtn.setVisibility(View.GONE);
		}

		setListener();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume to pick up changes made while the fragment was paused.
		refreshList();
	}

	@Override
	public void onDestroy() {
		// One call is enough, because the same observer instance was registered for both URIs.
		if (calendarObserver != null) {
			m_context.getContentResolver().unregisterContentObserver(calendarObserver);
		}
		if (syncDoneReceiver != null) {
			m_context.unregisterReceiver(syncDoneReceiver);
		}
		super.onDestroy();
	}

	private void setListener() {
		slide_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On any other host activity the tap does nothing.
				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity) m_context).slide();
				}
			}
		});

		prevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// refreshList shows the local events for the new month at once; fragmentOnResume
				// then queues the download, and the broadcast refreshes the list again when the
				// download is done.
				shownMonth.add(Calendar.MONTH, -1);
				refreshList();
				fragmentOnResume();
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shownMonth.add(Calendar.MONTH, 1);
				refreshList();
				fragmentOnResume();
			}
		});

		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The constructor without a tag opens the form for a new event.
				showCalendarForm(new CalendarFragment(m_context));
			}
		});

		calendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> event = eventList.get(position);
				// The list row carries only the calendar_id, so the full event is read back from
				// the database.
				Cursor cur = DBUtilityAP.queryCalendarByCalID(m_context, event.get("calendar_id"));
				// If the row is gone, for example because the event was deleted after the list was
				// built, the tap does nothing, but the cursor is still closed.
				if (cur.moveToFirst()) {
					Parameter.CalendarTag cTag = new Parameter.CalendarTag();
					cTag.calID = cur.getString(cur.getColumnIndex("c_calendar_id"));
					cTag.startTime = cur.getLong(cur.getColumnIndex("starttime"));
					cTag.endTime = cur.getLong(cur.getColumnIndex("endtime"));
					cTag.event = cur.getString(cur.getColumnIndex("descript"));
					// Any positive value counts as all day.
					cTag.allDay = cur.getInt(cur.getColumnIndex("c_all_day")) > 0;
					int cpid = cur.getInt(cur.getColumnIndex("pageid"));
					showCalendarForm(new CalendarFragment(m_context, cTag, cpid));
				}
				cur.close();
			}
		});
	}

	/**
	 * The form goes over the whole screen like the image viewers, on the back stack, so Back
	 * closes it. It removes itself on cancel or confirm.
	 */
	private void showCalendarForm(CalendarFragment form) {
		FragmentTransaction ft = ((FragmentActivity) m_context).getSupportFragmentManager().beginTransaction();
		// The host layout must contain R.id.image_layout.
		ft.add(R.id.image_layout, form);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Reloads the events that overlap the shown month, sorted by start.
	 */
	private void refreshList() {
		if (adapter == null) {
			return;
		}
		// For example "2024/05" for May 2024.
		monthTitle.setText(new SimpleDateFormat("yyyy/MM").format(shownMonth.getTime()));

		// Cloning leaves shownMonth untouched. The range runs from the first instant of the month
		// to the first instant of the next month, for example 1 May 00:00 to 1 June 00:00.
		Calendar monthEnd = (Calendar) shownMonth.clone();
		monthEnd.add(Calendar.MONTH, 1);
		ArrayList<HashMap<String, String>> list = DBUtilityAP.getScheduleInfoData(
				shownMonth.getTimeInMillis(), monthEnd.getTimeInMillis(), m_context, loginInfo.getSettingID());
		for (HashMap<String, String> event : list) {
			// For example "2024/05/03 10:00 - 11:00", or with the end date when it differs.
			String end = event.get("StartDate").equals(event.get("EndDate"))
					? event.get("EndTime") : event.get("EndDate") + " " + event.get("EndTime");
			event.put("Time", event.get("StartDate") + " " + event.get("StartTime") + " - " + end);
		}
		// Sorts on the joined text, so the order is chronological only while dates and times are
		// zero-padded as in the examples: "2024/05/0309:00" sorts before "2024/05/0310:00".
		Collections.sort(list, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> a, HashMap<String, String> b) {
				return (a.get("StartDate") + a.get("StartTime")).compareTo(b.get("StartDate") + b.get("StartTime"));
			}
		});
		// Filled in place because the adapter keeps a reference to eventList.
		eventList.clear();
		eventList.addAll(list);
		adapter.notifyDataSetChanged();
		DebugLog.log("QCalendarFragment: " + eventList.size() + " events");
	}

	private class CalendarObserver extends ContentObserver {
		public CalendarObserver() {
			// The Handler binds to the thread that creates it, here the one running onCreate, so
			// onChange runs on that thread, where refreshList may touch views.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshList();
		}
	}
}
