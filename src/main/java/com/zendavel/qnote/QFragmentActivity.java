/*
 * Base activity that keeps the shared login state in GlobalSettingsApplication loaded and the sync
 * service running while it is on screen. On resume, if no widget request is pending (page and type
 * both -1), relogin reloads the stored settings row when needed, restarts the sync service for
 * non-trial accounts and polls until the service reports running, then marks the app as
 * foreground. If a widget request is pending, a dialog asks first: OK hands the request to
 * WidgetToStartActivityMachine, while Cancel takes the relogin path and clears both widget values.
 * onPause cancels the poll and image downloads and reports the app as background.
 */
package com.zendavel.qnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.ImageDownloader;
import com.zendavel.qnote.widget.WidgetToStartActivityMachine;

public class QFragmentActivity extends FragmentActivity {
    /**
     * Number of poll attempts made for the current resume; relogin resets it to 0 before posting
     * the poll.
     */
    int count = 0;
    /**
     * Built while the activity is constructed, so it posts to that thread's looper, and the poll
     * runs there.
     */
    Handler handler = new Handler();
    /**
     * The poll posted by relogin, kept so onPause can remove it; null until the first poll is set
     * up.
     */
    Runnable runnable = null;

    public void syncStatusChanged() {}
    
    protected void onPause() {
        super.onPause();
        
        // Removing the pending poll stops it from marking the app as foreground after the activity
        // has left the screen.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        
        ImageDownloader.cancel();

        SyncService2.notifyActivityIsForeground(false);
    }
    
    protected void onResume() {
        super.onResume();
        final GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();

        // A negative setting ID means the shared state holds no loaded settings, so relogin must
        // reread them from the database.
        boolean bNeedRelogin = (loginInfo == null) || (loginInfo.getSettingID() < 0);
        if (loginInfo != null) {

            if (loginInfo.getWidgetPageId() == -1 && loginInfo.getWidgetType() == -1) {
                relogin(loginInfo, bNeedRelogin);
            } else {
                final QFragmentActivity activity = this;
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.save_handle_title));
                dialog.setMessage(getResources().getString(R.string.save_handle_msg));
                
                // The dialog cannot be dismissed, so one of the two buttons always decides how
                // this resume continues.
                dialog.setCancelable(false);
                
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // Cancel takes the normal path, then resets both widget values to -1 so
                        // the next resume skips the dialog.
                        relogin(loginInfo, bNeedRelogin);
                        loginInfo.setWidgetPageId(-1);
                        loginInfo.setWidgetType(-1);
                    }
                });
                dialog.setPositiveButton(getResources().getString(R.string.str_ok), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK calls neither relogin nor the service poll;
                        // WidgetToStartActivityMachine takes over from here.
                        new WidgetToStartActivityMachine(activity, loginInfo).start();
                    }
                });
                
                dialog.show();
            }
            
        } else {
            // Without the application object there is no login state to restore, so the user is
            // sent back to login.
            Logout.backToLoginActivity(this);
        }
    }
    
    /**
     * Copies each column of the current settings row into loginInfo when bNeedRelogin is set,
     * decoding the password with pwdDecode. Then, for non-trial accounts, it starts the sync
     * service if needed and schedules the poll. The caller must pass a non-null loginInfo.
     */
    public void relogin(GlobalSettingsApplication loginInfo, boolean bNeedRelogin) {
        if(bNeedRelogin) {
            Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(this);
            // With no settings row, loginInfo keeps its previous values, including a negative
            // setting ID.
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
                // The trial flag is stored as an integer; any value above 0 counts as trial.
                loginInfo.setIsTrialVersion(settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion"))>0);
            }
            settingCur.close();
        }

        // Trial accounts never start or poll the sync service.
        if (!loginInfo.getIsTrialVersion()) {
            if(!SyncService2.isServiceRunning()) {
                Log.d("SyncService", "onResume service not running");
                Intent srevice_intent = new Intent(this , SyncService2.class);
                // The stop request comes first, so the start that follows always begins from a
                // stop.
                stopService(srevice_intent);
                startService(srevice_intent);
            }
            
            // Poll until the sync service is up, at most 100 times per resume
            count = 0;
            runnable = new Runnable() {
                public void run() {
                    // Each retry waits 100 ms, so after 100 attempts (about 10 seconds) the poll
                    // stops without sending any notification.
                    if(count < 100) {
                        count++;
                        if(!SyncService2.isServiceRunning()) {
                            handler.postDelayed(this, 100);
                        }else{
                        	SyncService2.notifyActivityIsForeground(true);
                        	// When getUser_2 is null, the service also receives a network change
                        	// notification.
                        	if (loginInfo.getUser_2() == null) {
                            	SyncService2.notifyNetworkChange();
                            }
                        }
                    }
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }
    
    /**
     * Performs the same conditional settings reload as relogin but starts no service; a missing
     * application object leads back to login.
     */
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();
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
