/*
 * Turns the inherited login screen into a bind screen: it hides the trial layout, installs a NAS
 * login whose after-login step is a bind handler built with the shared settings, and shows an
 * information dialog once the screen is created.
 */
package com.zendavel.qnote.trial;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zendavel.login.common.LoginNas;
import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.onlyappmaintain.AfterBindNasMachine;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.tablet.R;

public class BindActivity extends LoginActivity{

	private GlobalSettingsApplication settings;
	private AppApplication mAppApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppApplication = new AppApplication();
		// The machine is registered before getApplication is called on the next line, and the
		// settings obtained there are the ones the bind handler below receives.
		mAppApplication.register(new AppApplicationMachine(this));
		settings = (GlobalSettingsApplication)mAppApplication.getApplication();
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.trail_layout);
		relativeLayout.setVisibility(View.GONE);
		LoginNas loginNas = new LoginNas(this,null,null);
		loginNas.setAfterLoginNas(new AfterBindNasMachine(this, settings));
		this.setLoginNas(loginNas);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.bind_title);
	    dialog.setMessage(R.string.bind_message);
	    dialog.setPositiveButton(R.string.str_ok, null);
		dialog.show();

	}

}
