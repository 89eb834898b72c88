/*
 * Splash screen that decides on a background HandlerThread where the app opens. If a settings row
 * exists, it loads the row into GlobalSettingsApplication and targets TabletMainActivity;
 * otherwise it targets LoginActivity. The result is passed to the main thread through mHandler,
 * delayed so the splash stays visible for at least three seconds after the latest create or
 * resume. onPause drops a decision that has not started and quits the thread; onResume rebuilds
 * the thread only if the decision has not begun. Back or home sets mCancel, so a launch that is
 * already queued does nothing.
 */
package com.zendavel.qnote;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.todolist.TodoUtility;

import java.util.Date;
import com.zendavel.qnote.sync.SyncParameter;

public class QNote extends CommonActivity{

	private Context m_context = null;
	private boolean mCancel	=	false;
	private Class<?> intentClass = null;
	private GlobalSettingsApplication loginInfo = null;
	private HandlerThread loginDecideThread = null;
	private Handler loginDecideHandler = null;
	private Runnable loginDecideRunnable = null;
	private long startTime = 0;
	/**
	 * Volatile because the worker thread sets it and onResume reads it on the main thread.
	 */
	private volatile boolean mDecideStarted = false;
	
	/**
	 * Created during construction, so handleMessage runs on the main thread, where starting an
	 * activity and finishing this one can happen.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) { 
			super.handleMessage(msg);
			if (!mCancel) {
				Intent intent	=	new Intent();
				// Together these flags start the target in a new, cleared task, so back cannot
				// return to the splash.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(QNote.this, intentClass);
				// A metadata dump sync action is queued only for the main screen, not for login.
				if (intentClass == TabletMainActivity.class) {
					QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1",
							SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
				}
				QNote.this.startActivity(intent);
				QNote.this.finish();
			}
		}
	};
	
    protected void onResume() 
    {
        super.onResume();
        startTime = (new Date()).getTime();
        // The first resume finds the thread that onCreate built and posts nothing. Only after
        // onPause has quit and nulled the thread, and before the decision has started, does resume
        // rebuild it and post again.
        if (loginDecideThread == null && !mDecideStarted) {
        	loginDecideThread = new HandlerThread("loginDecide");
        	loginDecideThread.start();
        	loginDecideHandler = new Handler(loginDecideThread.getLooper());
        	loginDecideHandler.post(loginDecideRunnable);
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.initial);
		TodoUtility.disableSyncChanges = true;
		loginInfo = (GlobalSettingsApplication)getApplication();
		m_context = this;
		
		loginDecideThread = new HandlerThread("loginDecide");
		loginDecideThread.start();
		loginDecideHandler = new Handler(loginDecideThread.getLooper());
		
		loginDecideRunnable = new Runnable() {
			
			@Override
			public void run() {
				mDecideStarted = true;
				Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(m_context);
				
				if(settingCur.getCount()>0){
					loginInfo.setSettingID(DBUtilityAP.getFieldID(settingCur, "Settings_ID"));
					settingCur.moveToFirst();
					loginInfo.setNasName(settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
					loginInfo.setNasIP(settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
					loginInfo.setUserName(settingCur.getString(settingCur.getColumnIndex("Settings_User_Name")));
					loginInfo.setPasswd(DBUtilityAP.pwdDecode(settingCur.getString(settingCur.getColumnIndex("Settings_PWD"))));
					loginInfo.setportNum(settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
					loginInfo.setSettingID(settingCur.getInt(settingCur.getColumnIndex("Settings_ID")));
					loginInfo.setRememberPwd(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
					loginInfo.setUseSSL(settingCur.getString(settingCur.getColumnIndex("Settings_UseSSL")));
					loginInfo.setNasSid(settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));
					loginInfo.setServerId(settingCur.getString(settingCur.getColumnIndex("Settings_Server_ID")));
					loginInfo.setIsTrialVersion(settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion"))>0);
				}
				// The row count alone picks the target: at least one row goes to the main screen,
				// none goes to login.
				if(settingCur.getCount()>0){
					intentClass = TabletMainActivity.class;
				}else{
					intentClass = LoginActivity.class;
				}
				
				settingCur.close();
				
				// Keep the splash screen up for at least three seconds
				long diff = (new Date()).getTime() - startTime;
				// Example: the decision finishes 1200 ms after startTime, so the message is
				// delayed 1800 ms; at 3500 ms it is sent at once.
				if (diff <= 3000) {
					mHandler.sendMessageDelayed(new Message(), 3000 - diff);
				}
				else {
					mHandler.sendEmptyMessage(0);
				}
			}
		};
		startTime = (new Date()).getTime();
		loginDecideHandler.post(loginDecideRunnable);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.log("keyCode: "+keyCode);
		// Returning true consumes back and home.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// Set before finish so that any launch message still arriving is ignored.
			mCancel	=	true;
			finish();
		}  
		else return super.onKeyDown(keyCode, event);
		
		return true;		
	}	
	
	protected void onPause() 
	{
	    super.onPause();
	    if (loginDecideHandler != null) {
	    	// This only removes a decision that has not started; one already running still posts
	    	// its message to mHandler.
	    	loginDecideHandler.removeCallbacks(loginDecideRunnable);
	    }
	    if (loginDecideThread != null) {
	    	loginDecideThread.quit();
	    	loginDecideThread = null;
	    }
	}
}
