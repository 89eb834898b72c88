package com.zendavel.qnote.qcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.NasSync;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CalendarTest {

	/**
	 * The left-pane list shows the month's events kept on the NAS; an event added through the form lands on the
	 * NAS's default calendar page (also when the tablet is turned while the form is open), and an edit of it from the
	 * list reaches the NAS; the arrow moves to the month before.
	 */
	@Test
	public void calendarListAddsAndEditsEvents() {
		TestNas.saveServer();
		NasData.User u = TestNas.nas().getData().findUser(TestNas.user());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		TestNas.nas().getData().pages.get(u.calendarPageId).content = "<html><head></head><body>"
				+ "<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"c1\"><span class=\"qn_calendar start\">" + today
				+ " 09:00</span> - <span class=\"qn_calendar end\">" + today + " 10:00</span> - <span class=\"qn_calendar desc\">Team meeting</span></div>"
				+ "</body></html>";
		ActivityController<TabletMainActivity> controller = TestNas.openMainScreen();
		TabletMainActivity main = controller.get();
		ServiceController<SyncService2> sync = TestNas.startSyncService();
		main.slide();
		main.findViewById(R.id.calendar).performClick();
		assertTrue(TestNas.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.left_layout) instanceof QCalendarFragment));
		ListView events = (ListView) main.findViewById(R.id.calendar_listview);
		assertTrue(TestNas.waitFor(() -> "[Team meeting]".equals(events(events).toString())));

		main.findViewById(R.id.calendar_add_btn).performClick();
		assertTrue(TestNas.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.image_layout) instanceof CalendarFragment));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertSame(main, controller.get());
		fillForm(main, "Dentist");
		assertTrue(TestNas.waitFor(() -> nasCalendar(u).contains(">Dentist</span>")));
		assertTrue(TestNas.waitFor(() -> events(events).contains("Dentist")));

		int dentist = events(events).indexOf("Dentist");
		events.performItemClick(events.getAdapter().getView(dentist, null, events), dentist, dentist);
		fillForm(main, "Dentist at 3");
		assertTrue(TestNas.waitFor(() -> nasCalendar(u).contains(">Dentist at 3</span>") && !nasCalendar(u).contains(">Dentist</span>")));
		assertTrue(TestNas.waitFor(() -> events(events).contains("Dentist at 3")));

		Calendar previous = Calendar.getInstance();
		previous.set(Calendar.DAY_OF_MONTH, 1);
		previous.add(Calendar.MONTH, -1);
		main.findViewById(R.id.calendar_prev_btn).performClick();
		assertEquals(new SimpleDateFormat("yyyy/MM").format(previous.getTime()), ((TextView) main.findViewById(R.id.calendar_month_title)).getText().toString());
		assertEquals(0, events.getCount());
		sync.destroy();
	}

	/**
	 * Waits for the event form over the screen and for the month download that opening it queued (as a person
	 * filling the form would), then writes the description and confirms.
	 */
	private static void fillForm(TabletMainActivity main, String description) {
		assertTrue(TestNas.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.image_layout) instanceof CalendarFragment));
		assertTrue(NasSync.waitForQueue());
		((EditText) main.findViewById(R.id.des_edit)).setText(description);
		main.findViewById(R.id.calendar_confirm).performClick();
	}

	private static String nasCalendar(NasData.User u) {
		return TestNas.nas().getData().pages.get(u.calendarPageId).content;
	}

	/** The descriptions of the listed events, in list order. */
	private static List<String> events(ListView events) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < events.getCount(); i++) {
			list.add(((Map<?, ?>) events.getItemAtPosition(i)).get("Description").toString());
		}
		return list;
	}
}
