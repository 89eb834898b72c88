/*
 * Forwards the add/edit screen's saves and deletes to the writer given to register, which must be
 * called first.
 */
package com.zendavel.login.interfaces;

import java.util.HashMap;

/**
 * Passes the add/edit screen's saves and deletes to the registered writer.
 */
public class CvalueToDbForEditServer {
	private UpdateDbForEditServerInterface mWriter = null;

	public void register(UpdateDbForEditServerInterface writer) {
		mWriter = writer;
	}

	public int insertUpdateSettings(int settingId, HashMap<String, String> data) {
		return mWriter.insertUpdateSettings(settingId, data);
	}

	/**
	 * Reflects the writer's state after its last insertUpdateSettings, so read it after that save.
	 */
	public boolean getmAddServer() {
		return mWriter.getmAddServer();
	}

	public void deleteSettings(int settingId) {
		mWriter.deleteSettings(settingId);
	}
}
