/*
 * Integration tests that log in to the server named by BaseApiTest and exercise the sync
 * endpoints. They upload a page, fetch sync metadata with and without a local change, and read
 * each returned item back through the book, note or page API. Every request uses the sid from the
 * login in setUp, so all tests depend on it succeeding. The metadata tests require status 0 and at
 * least one entry, then log each entry's type, server id, update time and action. The asset copy
 * helpers match those in the advanced sync test.
 */
package com.zendavel.qnote.api.test;

import android.content.res.AssetManager;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.SyncApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.PageUploadDataInput;
import com.zendavel.qnote.api.model.ReadBookOutput;
import com.zendavel.qnote.api.model.ReadNoteOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SyncMetaInput;
import com.zendavel.qnote.api.model.SyncMetaOutput;
import com.zendavel.qnote.api.model.UploadDataOutput;
import com.zendavel.qnote.api.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

public class SyncApiTest extends BaseApiTest {

	private SyncApi api;

	private User user;

	@Override
	protected void setUp() throws Exception {
		// The sync client is created before logging in; a failed login leaves user null and each
		// test then fails when it calls getSid.
		super.setUp();
		api = new SyncApi(getServerUrl());
		user = prepareUser();
	}

	private User prepareUser() {
		UserApi api = new UserApi(getServerUrl());
		ReturnMessage<User> message = api.login("admin", "PASSWORD_PLACEHOLDER", "unitest");
		User user = message.getData();
		return user;
	}

	public void testUpload_data_Page() {
		PageUploadDataInput input = new PageUploadDataInput();
		input.setNote_id(2);
		// Appending the current millisecond count gives each run a distinct page name, so repeated
		// uploads do not reuse a name.
		input.setPage_name("page_auto_" + new Date().getTime());
		input.setPage_type(10001);
		input.setSource_url("http://www.google.com.tw");
		input.addTag("test");
		input.addTag("test2");
		input.setSort(1);

		ReturnMessage<UploadDataOutput> result = api.upload_data(user.getSid(), input);
		// Success here means status 0 plus a response object that holds the server id assigned to
		// the new page.
		Assert.assertEquals(0, result.getStatus().intValue());
		Assert.assertNotNull(result.getData());
		Assert.assertNotNull(result.getData().getServer_id());
	}

	public void testSyncMeta() {
		// Both nulls send no last sync time and no local changes; the test then requires the
		// server to return at least one entry.
		ReturnMessage<List<SyncMetaOutput>> syncs = api.sync_meta(user.getSid(), "unitest", null, null);
		Assert.assertEquals(syncs.getStatus().intValue(), 0);
		Assert.assertNotNull(syncs.getData());
		Assert.assertTrue(syncs.getData().size() > 0);
		for (SyncMetaOutput m : syncs.getData()) {
			this.log(m.getData_type() + ":" + m.getServer_id() + ":" + m.getUpdate_time() + ":" + m.getAction());
		}
	}

	public void testSyncMetaWithUpdate() {
		List<SyncMetaInput> metas = new ArrayList<SyncMetaInput>();
		// Describes one enabled note, server id 4, stamped with the current time in milliseconds
		// and an empty file feature, and sends it as the only local entry.
		SyncMetaInput meta = new SyncMetaInput();
		meta.setData_type("note");
		meta.setServer_id(4);
		meta.setEnabled(true);
		meta.setUpdate_time(new Date().getTime());
		meta.setFile_feature("");
		metas.add(meta);
		ReturnMessage<List<SyncMetaOutput>> syncs = api.sync_meta(user.getSid(), "unitest", null, metas);
		Assert.assertEquals(syncs.getStatus().intValue(), 0);
		Assert.assertNotNull(syncs.getData());
		Assert.assertTrue(syncs.getData().size() > 0);
		for (SyncMetaOutput m : syncs.getData()) {
			this.log(m.getData_type() + ":" + m.getServer_id() + ":" + m.getUpdate_time() + ":" + m.getAction());
		}
	}

	public void testSyncMetaWithRead() {
		ReturnMessage<List<SyncMetaOutput>> syncs = api.sync_meta(user.getSid(), "unitest", null, null);
		Assert.assertEquals(syncs.getStatus().intValue(), 0);
		Assert.assertNotNull(syncs.getData());
		Assert.assertTrue(syncs.getData().size() > 0);
		BookApi bapi = new BookApi(getServerUrl());
		NoteApi napi = new NoteApi(getServerUrl());
		PageApi papi = new PageApi(getServerUrl());
		int index = 0;
		for (SyncMetaOutput m : syncs.getData()) {
			ReturnMessage<ReadBookOutput> response;
			// Each entry is read through the API matching its data_type. Entries of any other type
			// skip the read and are only logged.
			if ("book".equals(m.getData_type())) {
				response = bapi.read(user.getSid(), m.getServer_id());
				ReadBookOutput boutput = response.getData();
				Assert.assertNotSame(102, response.getStatus().intValue());
				// A read can return no data even when the status check passes, so only outputs
				// that exist are logged.
				if (boutput != null) {
					this.log(boutput.toString());
				}
			} else if ("note".equals(m.getData_type())) {
				ReturnMessage<ReadNoteOutput> nresponse = napi.read(user.getSid(), m.getServer_id());
				ReadNoteOutput noutput = nresponse.getData();
				Assert.assertNotSame(102, nresponse.getStatus().intValue());
				if (noutput != null) {
					this.log(noutput.toString());
				}
			} else if ("page".equals(m.getData_type())) {
				ReturnMessage<ReadPageOutput> presponse = papi.read(user.getSid(), m.getServer_id());
				ReadPageOutput poutput = presponse.getData();
				Assert.assertNotSame(102, presponse.getStatus().intValue());
				if (poutput != null) {
					this.log(poutput.toString());
				}
			}
			index++;
			// The summary line is logged after the read, so each entry's detail appears before its
			// summary.
			this.log(m.getData_type() + ":" + m.getServer_id() + ":" + m.getUpdate_time() + ":" + m.getAction());
		}
	}

	/**
	 * Copies three assets to temp files in order, stopping at the first IOException and returning
	 * the files copied so far.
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
	 * Each read fills up to 4096 bytes and only count bytes are written, so a short final read is
	 * not padded with stale buffer contents.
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
