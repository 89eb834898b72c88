/*
 * Signs the user into a local trial account with no network step. The background step makes sure a
 * trial settings row exists, creating it with one starter book and note the first time, then
 * copies its ID and the trial names into the shared settings object. On the UI thread, the task
 * then marks that row as the current user, notifies the widget settings URI and opens the tablet
 * main screen in a fresh task. The context must be an Activity, because onPostExecute casts it to
 * start the activity.
 */
package com.zendavel.qnote.trial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.NoteInfoData;

import java.util.Date;

public class LoginTrialAsyncTask extends AsyncTask<Object, Object, Object>{
	
    private String toastText = null;
    private ProgressDialog mDialog = null;
    private GlobalSettingsApplication m_settings = null;
    private Context m_context = null;
    public ProgressDialog m_loginDialog = null;
	
    public LoginTrialAsyncTask (GlobalSettingsApplication setting, Context context){
        m_settings = setting;
        m_context = context;
    }

	@Override
	protected void onPreExecute() {
		Log.v("LoginNotesStationAsyncTask", "onPreExecute");
		mDialog = new ProgressDialog(m_context);
		mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
	}

	@Override
	protected Object doInBackground(Object... urls) {
		int settingID ; 
		//check setting exist
        Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
        // An empty cursor means no trial row exists yet. In that case every connection field is
        // left blank; besides the trial NAS and user names, only the trial flag (1) and a last
        // sync time of 0 are filled.
        if (settingCur.getCount()<=0) {
			ContentValues settingsCV=new ContentValues();
			settingsCV.put("Settings_IP", "");
            settingsCV.put("Settings_NAS_Name", m_context.getResources().getString(R.string.trial_nas_name));
            settingsCV.put("Settings_PORT_KeyInByUser", "");
            settingsCV.put("Settings_WEBPORT_KeyInByUser", "");
            settingsCV.put("Settings_PWD", "");
            settingsCV.put("Settings_User_Name", m_context.getResources().getString(R.string.trial_user_name));
            settingsCV.put("Settings_RememberPwd", "");
            settingsCV.put("Settings_UseSSL", "");
            settingsCV.put("Settings_Server_ID", "");
            settingsCV.put("Settings_last_sync_time", "0");
            settingsCV.put("Settings_Local_IP", "");
            settingsCV.put("Settings_DDNS", "");
            settingsCV.put("Settings_MyCloudNas", "");
            settingsCV.put("Settings_External_IP", "");
            settingsCV.put("Settings_TrialVersion", 1);
            settingsCV.put("Settings_PORT", "");
            settingsCV.put("Settings_WebPort", "");
            settingsCV.put("Settings_LastMotifyTime", "");
            
            // The inserted row ID becomes the setting ID for the book, the note and the shared
            // settings below.
            settingID = (int) DBUtilityAP.insertSettings(m_context, settingsCV);
            
            BookInfoData bookInfo  = new BookInfoData();
                       
            // One millisecond timestamp, stored as a string, serves as both the create and update
            // time of the book and the note.
            long date = new Date().getTime();
            
            bookInfo.setBookName(m_context.getResources().getString(R.string.trial_book));
            bookInfo.setBookCreateTime(String.valueOf(date));
            bookInfo.setBookUpdateTime(String.valueOf(date));
            bookInfo.setSettingID(settingID);
            // Sort order is one past the current maximum for this setting; for example, a maximum
            // of 3 gives the new book 4.
            bookInfo.setBookSort(DBUtilityAP.getMaxBookSort(m_context, settingID)+1);
            // The starter book gets owner, read, edit and share rights, converted through
            // Authority.getClientAuth.
            Authority.AuthSetting authSet = new Authority.AuthSetting();
			authSet.bOwner = true;
			authSet.bRead = true;
			authSet.bEdit = true;
			authSet.bShare = true;
			bookInfo.setAuthority(Authority.getClientAuth(authSet));
            int bookID = (int) DBUtilityAP.insertBookTable(m_context, bookInfo,true);

            NoteInfoData noteInfo = new NoteInfoData();
            
            noteInfo.setNoteName(m_context.getResources().getString(R.string.trial_note));
            noteInfo.setBookID(bookID);
            noteInfo.setNoteCreateTime(String.valueOf(date));
            noteInfo.setNoteUpdateTime(String.valueOf(date));
            noteInfo.setNoteSort(DBUtilityAP.getMaxNoteSort(m_context, bookID)+1);
            noteInfo.setSettingID(settingID);
            DBUtilityAP.insertNoteTable(m_context, noteInfo,true);
        }
        else{
        	// An existing trial row is reused as is, and no new book or note is added.
        	settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
        	
        }
        settingCur.close();

        // The shared settings are filled on both paths, so a returning trial user gets the same
        // state as a first-time one.
        m_settings.setSettingID(settingID);
        m_settings.setNasName(m_context.getResources().getString(R.string.trial_nas_name));
        m_settings.setUserName(m_context.getResources().getString(R.string.trial_user_name));
        m_settings.setIsTrialVersion(true);
		return 0;
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		
	}

	@Override
	protected void onPostExecute(Object result) {
        if (null != mDialog) {
            mDialog.dismiss();
        }
		
        // doInBackground returns 0 on every path.
        if((Integer)result == 0 && !isCancelled())
        {
        	// clearCurrentSettings runs before this row's Settings_Current_User is set to 1, so
        	// the flag is written after the reset and not undone by it.
        	DBUtilityAP.clearCurrentSettings(m_context);
        	ContentValues settingsCV=new ContentValues();
        	settingsCV.put("Settings_Current_User", 1);
        	DBUtilityAP.updateSettings(m_context, m_settings.getSettingID(), settingsCV);
        	
        	m_context.getContentResolver().notifyChange(QNoteProvider.uriSettingsForWidget, null);
        	
            toastText = m_context.getResources().getString(R.string.login_success);
            
            // CLEAR_TASK together with NEW_TASK starts the main screen as the root of a new task,
            // dropping the login screens from the back stack.
            Intent intent = new Intent();
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.setClass(m_context,  TabletMainActivity.class);
    		((Activity)m_context).startActivity(intent);
        }else{
            toastText = m_context.getResources().getString(R.string.login_fail);
        }
	}

}
