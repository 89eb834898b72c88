package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;

/**
 * Stores the user name and password entered in the login dialogs for a saved server.
 */
public interface UpdateDbForNasLoginHandleInterface {
	void writeDataToDB(Server server, String userName, String password);
}
