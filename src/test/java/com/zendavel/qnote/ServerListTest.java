package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.login.servermanager.EditServer;
import com.zendavel.login.servermanager.SearchLocalServerList;
import com.zendavel.login.servermanager.component.UDPControllPoint;
import com.zendavel.login.vo.Server;
import com.zendavel.nas.NasDiscovery;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The saved-server list, adding, editing and deleting a server, and the LAN search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ServerListTest {

	/** The search goes to the stand-in's discovery answer, not to the LAN. */
	@Before
	public void pointDiscoveryAtStandIn() {
		NasDiscovery discovery = TestNas.nas().getDiscovery();
		// These are JVM-wide system properties, so they stay set after the test and are simply
		// overwritten before the next one.
		System.setProperty(UDPControllPoint.PROPERTY_DISCOVERY_ADDRESS, discovery.getAddress());
		System.setProperty(UDPControllPoint.PROPERTY_DISCOVERY_PORT, String.valueOf(discovery.getPort()));
	}

	/** The list shows each saved server with its name, host and user. */
	@Test
	public void listShowsSavedServers() {
		TestNas.saveServer();
		// Read between the two saves. The assertions below expect adapter row 0 to be this first
		// server, shown as "NAS " plus its user name.
		String first = TestNas.user();
		TestNas.saveServer();
		LoginActivity login = TestNas.openLoginScreen();

		ListView list = (ListView) login.findViewById(R.id.realServerListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("NAS " + first, text(row, R.id.textview_servername));
		assertEquals(TestNas.nas().getHost(), text(row, R.id.textview_hostip));
		assertEquals(first, text(row, R.id.textview_username));
	}

	/** "Add" on the list, then the search screen's manual add, saves the server typed in and logs in to it. */
	@Test
	public void addServerByHandLogsIn() {
		String user = "admin" + System.nanoTime();
		TestNas.nas().addUser(user, TestNas.PASSWORD);
		LoginActivity login = TestNas.openLoginScreen();
		login.findViewById(R.id.addServer).performClick();
		// The search screen is built from the intent the login screen recorded, so it carries
		// whatever extras login put there.
		Intent toSearch = shadowOf(login).getNextStartedActivity();
		ActivityController<SearchLocalServerList> searchScreen = Robolectric.buildActivity(SearchLocalServerList.class, toSearch).setup();
		SearchLocalServerList search = searchScreen.get();
		search.findViewById(R.id.manualAddServerButton).performClick();
		Intent toEdit = shadowOf(search).getNextStartedActivity();
		EditServer edit = Robolectric.buildActivity(EditServer.class, toEdit).setup().get();

		type(edit, R.id.server_name_edit, "Home NAS");
		type(edit, R.id.server_host_edit, TestNas.nas().getHost());
		type(edit, R.id.user_name_edit, user);
		type(edit, R.id.user_password_edit, TestNas.PASSWORD);
		// The advanced panel is opened and the auto-port checkbox clicked before the port is
		// typed; the test later expects this port in Settings_PORT.
		edit.findViewById(R.id.btn_setting_advence).performClick();
		edit.findViewById(R.id.auto_port_checkbox).performClick();
		type(edit, R.id.port_edit, String.valueOf(TestNas.nas().getPort()));
		edit.findViewById(R.id.doneButton).performClick();
		// Results travel back in reverse order of starting: edit to search first, then search to
		// login, which then goes on to start the main screen.
		passResultBack(edit, search, toEdit);
		passResultBack(search, login, toSearch);
		searchScreen.destroy();

		Intent main = TestNas.waitForStartedActivity(login);
		assertNotNull("the new server was not logged in to", main);
		assertEquals(TabletMainActivity.class.getName(), main.getComponent().getClassName());
		Cursor row = DBUtilityAP.queryCurrentSettingsCursor(login);
		assertTrue(row.moveToFirst());
		assertEquals("Home NAS", string(row, "Settings_NAS_Name"));
		assertEquals(user, string(row, "Settings_User_Name"));
		assertEquals(String.valueOf(TestNas.nas().getPort()), string(row, "Settings_PORT"));
		row.close();
	}

	/** A row's edit button opens the server; the changed name is saved, its learned addresses are kept, and the list shows it. */
	@Test
	public void editServerSavesChanges() {
		int settingId = TestNas.saveServer();
		// Settings_DDNS is written directly into the row before the edit screen opens, so the test
		// can check that saving the edit leaves it as it was.
		ContentValues learned = new ContentValues();
		learned.put("Settings_DDNS", "nas.example.net");
		DBUtilityAP.updateSettings(RuntimeEnvironment.getApplication(), settingId, learned);
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = screen.get();
		ListView list = (ListView) login.findViewById(R.id.realServerListView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_ServerMoreEdit).performClick();
		// Lets the work posted by the click run, so the edit intent has been recorded before it is
		// read.
		TestNas.idle();
		Intent toEdit = shadowOf(login).getNextStartedActivity();
		EditServer edit = Robolectric.buildActivity(EditServer.class, toEdit).setup().get();
		assertEquals(TestNas.user(), ((EditText) edit.findViewById(R.id.user_name_edit)).getText().toString());

		type(edit, R.id.server_name_edit, "Office NAS");
		edit.findViewById(R.id.doneButton).performClick();
		assertTrue(TestNas.waitFor(edit::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		Cursor row = DBUtilityAP.querySettingsCursor(login, settingId);
		assertEquals("Office NAS", string(row, "Settings_NAS_Name"));
		assertEquals(TestNas.nas().getHost(), string(row, "Settings_IP"));
		assertEquals("nas.example.net", string(row, "Settings_DDNS"));
		row.close();
		// The test relies on a pause and resume of the login screen to show the renamed row; the
		// list view is looked up again afterwards.
		screen.pause().resume();
		list = (ListView) login.findViewById(R.id.realServerListView);
		assertEquals("Office NAS", text(list.getAdapter().getView(0, null, list), R.id.textview_servername));
	}

	/** A long press on a row, "delete" and OK remove the server from the database and the list. */
	@Test
	public void deleteServerRemovesIt() {
		int kept = TestNas.saveServer();
		int deleted = TestNas.saveServer();
		LoginActivity login = TestNas.openLoginScreen();
		ListView list = (ListView) login.findViewById(R.id.realServerListView);
		// Row 1 is the second saved server, the one held in deleted; the long press brings up the
		// item menu.
		list.getAdapter().getView(1, null, list).performLongClick();
		TestNas.idle();

		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing ITEM_REMOVE from the menu opens a second dialog, and only its OK button removes
		// the server.
		shadowOf(menu).clickOnItem(LoginActivity.ITEM_REMOVE);
		TestNas.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list is expected to drop from 2 rows to 1, so the view is looked up anew on each
		// poll.
		assertTrue(TestNas.waitFor(() -> ((ListView) login.findViewById(R.id.realServerListView)).getAdapter().getCount() == 1));

		// 0 rows for the deleted id and 1 for the kept one show that only the chosen server left
		// the database.
		assertEquals(0, rows(deleted));
		assertEquals(1, rows(kept));
	}

	/** The search lists the stand-in; choosing it opens the add screen filled from it, which saves it. */
	@Test
	public void searchFindsStandInAndAddsIt() {
		ActivityController<SearchLocalServerList> searchScreen = Robolectric.buildActivity(SearchLocalServerList.class).setup();
		SearchLocalServerList search = searchScreen.get();
		ListView found = (ListView) search.findViewById(R.id.AutoSearchedServerListView);
		assertTrue("nothing found", TestNas.waitFor(() -> found.getVisibility() == View.VISIBLE));
		View row = found.getAdapter().getView(0, null, found);
		assertEquals(TestNas.nas().getServerName(), text(row, R.id.tv_name_autoscan));
		assertEquals(TestNas.nas().getHost(), text(row, R.id.tv_hostip));

		row.performClick();
		TestNas.idle();
		Intent toEdit = shadowOf(search).getNextStartedActivity();
		EditServer edit = Robolectric.buildActivity(EditServer.class, toEdit).setup().get();
		// Only the password is typed. Name, host, port and model come from the found server, and
		// the user name is expected to be "admin".
		type(edit, R.id.user_password_edit, TestNas.PASSWORD);
		edit.findViewById(R.id.doneButton).performClick();
		passResultBack(edit, search, toEdit);
		assertTrue(search.isFinishing());

		// The new setting id comes back in the search screen's result under FIELD_SETTINGS_ID; -1
		// means it was not set.
		int settingId = shadowOf(search).getResultIntent().getIntExtra("FIELD_SETTINGS_ID", -1);
		Cursor saved = DBUtilityAP.querySettingsCursor(search, settingId);
		assertEquals(TestNas.nas().getServerName(), string(saved, "Settings_NAS_Name"));
		assertEquals(TestNas.nas().getHost(), string(saved, "Settings_IP"));
		assertEquals(String.valueOf(TestNas.nas().getPort()), string(saved, "Settings_PORT"));
		assertEquals("admin", string(saved, "Settings_User_Name"));
		assertEquals(TestNas.nas().getModelName(), string(saved, "Settings_Nas_ModelName"));
		saved.close();
		searchScreen.destroy();
	}

	/** A server handed to the next screen (the "server" extra goes through a Parcel) keeps each of its LAN addresses. */
	@Test
	public void serverKeepsLanAddressesThroughParcel() {
		Server server = new Server();
		// Two addresses are given as one comma-separated string, so the parcel check covers more
		// than one entry.
		server.setLocalIP(server.ConverStringToIPList("192.168.1.5,10.0.0.5"));
		Parcel parcel = Parcel.obtain();
		server.writeToParcel(parcel, 0);
		// Rewinds the parcel to its start; otherwise createFromParcel would read from the end of
		// the written data.
		parcel.setDataPosition(0);

		Server copy = Server.CREATOR.createFromParcel(parcel);
		assertEquals(server.getLocalIP(), copy.getLocalIP());
		parcel.recycle();
	}

	/** Waits for the finishing screen to finish and hands its result to the screen that started it. */
	private static void passResultBack(Activity from, Activity to, Intent started) {
		// Waits first, so the result code and intent are read only once the screen has set them
		// and is finishing.
		assertTrue(TestNas.waitFor(from::isFinishing));
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		// Runs what the receiving screen posts while handling the result, such as starting its
		// next activity.
		TestNas.idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the settings rows for one id: 0 after a delete, 1 while the server is saved.
	 */
	private static int rows(int settingId) {
		Cursor c = DBUtilityAP.querySettingsCursor(RuntimeEnvironment.getApplication(), settingId);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String string(Cursor c, String column) {
		// Each call moves back to the first row, so several columns can be read from the same
		// cursor in any order.
		c.moveToFirst();
		return c.getString(c.getColumnIndex(column));
	}
}
