package com.zendavel.qnote.api.test.model;

/**
 * The API tests' own record of their sync state. A new one has never synced: its last sync time
 * is null, which SyncApi.sync_meta sends as 0 (everything on the server).
 */
public class TestDataBase {

	private Long lastSyncTime;

	/** Milliseconds of the last sync, or null when there was none. */
	public Long getLastSyncTime() {
		return lastSyncTime;
	}
}
