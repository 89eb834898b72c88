/*
 * Walks from the login screen through the about screens, building each one by hand. Each click
 * only records an intent in Robolectric's shadow; open() then takes that intent and builds the
 * activity from it, so every click must come before its open() call. Along the way the test checks
 * the version shown, the intro pager's page count and the feedback chooser. It also checks that a
 * click on the last screen's layout closes it.
 */
package com.zendavel.qnote.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The about screens, opened from the server list's info button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AboutTest {

	/** The info button opens the about hub with the app's version; its buttons open the four about screens, which show and close. */
	@Test
	public void aboutScreensOpenAndShow() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginInfo).performClick();
		// open reads login's next started intent, which exists only because of the info button
		// click just above.
		AboutQNotes about = open(AboutQNotes.class, login);
		// The expected version comes from the package manager at run time, so the check follows
		// whatever versionName the build carries.
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		assertEquals(version, ((TextView) about.findViewById(R.id.VersionInforatiomContent)).getText().toString());

		about.findViewById(R.id.btn_introduction).performClick();
		AboutIntroduction intro = open(AboutIntroduction.class, about);
		ViewPager pages = (ViewPager) intro.findViewById(R.id.image_slide_page);
		// The pager's adapter must report 6 pages, and the bottom view group below must hold the
		// same 6 children.
		assertEquals(6, pages.getAdapter().getCount());
		assertTrue("no intro page shown", pages.getChildCount() > 0);
		assertEquals(6, ((ViewGroup) intro.findViewById(R.id.mybottomviewgroup)).getChildCount());
		// The remaining buttons are clicked on about, not on intro, and each open reads about's
		// next intent, so the screens are matched in click order.
		about.findViewById(R.id.btn_requirementAndFeatures).performClick();
		open(AboutRequirement.class, about);
		about.findViewById(R.id.btn_disclaimer).performClick();
		open(AboutDisclaimer.class, about);
		about.findViewById(R.id.btn_aboutQNAP).performClick();
		AboutQnap company = open(AboutQnap.class, about);

		company.findViewById(R.id.btn_feedback).performClick();
		Intent chooser = shadowOf(company).getNextStartedActivity();
		// Feedback starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		company.findViewById(R.id.about_layout).performClick();
		assertTrue(company.isFinishing());
	}

	/** Builds the screen that from asked for, checking it is of type screen. */
	private static <T extends Activity> T open(Class<T> screen, Activity from) {
		// Precondition: from has started an activity; otherwise next is null and getComponent
		// throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, next).setup().get();
		// A screen that finishes itself while being set up fails here.
		assertFalse(activity.isFinishing());
		return activity;
	}
}
