package com.zendavel.qnote.trial;

import android.content.Context;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * Enters trial (local only) mode from the login screen: the trial server is applied to the
 * application settings, then LoginTrialAsyncTask creates or reuses the trial row and opens the
 * main screen. The context must be an Activity.
 */
public class LoginTrial {
	private Context m_context = null;
	private AppApplication mAppApplication = null;

	public LoginTrial(Context context) {
		m_context = context;
		mAppApplication = new AppApplication();
		mAppApplication.register(new AppApplicationMachine(m_context));
	}

	public void doLoginTrial(Server server) {
		DebugLog.log("LoginTrial: " + server.getName());
		mAppApplication.setSettings(server);
		GlobalSettingsApplication settings = (GlobalSettingsApplication) mAppApplication.getApplication();
		new LoginTrialAsyncTask(settings, m_context).execute();
	}
}
