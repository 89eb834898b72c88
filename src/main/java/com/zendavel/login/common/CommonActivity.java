package com.zendavel.login.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.login.vo.Server;

/**
 * Base of the login and about screens. Each screen passes the selected server on to the next in
 * the "server" extra; it arrives here in SelServer (null when none was given).
 */
public class CommonActivity extends Activity {
	protected Server SelServer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			SelServer = intent.getParcelableExtra("server");
		}
	}
}
