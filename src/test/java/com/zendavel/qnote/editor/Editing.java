// Test helpers for the page editors: the main screen with its controller, the sync service, the editor's rows and the stand-in's pages.
package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zendavel.nas.NasData;
import com.zendavel.qnote.NasSync;
import com.zendavel.qnote.TestNas;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

final class Editing {
	private static ServiceController<SyncService2> sync;

	private Editing() {
	}

	/**
	 * Logs in as TestNas.loginToMainScreen does, keeping the main screen's controller (the editor
	 * hands its page back through a new intent), with the SD card mounted and SyncService2 running.
	 */
	static ActivityController<TabletMainActivity> mainScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestNas.saveServer();
		ActivityController<TabletMainActivity> controller = TestNas.openMainScreen();
		TestNas.waitFor(() -> controller.get().findViewById(R.id.book_slide_btn) != null);
		sync = TestNas.startSyncService();
		return controller;
	}

	/** Stops the SyncService2 of mainScreen (its state is static and outlives the test). */
	static void stopSync() {
		if (sync != null) {
			NasSync.waitForQueue();
			sync.destroy();
			sync = null;
		}
	}

	/**
	 * Writes a page as a person does from the main screen (slide menu, new page, title and text,
	 * save), returns to the main screen, which shows it, and waits for it on the stand-in.
	 */
	static NasData.Page newPage(ActivityController<TabletMainActivity> main, String title, String text) {
		click(main.get(), R.id.book_slide_btn);
		click(main.get(), R.id.btn_new_page);
		QNoteEditorActivity editor = open(main.get(), QNoteEditorActivity.class);
		main.pause();
		((EditText) editor.findViewById(R.id.page_title)).setText(title);
		type(editor, text);
		click(editor, R.id.editor_btn_test);
		main.newIntent(shadowOf(editor).getNextStartedActivity()).resume();
		assertTrue("page shown", TestNas.waitFor(() -> shownPage(main.get()).contains(text)));
		NasData.Page page = nasPage(title, p -> true);
		assertNotNull("page uploaded", page);
		return page;
	}

	/** Taps the row of the page list (left pane) that shows the title. */
	static void tapPage(TabletMainActivity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.pagelistview);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.page_title)).getText().toString().equals(title)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				TestNas.idle();
				return;
			}
		}
		throw new AssertionError("no page " + title + " in the list");
	}

	/** Taps the edit button of the page shown on the main screen, once the page view has loaded it. */
	static void editShownPage(ActivityController<TabletMainActivity> main) {
		WebView web = (WebView) main.get().findViewById(R.id.page_webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		click(main.get(), R.id.edit_button);
	}

	/** Builds the activity that activity started (for a result or not), as the system would. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = TestNas.waitForStartedActivity(from);
		assertNotNull(type.getSimpleName() + " not started", intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static QNoteEditorEditItemLayout focused(QNoteEditorActivity editor) {
		return (QNoteEditorEditItemLayout) editor.getQNoteEditorPageLayout().getFocusedChild();
	}

	/** Types text at the cursor of the focused row ("\n" is the Enter key of the soft keyboard). */
	static void type(QNoteEditorActivity editor, String text) {
		focused(editor).getEditText().getText().insert(focused(editor).getSelectionEnd(), text);
		TestNas.idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		TestNas.idle();
	}

	static AlertDialog lastDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps the photo button of an editor, picks the menu entry and hands the picker's (gallery or camera screen) result back. */
	static void pickPhoto(Activity editor, int entry, Intent result) {
		click(editor, R.id.editor_btn_add_photo);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		TestNas.idle();
	}

	/** Taps the entry of an editor's setting menu; a file picker it opens returns result. */
	static void menu(Activity editor, int entry, Intent result) {
		click(editor, R.id.editor_btn_setting);
		ListView settingMenu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < settingMenu.getCount(); i++) {
			View row = settingMenu.getAdapter().getView(i, null, settingMenu);
			if (((Integer) row.getTag()) == entry) {
				settingMenu.performItemClick(row, i, i);
				TestNas.idle();
			}
		}
		if (result != null) {
			shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
			TestNas.idle();
		}
	}

	/**
	 * Picks a photo of an online album into the page twice, first without a card and then with a read
	 * error (the album's provider is set up by the test): each time the user is told.
	 */
	static void pickOnlinePhotoThatCannotBeCopied(Activity editor) {
		Uri photo = Uri.parse("content://com.google.android.apps.photos.content/1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pickPhoto(editor, R.id.from_gallery, new Intent().setData(photo));
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // in the page
		assertTrue(TestNas.waitFor(() -> editor.getString(R.string.no_SDCard).equals(ShadowToast.getTextOfLatestToast())));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(editor.getContentResolver()).registerInputStream(photo, new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection lost");
			}
		});
		pickPhoto(editor, R.id.from_gallery, new Intent().setData(photo));
		lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestNas.waitFor(() -> editor.getString(R.string.no_Network_to_download_photo).equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Attaches a contact whose card can't be made (the test sets up the contacts provider): the invalid-link dialog shows, no attachment. */
	static void pickContactWithoutCard(Activity editor) {
		menu(editor, R.string.tag_attached, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/gone/2")));
		assertEquals(editor.getString(R.string.invalid_url_title), shadowOf(lastDialog()).getTitle());
		assertEquals("no attachment", 0, ((ViewGroup) editor.findViewById(R.id.editor_image_layout)).getChildCount());
	}

	static File file(String name, String text) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** The test user's page of that name on the stand-in, once it is there and the test holds; null after 20 s. */
	static NasData.Page nasPage(String name, Predicate<NasData.Page> holds) {
		final NasData data = TestNas.nas().getData();
		final int uid = data.findUser(TestNas.user()).uid;
		final NasData.Page[] found = new NasData.Page[1];
		TestNas.waitFor(() -> {
			synchronized (data) {
				for (NasData.Page p : data.pages.values()) {
					if (p.enabled && p.uid == uid && p.name.equals(name) && holds.test(p)) {
						found[0] = p;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** What the page view on the main screen last loaded into its WebView. */
	static String shownPage(TabletMainActivity main) {
		WebView web = (WebView) main.findViewById(R.id.page_webview);
		return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
