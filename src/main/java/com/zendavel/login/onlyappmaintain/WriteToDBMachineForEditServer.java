package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.interfaces.UpdateDbForEditServerInterface;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;

import java.util.HashMap;

/**
 * Saves the add/edit server screen's entry into the Settings table, and deletes it. The data map
 * holds the screen's fields under the keys EditServer puts them (serverName, serverHost,
 * userName, userPassword, port, webPort, useSSL, rememberPassword, ...), and the values the entry
 * had when the screen opened under ori*.
 */
public class WriteToDBMachineForEditServer implements UpdateDbForEditServerInterface {
	private Context m_context;
	private GlobalSettingsApplication m_settings;
	private boolean mAddServer = false;

	public WriteToDBMachineForEditServer(Context context, GlobalSettingsApplication settings) {
		m_context = context;
		m_settings = settings;
	}

	/**
	 * Updates the row settingId when it exists, otherwise inserts a new row with the entry's
	 * ServerId. When an edit changes the host, the addresses learned from the old host (LAN IPs,
	 * cloud name, DDNS, WAN IP, last address) and its session are cleared, so the next login
	 * starts afresh. Returns the row's Settings_ID.
	 */
	@Override
	public int insertUpdateSettings(int settingId, HashMap<String, String> data) {
		ContentValues cv = new ContentValues();
		cv.put("Settings_NAS_Name", value(data, "serverName"));
		cv.put("Settings_IP", value(data, "serverHost"));
		cv.put("Settings_User_Name", value(data, "userName"));
		cv.put("Settings_PWD", DBUtilityAP.pwdEncode(value(data, "userPassword")));
		cv.put("Settings_PORT", value(data, "port"));
		cv.put("Settings_PORT_KeyInByUser", value(data, "port"));
		cv.put("Settings_WebPort", value(data, "webPort"));
		cv.put("Settings_WEBPORT_KeyInByUser", value(data, "webPort"));
		cv.put("Settings_UseSSL", value(data, "useSSL"));
		cv.put("Settings_RememberPwd", value(data, "rememberPassword"));
		cv.put("Settings_Default_PORT", value(data, "defaultPort"));
		cv.put("Settings_Default_PORT_SSL", value(data, "defaultPortSSL"));
		cv.put("Settings_Default_WEBPORT", value(data, "defaultWebPort"));
		cv.put("Settings_Default_WEBPORT_SSL", value(data, "defaultWebPortSSL"));
		cv.put("Settings_Detect_Port_Auto", "1".equals(data.get("auto_port_checkbox")) ? 1 : 0);
		cv.put("Settings_Internal_Port", value(data, "lan_port"));
		cv.put("Settings_External_Port", value(data, "internet_port"));
		cv.put("Settings_Used_Port_ByHost", toInt(data.get("host_used_port_type")));
		cv.put("Settings_LastMotifyTime", value(data, "formattedDate"));

		if (settingId >= 0 && rowExists(settingId)) {
			mAddServer = false;
			String modelName = value(data, "ServerModelName");
			if (modelName.length() > 0) {
				cv.put("Settings_Nas_ModelName", modelName);
			}
			String oriHost = value(data, "oriServerHost");
			if (oriHost.length() > 0 && !oriHost.equals(value(data, "serverHost"))) {
				cv.put("Settings_Local_IP", "");
				cv.put("Settings_MyCloudNas", "");
				cv.put("Settings_DDNS", "");
				cv.put("Settings_External_IP", "");
				cv.put("Settings_NasAuthSid", "");
				cv.put("Settings_LastConnectType", 0);
				cv.put("Settings_LastConnectAddr", "");
				cv.put("Settings_LastConnectPort", "");
			}
			DBUtilityAP.updateSettings(m_context, settingId, cv);
			// The screen may edit the server the app is using; its credentials follow the edit.
			if (m_settings != null && m_settings.getSettingID() == settingId) {
				m_settings.setUserName(value(data, "userName"));
				m_settings.setPasswd(value(data, "userPassword"));
				m_settings.setRememberPwd(value(data, "rememberPassword"));
			}
		} else {
			mAddServer = true;
			cv.put("Settings_Server_ID", value(data, "ServerId"));
			cv.put("Settings_Nas_ModelName", value(data, "ServerModelName"));
			cv.put("Settings_Local_IP", "");
			cv.put("Settings_MyCloudNas", "");
			cv.put("Settings_DDNS", "");
			cv.put("Settings_External_IP", "");
			cv.put("Settings_last_sync_time", "0");
			cv.put("Settings_Current_User", 0);
			cv.put("Settings_TrialVersion", 0);
			settingId = (int) DBUtilityAP.insertSettings(m_context, cv);
		}
		DebugLog.log("EditServer saved settings " + settingId + (mAddServer ? " (new)" : ""));
		return settingId;
	}

	@Override
	public boolean getmAddServer() {
		return mAddServer;
	}

	@Override
	public void deleteSettings(int settingId) {
		if (settingId >= 0) {
			DBUtilityAP.deleteServerSetting(m_context, settingId);
		}
	}

	private boolean rowExists(int settingId) {
		Cursor cur = DBUtilityAP.querySettingsCursor(m_context, settingId);
		boolean exists = (cur != null && cur.getCount() > 0);
		if (cur != null) {
			cur.close();
		}
		return exists;
	}

	private static String value(HashMap<String, String> data, String key) {
		String value = data.get(key);
		return (value == null) ? "" : value;
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
