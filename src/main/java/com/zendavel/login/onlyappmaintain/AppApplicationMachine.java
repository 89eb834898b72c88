package com.zendavel.login.onlyappmaintain;

import android.content.Context;

import com.zendavel.login.interfaces.AppApplicationInterface;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * The app's GlobalSettingsApplication behind the login code's AppApplication. The context may be
 * an Activity or a Service of this app.
 */
public class AppApplicationMachine implements AppApplicationInterface {
	private Context m_context;

	public AppApplicationMachine(Context context) {
		m_context = context;
	}

	@Override
	public GlobalSettingsApplication getApplication() {
		return (GlobalSettingsApplication) m_context.getApplicationContext();
	}

	/**
	 * Makes the server the one the app works with: its row, name, credentials and address. The
	 * notes server is reached on the server's port, so getHost() gives
	 * http(s)://host:port/qnote/ from here on; a login later replaces host and port with the
	 * address that answered.
	 */
	@Override
	public void setSettings(Server server) {
		GlobalSettingsApplication settings = getApplication();
		settings.setSettingID(server.getSettingID());
		settings.setServerId(server.getID());
		settings.setIsTrialVersion(server.getIsTrialVersion());
		settings.setNasName(server.getName());
		settings.setUserName(server.getUsername());
		settings.setPasswd(server.getPassword());
		settings.setRememberPwd(server.getDoRememberPassword());
		settings.setUseSSL(server.getSSL() != null ? server.getSSL() : "0");
		settings.setNasIP(server.getHost());
		settings.setNasUrl(server.getHost());
		settings.setportNum(server.getPort());
		settings.setWebServerPort(server.getPort());
	}
}
