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
import android.widget.EditText;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Log in to a saved server. */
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

	/** A server saved without its password asks for it; the password typed in logs in. */
	@Test
	public void passwordNotRememberedIsAskedFor() {
		int settingId = TestNas.saveServer("", false);
		LoginActivity login = TestNas.openLoginScreen();
		TestNas.clickServer(login, 0);
		Dialog prompt = credentialsDialog();
		assertNotNull("password prompt", prompt);
		assertEquals(login.getString(R.string.noPassword), shadowOf(prompt).getTitle().toString());

		((EditText) prompt.findViewById(R.id.userPWD_edit)).setText(TestNas.PASSWORD);
		prompt.findViewById(R.id.manual_ok_button).performClick();
		assertNotNull("main screen", TestNas.waitForStartedActivity(login));
		assertEquals(settingId, DBUtilityAP.getCurrentSettingID(login));
	}

	/** A wrong saved password gets the credentials dialog and no login. */
	@Test
	public void wrongPasswordShowsCredentialsDialog() {
		TestNas.saveServer("wrong", true);
		LoginActivity login = TestNas.openLoginScreen();
		TestNas.clickServer(login, 0);
		Dialog dialog = credentialsDialog();
		assertNotNull("credentials dialog", dialog);
		assertEquals(login.getString(R.string.wrongUsernameorPassword), shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(-1, DBUtilityAP.getCurrentSettingID(login));
	}

	/** Waits for the shown dialog that asks for user name and password. */
	private static Dialog credentialsDialog() {
		final Dialog[] found = new Dialog[1];
		TestNas.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(R.id.manual_ok_button) != null) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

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
