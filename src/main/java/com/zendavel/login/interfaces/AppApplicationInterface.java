package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * Access to the app's process-wide settings object.
 */
public interface AppApplicationInterface {
	GlobalSettingsApplication getApplication();

	/**
	 * Copies the server's connection settings into the settings object.
	 */
	void setSettings(Server server);
}
