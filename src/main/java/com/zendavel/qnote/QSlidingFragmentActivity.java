/*
 * Sliding-menu base activity that keeps the shared login state in GlobalSettingsApplication loaded
 * and the sync service running while it is on screen. On resume without a pending widget request
 * (page and type both -1), it reloads the stored settings row if the setting ID is negative. For
 * non-trial accounts it then starts the sync service if needed and polls until the service runs,
 * after which it marks the app as foreground. A pending widget request goes straight to
 * WidgetToStartActivityMachine with no confirmation. onPause cancels the poll and image downloads
 * and reports the app as background.
 */
package com.zendavel.qnote;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.ImageDownloader;
import com.zendavel.qnote.widget.WidgetToStartActivityMachine;

public class QSlidingFragmentActivity extends SlidingFragmentActivity {
    /**
     * Poll attempts made in the current resume; reset to 0 each time a new poll is built.
     */
    int count = 0;
    /**
     * Bound to the thread that constructs the activity; the poll retries are posted here.
     */
    Handler handler = new Handler();
    /**
     * Kept so onPause can remove the pending poll; stays null until a non-trial resume builds one.
     */
    Runnable runnable = null;

    public void syncStatusChanged() {}
    
    protected void onPause() {
        super.onPause();
        
        // Without this removal, a poll could still mark the app as foreground after the activity
        // was paused.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        
        ImageDownloader.cancel();
        
        SyncService2.notifyActivityIsForeground(false);
    }
    
    protected void onResume() {
        super.onResume();
        final GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();

        // A negative setting ID means the settings have not been loaded into the shared state.
        boolean bNeedRelogin = (loginInfo == null) || (loginInfo.getSettingID() < 0);
        if (loginInfo != null) {

        	if (loginInfo.getWidgetPageId() == -1 && loginInfo.getWidgetType() == -1) {
                
        		if (bNeedRelogin) {
                
		        	Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(this);
				    // With no settings row, loginInfo keeps its earlier values.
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
				        // Any trial flag value above 0 marks the account as trial, which skips the
				        // service block below.
				        loginInfo.setIsTrialVersion(settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion"))>0);
				    }
				    settingCur.close();
        		}
			    
			    if (!loginInfo.getIsTrialVersion()) {
				    if(!SyncService2.isServiceRunning()) {
				    	Log.d("SyncService", "onResume service not running");
				        Intent srevice_intent = new Intent(this , SyncService2.class);
				        // Here the service is only started, with no stop request before it.
				        startService(srevice_intent);
				    }
				    
				    // Poll until the sync service is up, at most 100 times per resume
				    count = 0;
				    runnable = new Runnable() {
				        public void run() {
				            // Retries every 100 ms; after 100 attempts, about 10 seconds, it stops
				            // without notifying the service.
				            if(count < 100) {
				                count++;
				                if(!SyncService2.isServiceRunning()) {
				                    handler.postDelayed(this, 100);
				                }else{
				                	SyncService2.notifyActivityIsForeground(true);
				                    // A null getUser_2 adds a network change notification after
				                    // the foreground one.
				                    if (loginInfo.getUser_2() == null) {
				                    	SyncService2.notifyNetworkChange();
				                    }
				                }
				            }
				        }
				    };
				    handler.postDelayed(runnable, 100);
			    }
            } else {
                // The widget values are not reset here, and no service poll is started on this
                // path.
                new WidgetToStartActivityMachine(this, loginInfo).start();
            }
        } else {
            Logout.backToLoginActivity(this);
        }
    }
    
    /**
     * Loads the settings row when the setting ID is negative but starts no service; a missing
     * application object leads back to login.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalSettingsApplication  loginInfo  = (GlobalSettingsApplication) getApplication();
        boolean bNeedRelogin = (loginInfo == null) || (loginInfo.getSettingID() < 0);
        if (loginInfo != null) {
        	if(bNeedRelogin) {
				Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(this);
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
				settingCur.close();
        	}
        } else {
            Logout.backToLoginActivity(this);
        }
    }
 
    protected void onStart() {
        super.onStart();
    }
    
}
