package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zendavel.qnote.LoginAgain;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

/**
 * Logs in to the NAS again after the connection was lost.
 */
public class ReloginUtility {

	/**
	 * context must be an Activity of the app. While the sync service runs, it re-logs in itself,
	 * because it keeps the network state the screens show. Otherwise LoginAgain is run here, and
	 * its result is shown as a toast.
	 */
	public static void tryRelogin(final Context context) {
		if (SyncService2.isServiceRunning()) {
			SyncService2.tryRelogin();
			return;
		}
		if (!Connectivity.isConnected(context)) {
			Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.connect_nas_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// LoginAgain reports 3 for a successful login.
				int result = msg.getData().getInt("LoginStatus");
				int text = (result == Parameter.LOGIN_QNOTE_SUCCESS) ? R.string.login_success : R.string.connect_nas_fail;
				Toast.makeText(context.getApplicationContext(), context.getResources().getString(text), Toast.LENGTH_SHORT).show();
			}
		};
		new LoginAgain(context, handler).login();
	}
}
