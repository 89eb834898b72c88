/*
 * Logs in to the NoteStation API in the background with the user name and password held in
 * GlobalSettingsApplication, and stores the returned user there. On a status of 0 it refreshes the
 * setting ID from the matching settings row and marks a first login when no sync time is recorded.
 * Any other status, or a null reply, sets a failure message instead. The UI callbacks do nothing
 * beyond logging.
 */
package com.zendavel.qnote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.tablet.R;

import java.lang.ref.WeakReference;

public class LoginNoteStationForCookieAsync extends AsyncTask<Object, Object, Object> {

	private String toastText = null;
	private boolean bFirstLogin = false;
	private GlobalSettingsApplication m_settings = null;
	private Context m_context = null;
	public ProgressDialog m_loginDialog = null;
	private WeakReference<Activity> loginActivityWeakRef = null;
	private static final int PROGRESS_DIALOG_DISMISS = 2;

	/**
	 * Takes no progress dialog; the Activity is held weakly so the task does not keep it alive.
	 */
	public LoginNoteStationForCookieAsync(GlobalSettingsApplication setting, Context context, Activity mActivity) {
		m_settings = setting;
		m_context = context;
		m_loginDialog = null;
		loginActivityWeakRef = new WeakReference<Activity>(mActivity);
	}

	public LoginNoteStationForCookieAsync(GlobalSettingsApplication setting, Context context, ProgressDialog loginDialog, Activity mActivity) {
		m_settings = setting;
		m_context = context;
		m_loginDialog = loginDialog;
		loginActivityWeakRef = new WeakReference<Activity>(mActivity);
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Object doInBackground(Object... urls) {
		String host = m_settings.getHost();
		Log.d("LoginNotesStationAsyncTask", "" + host);
		Log.d("LoginNotesStationAsyncTask", m_context.getClass().getName());
		UserApi api = new UserApi(host);
		// The third argument is passed as the client name exactly as shown.
		ReturnMessage<User> message = api.login(m_settings.getUserName(), m_settings.getPasswd(), "unitest");
		if (message != null) {
			if (message.getStatus() == 0) {
				Log.d("LoginNotesStationAsyncTask", m_settings.getNasIP());
				Cursor cur = DBUtilityAP.querySettingsCursor(m_context, m_settings.getSettingID());
				// The ID is copied only when a row exists; a null or empty cursor leaves it
				// unchanged, and the cursor is closed either way.
				if (cur != null && cur.getCount() != 0) {
					cur.moveToFirst();
					m_settings.setSettingID(cur.getInt(cur.getColumnIndex("Settings_ID")));
					Log.v("LoginNotesStationAsyncTask", "" + cur.getInt(cur.getColumnIndex("Settings_ID")));
				}
				if (cur != null) {
					cur.close();
				}
				m_settings.setUser(message.getData());
				Log.d("LoginNotesStationAsyncTask", "before loginDumpMeta:" + DBUtilityAP.queryLastSyncTime(m_context, m_settings.getSettingID()));

				// A last sync time of zero or less counts as a first login.
				if (DBUtilityAP.queryLastSyncTime(m_context, m_settings.getSettingID()) <= 0) {
					bFirstLogin = true;
				}
				Log.d("LoginNotesStationAsyncTask", "after loginDumpMeta");
			} else {
				toastText = m_context.getResources().getString(R.string.login_fail);
			}

		} else {
			toastText = m_context.getResources().getString(R.string.login_fail);
		}
		// Always 0; the outcome is kept in the task's fields, not in the result.
		return 0;
	}

	@Override
	protected void onProgressUpdate(Object... progress) {

	}

	@Override
	protected void onPostExecute(Object result) {
		Log.v("LoginNotesStationAsyncTask", "onPostExecute");

	}
}
