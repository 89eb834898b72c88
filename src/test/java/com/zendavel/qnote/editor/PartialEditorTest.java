package com.zendavel.qnote.editor;

import static com.zendavel.qnote.editor.Editing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.NasSync;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The partial editor. The test plays the part of the page script (assets/XHTML_BASE.html), which the JVM's WebView does not run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PartialEditorTest {

	@After
	public void stopSync() {
		Editing.stopSync();
	}


	/**
	 * A page that came from another device as HTML that is not XML opens in the partial editor; a
	 * paragraph is edited and the page saved: the main screen shows it and the NAS has it.
	 */
	@Test
	public void pageTheFullEditorCannotReadIsEditedAndSaved() {
		ActivityController<TabletMainActivity> main = mainScreen();
		NasData.Page page = newPage(main, "Minutes", "draft");
		Intent start = editAsHtml(main, page, "<p>Agenda<br>one</p><p>Notes&nbsp;here</p>");
		QNoteEditorPartialEditorActivity editor = Robolectric.buildActivity(QNoteEditorPartialEditorActivity.class, start).setup().get();
		main.pause();

		WebView web = (WebView) editor.findViewById(R.id.page_webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/XHTML_BASE.html");
		TestNas.idle();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:loadXML('<body><p>Agenda<br>one</p>"));
		editor.js_openPEditor("Notes&nbsp;here"); // the paragraph tapped
		View box = editor.findViewById(R.id.partial_editor);
		assertTrue(TestNas.waitFor(() -> box.getVisibility() == View.VISIBLE));
		QNoteEditorEditItemLayout text = (QNoteEditorEditItemLayout) box.findViewById(R.id.pureEditTextItem);
		assertEquals("Notes\u00a0here", text.getTextContent().toString());
		text.getEditText().setText("Notes for Monday");
		click(editor, R.id.partial_editor_done);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("javascript:writeNewEditedElement('Notes for Monday')", url);
		editor.js_saveXml("<p>Agenda<br>one</p><p>Notes for Monday</p>"); // the body with the written paragraph
		click(editor, R.id.editor_btn_test);
		// the page id where TabletMainActivity.onActivityResult reads it
		assertEquals(page.id, DBUtilityAP.queryServerPageId(editor, shadowOf(editor).getResultIntent().getIntExtra("pageID", -1)));
		shadowOf(main.get()).receiveResult(start, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		main.resume();

		assertTrue(TestNas.waitFor(() -> shownPage(main.get()).contains("<p>Notes for Monday</p>")));
		assertNotNull(nasPage("Minutes", p -> p.content.contains("<p>Agenda<br/>one</p><p>Notes for Monday</p>")));
	}

	/**
	 * Picked items that can't be read are not added, and the user is told: a photo from an online
	 * album without a card or with a read error, a contact whose card can't be made.
	 */
	@Test
	public void pickedItemsThatCannotBeReadAreNotAdded() throws Exception {
		ActivityController<TabletMainActivity> main = mainScreen();
		Robolectric.setupContentProvider(EditorTest.Photos.class, "com.google.android.apps.photos.content");
		Robolectric.setupContentProvider(EditorTest.Contacts.class, "com.android.contacts");
		Intent start = editAsHtml(main, newPage(main, "Agenda", "draft"), "<p>Agenda<br>one</p>");
		QNoteEditorPartialEditorActivity editor = Robolectric.buildActivity(QNoteEditorPartialEditorActivity.class, start).setup().get();
		main.pause();
		WebView web = (WebView) editor.findViewById(R.id.page_webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/XHTML_BASE.html");
		TestNas.idle();
		pickOnlinePhotoThatCannotBeCopied(editor);
		assertFalse("no image", shadowOf(web).getLastLoadedUrl().startsWith("javascript:appendImage"));

		pickContactWithoutCard(editor);
	}

	/**
	 * Once the tablet has synced the page, makes its content HTML that is not XML (as another device would), shows it
	 * and taps edit: the main screen starts the partial editor.
	 */
	private static Intent editAsHtml(ActivityController<TabletMainActivity> main, NasData.Page page, String body) {
		assertTrue(NasSync.waitForQueue());
		synchronized (TestNas.nas().getData()) {
			page.content = "<body>" + body + "</body>";
			page.ver++;
		}
		tapPage(main.get(), "Calendar");
		tapPage(main.get(), page.name);
		assertTrue(TestNas.waitFor(() -> shownPage(main.get()).contains(body)));
		editShownPage(main);
		Intent start = TestNas.waitForStartedActivity(main.get());
		assertEquals(QNoteEditorPartialEditorActivity.class.getName(), start.getComponent().getClassName());
		return start;
	}
}
