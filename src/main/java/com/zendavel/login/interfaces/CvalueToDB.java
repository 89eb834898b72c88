/*
 * Forwards login results and server reads to the UpdateDbInterface given to register, so register
 * must be called before any other method. Each call goes straight to that writer.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * Passes login results to the registered settings writer.
 */
public class CvalueToDB {
	private UpdateDbInterface mUpdateDbInterface = null;

	/**
	 * A later register replaces the earlier writer.
	 */
	public void register(UpdateDbInterface updateDbInterface) {
		mUpdateDbInterface = updateDbInterface;
	}

	public void writeDataToDB(Server server) {
		mUpdateDbInterface.writeServerDataToDB(server);
	}

	public void writeDataToDB(Session session, Server server, String[] domains) {
		mUpdateDbInterface.writeSessionDataToDB(session, server, domains);
	}

	public Server createServerFromDB(GlobalSettingsApplication settings) {
		return mUpdateDbInterface.createServer(settings);
	}
}
