/*
 * Logs in as a fixed test account during setUp and sends a sync_meta request with that session's
 * sid, asking for changes since the last sync time held by a local test database object. Helpers
 * copy three bundled image assets into temporary files through a chunked stream copy.
 */
package com.zendavel.qnote.api.test;

import android.content.res.AssetManager;

import com.zendavel.qnote.api.SyncApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SyncMetaOutput;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.test.model.TestDataBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class AdvanceSyncApiTest extends BaseApiTest {

	private SyncApi api;

	private TestDataBase database;

	private User user;

	@Override
	protected void setUp() throws Exception {
		// Every test reads user.getSid(), so this login must succeed. If it fails, user is null
		// and the test stops with a NullPointerException.
		super.setUp();
		api = new SyncApi(getServerUrl());
		user = prepareUser();
		database = new TestDataBase();
	}

	private User prepareUser() {
		UserApi api = new UserApi(getServerUrl());
		// The device id string passed here is the same one sent to sync_meta in the test.
		ReturnMessage<User> message = api.login("admin", "PASSWORD_PLACEHOLDER", "unitest");
		User user = message.getData();
		return user;
	}

	public void testBaseSync() {
		// The last argument, the list of local metadata entries, is null, so only the last sync
		// time is sent.
		ReturnMessage<List<SyncMetaOutput>> result = api.sync_meta(user.getSid(), "unitest", database.getLastSyncTime(), null);
		Assert.assertEquals(0, result.getStatus().intValue());
		List<SyncMetaOutput> actions = result.getData();
		for (SyncMetaOutput action : actions) {

		}
	}

	/**
	 * Copies the assets in order. If one fails, the IOException is caught and the list keeps only
	 * the files finished before it.
	 */
	private List<File> prepareFiles() {
		List<File> files = new ArrayList<File>();
		AssetManager am = getInstrumentation().getContext().getAssets();
		try {
			File file = File.createTempFile("qnote_test_1", ".jpg");
			InputStream is = am.open("test_01.jpg");
			this.save(file, is);
			files.add(file);
			file = File.createTempFile("qnote_test_2", ".png");
			is = am.open("test_02.png");
			this.save(file, is);
			files.add(file);
			file = File.createTempFile("qnote_test_3", ".jpg");
			is = am.open("test_03.jpg");
			this.save(file, is);
			files.add(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return files;
	}

	/**
	 * Copies in 4096-byte chunks and writes only count bytes each time. A 10000-byte asset goes
	 * out as 4096, 4096 and 1808 before read returns -1 and the loop ends.
	 */
	private void save(File f, InputStream is) {
		try {
			FileOutputStream fos = new FileOutputStream(f);
			final int BUFFER = 4096;

			int count = 0;
			byte data[] = new byte[BUFFER];

			while ((count = is.read(data, 0, BUFFER)) != -1) {
				fos.write(data, 0, count);
			}
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
