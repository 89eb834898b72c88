/*
 * Logs in to the note service from a login screen, showing a cancellable spinner while
 * QNoteSyncMachine2.loginUser runs on the background thread. On success it queues a language
 * action, and on a first login it dumps metadata directly, with progress text reaching the dialog
 * through the Handler. onPostExecute closes the dialogs and finishes the EditServer screen. On
 * success it then starts SyncService2, marks the settings row as current and opens
 * TabletMainActivity in a fresh task; otherwise it shows a toast.
 */
package com.zendavel.qnote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.VersionUtility;

import java.lang.ref.WeakReference;
import com.zendavel.qnote.sync.SyncParameter;

public class LoginNotesStationAsyncTask extends AsyncTask<Object, Object, Object> {

	private String toastText = null;
	private ProgressDialog mDialog = null;
	private boolean bFirstLogin = false;
	private GlobalSettingsApplication m_settings = null;
	private Context m_context = null;
	public ProgressDialog m_loginDialog = null;
	private boolean loginSuccess = false;
	private WeakReference<Activity> loginActivityWeakRef = null;
	private Handler handler = null;
	/**
	 * Result of loginUser; -100 until doInBackground runs.
	 */
	int status = -100;

	public LoginNotesStationAsyncTask(GlobalSettingsApplication setting, Context context, Activity mActivity) {
		m_settings = setting;
		m_context = context;
		m_loginDialog = null;
		loginSuccess = false;
		loginActivityWeakRef = new WeakReference<Activity>(mActivity);

		// A Handler made with no Looper binds to the constructing thread's Looper, so the task
		// must be built on the UI thread for dialog updates to work. Message what 1 carries the
		// new dialog text as a String in obj; other codes are ignored.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					String updateString = (String) msg.obj;
					mDialog.setMessage(updateString);
					break;
				}
				default:
					break;
				}
			}
		};
	}

	private DialogInterface.OnClickListener loginCancelButtonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Log.v("LoginNotesStationAsyncTask", "loginCancelButtonListener");
			// cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute,
			// so no toast or navigation follows.
			cancel(true);

			if (mDialog != null && loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()) {
				mDialog.dismiss();
			}
		}
	};

	@Override
	protected void onPreExecute() {
		Log.v("LoginNotesStationAsyncTask", "onPreExecute");

		mDialog = new ProgressDialog(m_context);

		mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
		mDialog.setCancelable(false);
		mDialog.setButton(m_context.getResources().getString(R.string.cancel), loginCancelButtonListener);
		mDialog.setCanceledOnTouchOutside(false);

		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// On the EditServer screen the spinner is built but not shown; there onPostExecute
		// dismisses m_loginDialog instead.
		if (!m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")) {
			if (loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()) {
				mDialog.show();
			}
		}
	}

	@Override
	protected Object doInBackground(Object... urls) {
		// Defaults to the failure text, so every path that is not a success shows it.
		toastText = m_context.getResources().getString(R.string.login_fail);

		status = QNoteSyncMachine2.loginUser(m_context);
		if (status == 0) {
			loginSuccess = true;
			toastText = m_context.getResources().getString(R.string.login_success);

			// Queued only after a successful login, with -1 in each ID slot.
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_SET_LANG, -1, -1);

			// Dump meta data
			Log.d("LoginNotesStationAsyncTask", "before loginDumpMeta:" + DBUtilityAP.queryLastSyncTime(m_context, m_settings.getSettingID()));

			// A last sync time of zero or less marks a first login. The metadata dump then runs
			// here, and its result, 0 for success, replaces loginSuccess.
			if (DBUtilityAP.queryLastSyncTime(m_context, m_settings.getSettingID()) <= 0) {
				bFirstLogin = true;
				loginSuccess = QNoteSyncMachine2.loginDumpMeta(m_context, handler) == 0;

				if (!loginSuccess) {
					toastText = m_context.getResources().getString(R.string.login_fail);
				}
			}
		} else if (status == 503) {
			toastText = m_context.getResources().getString(R.string.login_on_web_first);
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(Object... progress) {

	}

	@Override
	protected void onPostExecute(Object result) {
		Log.v("LoginNotesStationAsyncTask", "onPostExecute");
		// Dialogs are dismissed only while the Activity is alive, so a finishing window is not
		// touched.
		if (loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()) {
			if (m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")) {
				if (m_loginDialog != null) {
					Log.v("LoginNotesStationAsyncTask", "m_loginDialog.dismiss()");
					m_loginDialog.dismiss();
				}
			}
			if (mDialog != null) {
				Log.v("LoginNotesStationAsyncTask", "mDialog.dismiss()");
				mDialog.dismiss();
			}
		}
		// The EditServer screen is finished with RESULT_OK whatever the login outcome; this casts
		// the context to Activity.
		if (m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")) {
			((Activity) m_context).setResult(Activity.RESULT_OK);
			((Activity) m_context).finish();
		}

		if (loginSuccess && !isCancelled()) {
			Log.v("LoginNotesStationAsyncTask", "loginSuccess");

			Intent srevice_intent = new Intent(m_context, SyncService2.class);
			m_context.startService(srevice_intent);
			// A returning user gets a DUMP_META action queued for the sync service, since the
			// direct dump ran only on a first login.
			if (!bFirstLogin)
				QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
			// The clear comes before this row is written with Settings_Current_User 1 and the
			// current web port.
			DBUtilityAP.clearCurrentSettings(m_context);
			final ContentValues cv = new ContentValues();
			cv.put("Settings_Current_User", Integer.valueOf(1));

			Log.v("LoginNotesStationAsyncTask", "loginSuccess:" + m_settings.getWebServerPort());
			cv.put("Settings_WebPort", m_settings.getWebServerPort());

			DBUtilityAP.updateSettings(m_context, m_settings.getSettingID(), cv);

			String noteStationVersion = DBUtilityAP.getFieldText(DBUtilityAP.querySettingsCursor(m_context, m_settings.getSettingID()),
					"Settings_NoteStation_Ver");

			boolean bVersionAlertHint = false;
			// Compares the server's stored NoteStation version against "2.0.0"; a result of 2, -1
			// or -2 adds the version alert flag to the launch extras.
			int nStationVer = VersionUtility.versionCompare(noteStationVersion, "2.0.0");
			if (nStationVer == 2 || nStationVer == -1
					|| nStationVer == -2) {
				bVersionAlertHint = true;
			}

			Intent intent = new Intent();
			// CLEAR_TASK with NEW_TASK starts TabletMainActivity as a new task, clearing any
			// existing task for it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass( m_context, TabletMainActivity.class);

			if (bVersionAlertHint) {
				Bundle bundle = new Bundle();
				bundle.putBoolean(m_context.getString(R.string.show_ver_alert), true);
				intent.putExtras(bundle);
			}
			((Activity) m_context).startActivity(intent);
		} else {
			// Shows whichever failure text doInBackground left.
			Toast.makeText(m_context, toastText, Toast.LENGTH_SHORT).show();
		}
	}
}
