package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Re-login when the session is lost, the sync button, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SessionTest {

	/** After the NAS forgets the session, LoginAgain logs in anew and replies LoginStatus 3. */
	@Test
	public void loginAgainGetsNewSession() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		GlobalSettingsApplication app = (GlobalSettingsApplication) main.getApplication();
		String oldSid = app.getUser_2().getSid();
		assertTrue("LAN address stored", TestNas.waitFor(() -> !currentSetting(main, "Settings_Local_IP").isEmpty()));
		NasData data = TestNas.nas().getData();
		synchronized (data) {
			data.sessions.remove(oldSid);
		}

		final Bundle[] reply = new Bundle[1];
		new LoginAgain(main, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		}).login();
		assertTrue("reply", TestNas.waitFor(() -> reply[0] != null));
		assertEquals(3, reply[0].getInt("LoginStatus"));
		String newSid = app.getUser_2().getSid();
		assertNotEquals(oldSid, newSid);
		assertEquals(TestNas.user(), data.sessions.get(newSid).name);
		assertEquals(newSid, currentSetting(main, "Settings_NasAuthSid"));
	}

	/** The slide menu's sync button logs in to the notes server again and keeps the new user and session. */
	@Test
	public void syncButtonRefreshesUser() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		GlobalSettingsApplication app = (GlobalSettingsApplication) main.getApplication();
		String oldSid = app.getUser_2().getSid();

		main.findViewById(R.id.btn_slide_sync).performClick();
		assertTrue("new session", TestNas.waitFor(() -> !oldSid.equals(app.getUser_2().getSid())));
		NasData.User user = TestNas.nas().getData().sessions.get(app.getUser_2().getSid());
		assertEquals(TestNas.user(), user.name);
		assertEquals(user.uid, app.getUser_2().getUid());
		assertNotNull(app.getUser_2().getCookie());
	}

	/** Log out from the slide menu: no current account, the sync service stopped, back to the login screen. */
	@Test
	public void logoutReturnsToLoginScreen() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		GlobalSettingsApplication app = (GlobalSettingsApplication) main.getApplication();

		main.findViewById(R.id.logout2).performClick();
		// the login's queued uploads have not run (no sync service here), so this is the "unsynced data" confirmation
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_logout), confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestNas.idle();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(SyncService2.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(-1, DBUtilityAP.getCurrentSettingID(main));
		assertEquals(-1, app.getSettingID());
		assertNull(app.getUser_2());
	}

	private static String currentSetting(Context context, String column) {
		Cursor c = DBUtilityAP.queryCurrentSettingsCursor(context);
		String value = DBUtilityAP.getFieldText(c, column);
		c.close();
		return value;
	}

}
