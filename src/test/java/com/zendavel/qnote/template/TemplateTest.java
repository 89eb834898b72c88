package com.zendavel.qnote.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Templates. Robolectric's own TabHost shadow looks the tab widget up through the activity and keeps
 * tabs to itself, so a TabHost inflated in a fragment doesn't work under it; these shadows let the real
 * framework TabHost run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = { TemplateTest.RealTabHost.class, TemplateTest.RealTabSpec.class })
public class TemplateTest {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The meeting template, filled in from the slide menu and committed, becomes a new page of the default note on the NAS. */
	@Test
	public void meetingTemplateBecomesNewPage() {
		TabletMainActivity main = TestNas.loginToMainScreen();
		ServiceController<SyncService2> sync = TestNas.startSyncService();
		main.slide();
		main.findViewById(R.id.template_block).performClick();
		assertTrue(TestNas.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof TemplateFragment));
		((EditText) main.findViewById(R.id.template_meeting_en_3e)).setText("Monday");
		((EditText) main.findViewById(R.id.template_meeting_en_11e)).setText("Budget review");
		main.findViewById(R.id.template_commit_button).performClick();

		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(5, editor.getBundleExtra("pageEditorBundle").getInt("pageType"));
		QNoteEditorActivity page = Robolectric.buildActivity(QNoteEditorActivity.class, editor).setup().get();
		page.findViewById(R.id.editor_btn_test).performClick();
		assertTrue(page.isFinishing());

		NasData.User u = TestNas.nas().getData().findUser(TestNas.user());
		assertTrue(TestNas.waitFor(() -> {
			for (NasData.Page p : TestNas.nas().getData().pages.values()) {
				if (p.noteId == u.defaultNoteId && p.content.contains("Date: Monday") && p.content.contains("<li>Budget review</li>")) {
					return true;
				}
			}
			return false;
		}));
		sync.destroy();
	}
}
