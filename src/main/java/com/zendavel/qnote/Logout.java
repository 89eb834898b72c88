/*
 * Signs the user out: clears the current settings, notifies the widget's settings URI, releases
 * one tunnel reference and stops SyncService2. It then updates encrypted content, resets the user,
 * setting ID and page ID, and opens LoginActivity as a fresh task.
 */
package com.zendavel.qnote;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.zendavel.common.connectivity.TutkTunnelWrapper;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.syncservice.SyncService2;

public class Logout {
	
	
	public static void backToLoginActivity ( Context context) {
		GlobalSettingsApplication loginInfo;
		DBUtilityAP.clearCurrentSettings(context);
		context.getContentResolver().notifyChange(QNoteProvider.uriSettingsForWidget, null);
		
		// Tries the Activity cast first and falls back to Service; any other context type throws.
		try {
			loginInfo  = (GlobalSettingsApplication)((Activity) context).getApplication();
		}catch (ClassCastException e){
			loginInfo = (GlobalSettingsApplication)((Service) context).getApplication();
		}
		TutkTunnelWrapper.releaseSingletonObject();
		Intent srevice_intent = new Intent(context, SyncService2.class);
		context.stopService(srevice_intent);
		DBUtilityAP.updateAllEncryptCodeAndContent(context);
		loginInfo.setUser(null);
		loginInfo.setSettingID(-1);
		loginInfo.setPageId(-1);
		
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class );
		// NEW_TASK lets a Service context start the Activity, and CLEAR_TASK drops the screens
		// left from the session.
		intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity( intent );
	}
}
