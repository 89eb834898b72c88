package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.bookview.TabletMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The splash (QNote) and the router (DummyActivity) open the server list or the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SplashTest {

	/** With no current server both open the saved-server list and queue nothing. */
	@Test
	public void noCurrentServerOpensServerList() {
		TestNas.saveServer();

		assertEquals(LoginActivity.class.getName(), routerTarget().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), splashTarget().getComponent().getClassName());
		assertEquals(0, fullSyncActions());
	}

	/** With a current server both open the main screen, and each queues a full sync. */
	@Test
	public void currentServerOpensMainScreenAndQueuesFullSync() {
		int settingId = TestNas.saveServer();
		ContentValues cv = new ContentValues();
		cv.put("Settings_Current_User", 1);
		DBUtilityAP.updateSettings(RuntimeEnvironment.getApplication(), settingId, cv);

		assertEquals(TabletMainActivity.class.getName(), routerTarget().getComponent().getClassName());
		assertEquals(TabletMainActivity.class.getName(), splashTarget().getComponent().getClassName());
		assertEquals(2, fullSyncActions());
		GlobalSettingsApplication app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
		assertEquals(settingId, app.getSettingID());
		assertEquals(TestNas.nas().getBaseUrl(), app.getHost());
	}

	/** The launcher activity, as the system starts it; returns the intent it opens after the splash time. */
	private static Intent splashTarget() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		QNote splash = Robolectric.buildActivity(QNote.class, launch).setup().get();
		Intent next = TestNas.waitForStartedActivity(splash);
		assertNotNull("the splash opened nothing", next);
		return next;
	}

	private static Intent routerTarget() {
		DummyActivity router = Robolectric.buildActivity(DummyActivity.class).setup().get();
		return shadowOf(router).getNextStartedActivity();
	}

	private static int fullSyncActions() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QNoteProvider.uriSyncMeta, null,
				"sync_action = 4096", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
