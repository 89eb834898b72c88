package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * Stores what a NAS login learned into the app's settings row, and reads a server back from it.
 */
public interface UpdateDbInterface {
	void writeServerDataToDB(Server server);

	/**
	 * domains holds, in this order: LAN IPs, cloud name, DDNS, WAN IP and model name.
	 */
	void writeSessionDataToDB(Session session, Server server, String[] domains);

	Server createServer(GlobalSettingsApplication settings);
}
