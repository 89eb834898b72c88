package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * The login code's handle on the app's settings object, through the registered implementation.
 */
public class AppApplication {
	private AppApplicationInterface mAppApplicationInterface = null;

	public void register(AppApplicationInterface appApplicationInterface) {
		mAppApplicationInterface = appApplicationInterface;
	}

	public GlobalSettingsApplication getApplication() {
		return mAppApplicationInterface.getApplication();
	}

	public void setSettings(Server server) {
		mAppApplicationInterface.setSettings(server);
	}
}
