package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J7: log in to a saved server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginTest {

	/** Tapping a saved server logs in, fills the local database from the NAS on the first login, and opens the main screen. */
	@Test
	public void firstLoginSyncsAndOpensMainScreen() {
		TabletMainActivity main = TestNas.loginToMainScreen();

		assertFalse(main.isFinishing());
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(bookNames(context, DBUtilityAP.getCurrentSettingID(context)).contains("My Notebook"));
	}

	// (branches added below)

	static List<String> bookNames(Context context, int settingId) {
		List<String> names = new ArrayList<String>();
		Cursor c = DBUtilityAP.queryAllBooksCursor(context, settingId);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("book_name")));
		}
		c.close();
		return names;
	}
}
