/*
 * Routes app launch: when the login settings are not loaded yet, it restores them from the
 * database into the shared application object. It then opens the tablet main screen and queues a
 * metadata sync if a positive setting ID exists, or opens the login screen otherwise. The activity
 * shows nothing of its own and finishes right after starting the next screen.
 */
package com.zendavel.qnote;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;

public class DummyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) this.getApplication();
		Intent intent = new Intent();
        // CLEAR_TASK only takes effect together with NEW_TASK; the pair makes the next screen the
        // root of a fresh task, so Back does not return to this launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Restore the saved login settings when they are not loaded yet
        if (loginInfo.getSettingID() < 0){
        	Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(this);
        	// An empty cursor leaves settingID at -1, which sends the user to the login screen
        	// below.
        	if(settingCur.getCount() > 0){
            	loginInfo.setSettingID(DBUtilityAP.getFieldID(settingCur, "Settings_ID"));
            	// Column values are read from the first row only.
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
            	// The flag is stored as an integer: any value above 0 means true, and 0 or a
            	// negative value means false.
            	loginInfo.setIsTrialVersion((settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion")) > 0) ? true : false);
            }
        	settingCur.close();
		}
		// Both -1 (nothing loaded) and 0 fall through to the login screen.
		if(loginInfo.getSettingID() > 0){
			intent.setClass(this, TabletMainActivity.class);
			// Queue a sync of all books and pages
			QNoteSyncMachine2.addSyncAction(this, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
		}
		else{
			intent.setClass(this, LoginActivity.class);
		}
		this.startActivity(intent);
		this.finish();
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
}
