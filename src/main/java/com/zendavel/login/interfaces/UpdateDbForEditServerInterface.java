package com.zendavel.login.interfaces;

import java.util.HashMap;

/**
 * Saves and deletes the server entries of the add/edit screen.
 */
public interface UpdateDbForEditServerInterface {
	/**
	 * Saves the entry (settingId -1 for a new one) and returns the ID of its settings row.
	 */
	int insertUpdateSettings(int settingId, HashMap<String, String> data);

	/**
	 * True when the last insertUpdateSettings added a new row.
	 */
	boolean getmAddServer();

	void deleteSettings(int settingId);
}
