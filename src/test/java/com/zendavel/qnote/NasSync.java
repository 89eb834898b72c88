// Test fixture for the jobs behind the main screen: pages put on the NAS stand-in through the app's api classes, and SyncService2 driven as Android would run it.
package com.zendavel.qnote;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.SyncService2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Static helpers; call {@link #stopService} after a test that started the service (its state is static). */
public final class NasSync {
	private static ServiceController<SyncService2> service;

	private NasSync() {
	}

	private static GlobalSettingsApplication app() {
		return (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
	}

	/** As {@link TestNas#loginToMainScreen}, but returns the main screen's controller (to pause and resume it). */
	public static ActivityController<TabletMainActivity> loginToMainScreen() {
		TestNas.saveServer();
		return TestNas.openMainScreen();
	}

	/** Creates and starts SyncService2, as startService would; it then runs the queued SyncMeta rows. */
	public static void startService() {
		service = TestNas.startSyncService();
	}

	public static void stopService() {
		if (service != null) {
			waitForQueue();
			service.destroy();
			service = null;
		}
	}

	/** Queues a full sync (4096) from activity, as the app does, and waits until the service has run every queued row. */
	public static boolean fullSync(Activity activity) {
		QNoteSyncMachine2.addSyncAction(activity, "-1", "-1", 4096, -1, -1);
		return waitForQueue();
	}

	/** Waits until no SyncMeta row is left. */
	public static boolean waitForQueue() {
		return TestNas.waitFor(() -> count("SELECT sync_id FROM SyncMeta") == 0);
	}

	/**
	 * Makes a page on the stand-in in the user's default note, as the logged-in app (its session);
	 * bodyHtml may hold "@IMG@", replaced by an image uploaded to the page; each attachment is a
	 * file name and its text. Returns the server page id.
	 */
	public static int putPage(String name, String bodyHtml, String[] tags, String... attachments) throws IOException {
		String sid = app().getUser_2().getSid();
		PageApi api = new PageApi(app().getHost());
		PageAddInput in = new PageAddInput();
		in.setPage_name(name);
		in.setTag_list(tags);
		int spid = api.mk(sid, in).getData().getPage_id();
		if (bodyHtml.contains("@IMG@")) {
			bodyHtml = bodyHtml.replace("@IMG@", api.add_image(sid, spid, file("photo.png", png())));
		}
		PageEditInput edit = new PageEditInput();
		edit.setContent("<html><head></head><body>" + bodyHtml + "</body></html>");
		edit.setTag_list(tags);
		api.edit(sid, spid, edit);
		for (int i = 0; i + 1 < attachments.length; i += 2) {
			api.add_attachement(sid, spid, file(attachments[i], attachments[i + 1].getBytes(StandardCharsets.UTF_8)));
		}
		return spid;
	}

	private static File file(String name, byte[] data) throws IOException {
		File dir = Files.createTempDirectory("nasfile").toFile();
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** A 2x2 PNG. */
	private static byte[] png() {
		return java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");
	}

	/** The local client page id (cp_id) of a page, by its server id. */
	public static int localPageId(int spid) {
		return intValue("SELECT cp_id FROM PageTable WHERE sp_id=" + spid);
	}

	/** Number of rows of a raw query on the app's database. */
	public static int count(String sql) {
		Cursor c = query(sql);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The first column of the first row, or -1. */
	public static int intValue(String sql) {
		Cursor c = query(sql);
		int v = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return v;
	}

	/** The first column of the first row as text, or null. */
	public static String text(String sql) {
		Cursor c = query(sql);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	private static Cursor query(String sql) {
		return app().getContentResolver().query(Uri.parse(QNoteProvider.uriRawQuery + sql), null, null, null, null);
	}
}
