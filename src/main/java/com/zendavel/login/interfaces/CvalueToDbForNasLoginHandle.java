package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;

/**
 * Passes credentials entered during login to the registered writer.
 */
public class CvalueToDbForNasLoginHandle {
	private UpdateDbForNasLoginHandleInterface mWriter = null;

	public void register(UpdateDbForNasLoginHandleInterface writer) {
		mWriter = writer;
	}

	public void writeDataToDB(Server server, String userName, String password) {
		mWriter.writeDataToDB(server, userName, password);
	}
}
