package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.NasSync;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.AttachViewPagerFragment;
import com.zendavel.qnote.utility.ImageViewPagerFragment;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.TxtFragment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The page view (content, images, image pager, attachments, download, edit button). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PageViewTest {
	@Before
	public void setUp() {
		// a device whose storage is there: images are cached and attachments saved on it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		NasSync.stopService();
	}

	/**
	 * A page made on the NAS is synced down and opened: its text and its image (from the local
	 * cache) are shown, tapping the image opens the image pager, the attachment bar opens the text
	 * viewer, the attachment is downloaded, and the edit button opens the editor for the page.
	 */
	@Test
	public void pageShowsContentImageAndAttachments() throws Exception {
		TabletMainActivity main = TestNas.loginToMainScreen();
		int spid = NasSync.putPage("Trip", "<p>Hello trip</p><p>@IMG@</p>", null, "plan.pdf", "%PDF-1.4", "notes.txt", "attached text");
		NasSync.startService();
		assertTrue(NasSync.fullSync(main));
		int cpid = NasSync.localPageId(spid);
		main.readPage(cpid, true);
		TestNas.idle();
		final PageFragment page = (PageFragment) main.getCurrentFragment(R.id.right_layout);
		final WebView web = (WebView) page.getView().findViewById(R.id.page_webview);
		assertTrue("image cached and shown", TestNas.waitFor(() -> shown(web).contains("/Qnotes/.pic_cache/")));
		assertTrue(shown(web).contains("<p>Hello trip</p>"));

		// a tap on the image: the page's script hands its (local) src to the app
		String src = shown(web).replaceAll("(?s).*<img src=\"([^\"]*)\".*", "$1");
		((PageFragment.JsInterface) shadowOf(web).getJavascriptInterface("imageClick")).click("file://" + src);
		TestNas.idle();
		assertTrue(main.getCurrentFragment(R.id.image_layout) instanceof ImageViewPagerFragment);
		main.onBackPressed();
		TestNas.idle();

		// the attachment bar, then the text attachment in its viewer
		page.getView().findViewById(R.id.attachButton).performClick();
		ViewGroup bar = (ViewGroup) page.getView().findViewById(R.id.attach_layout);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(2, bar.getChildCount());
		View txt = ((Parameter.AttachTag) bar.getChildAt(0).getTag()).filename.equals("notes.txt") ? bar.getChildAt(0) : bar.getChildAt(1);
		txt.performClick();
		TestNas.idle();
		AttachViewPagerFragment viewer = (AttachViewPagerFragment) main.getCurrentFragment(R.id.image_layout);
		assertTrue(TestNas.waitFor(() -> "attached text\n".equals(text(main, TxtFragment.class, R.id.content))));

		// download it
		viewer.getView().findViewById(R.id.download_layout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "Qnotes/localfolder/notes.txt");
		assertTrue(TestNas.waitFor(() -> saved.length() == 13));
		assertEquals("attached text", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		main.onBackPressed();
		TestNas.idle();

		page.getView().findViewById(R.id.edit_button).performClick();
		Intent editor = TestNas.waitForStartedActivity(main);
		assertNotNull(editor);
		assertEquals(QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
		Bundle args = editor.getBundleExtra("pageEditorBundle");
		assertEquals(cpid, args.getInt("pageID"));
		assertEquals(NasSync.intValue("SELECT p_noteid FROM PageTable WHERE cp_id=" + cpid), args.getInt("noteID"));
		assertEquals(TestNas.nas().getData().pages.get(spid).ver, args.getInt("pageVersion"));
	}

	/**
	 * The NAS is not reached while a page is opened: the sync service tells the page view the
	 * page's server id (not the action code), and the page stays shown and is marked as read.
	 */
	@Test
	public void pageReadWhileNasUnreachableStaysOnPage() throws Exception {
		TabletMainActivity main = TestNas.loginToMainScreen();
		int spid = NasSync.putPage("Trip", "<p>Hello trip</p>", null);
		NasSync.startService();
		assertTrue(NasSync.fullSync(main));
		GlobalSettingsApplication app = (GlobalSettingsApplication) main.getApplication();
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		app.setWebServerPort(String.valueOf(closed.getLocalPort()));

		int cpid = NasSync.localPageId(spid);
		main.readPage(cpid, true);
		assertTrue(TestNas.waitFor(() -> NasSync.text("SELECT p_last_read_time FROM PageTable WHERE cp_id=" + cpid) != null));
		assertEquals(cpid, ((PageFragment) main.getCurrentFragment(R.id.right_layout)).getArguments().getInt("pageID"));
	}

	private static String shown(WebView web) {
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The text of view id in the shown fragment of class type, or null. */
	private static String text(TabletMainActivity main, Class<?> type, int id) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null && f.getView().findViewById(id).getVisibility() == View.VISIBLE) {
				return ((TextView) f.getView().findViewById(id)).getText().toString();
			}
		}
		return null;
	}
}
