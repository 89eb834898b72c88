package com.zendavel.login.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;

import java.util.HashMap;

/**
 * Keeps the saved servers by server ID (Settings_Server_ID). A server is read from its Settings
 * row the first time it is asked for and then served from memory, so flags that have no column
 * (such as an accepted certificate) live as long as this controller. Updates go to memory and to
 * the row.
 */
public class ServerController {
	private static final String WHERE_SERVER_ID = "Settings_Server_ID = ?";

	private Context mContext;
	private final HashMap<String, Server> mServers = new HashMap<String, Server>();
	private String mAutoLoginServerID = "";

	public ServerController(Context context) {
		mContext = context;
	}

	/**
	 * The stored server with this ID, or null when there is none.
	 */
	public Server getServer(String id) {
		if (id == null || id.length() == 0) {
			return null;
		}
		synchronized (mServers) {
			Server server = mServers.get(id);
			if (server == null) {
				server = loadServer(id);
				if (server != null) {
					mServers.put(id, server);
				}
			}
			return server;
		}
	}

	public void updateServer(String id, Server server) {
		if (id == null || id.length() == 0 || server == null) {
			return;
		}
		synchronized (mServers) {
			mServers.put(id, server);
		}
		saveServer(id, server);
	}

	/**
	 * Remembers which server the last successful login used.
	 */
	public void setAutoLoginServerByServerID(String id) {
		mAutoLoginServerID = (id == null) ? "" : id;
		DebugLog.log("auto login server: " + mAutoLoginServerID);
	}

	/**
	 * Writes every server held in memory back to its row.
	 */
	public void updateServerList() {
		HashMap<String, Server> servers;
		synchronized (mServers) {
			servers = new HashMap<String, Server>(mServers);
		}
		for (String id : servers.keySet()) {
			saveServer(id, servers.get(id));
		}
	}

	/**
	 * Saves the user's choices that a Server carries: credentials and the connection priority.
	 * The addresses learned at login are written by the login's own DB writer.
	 */
	private void saveServer(String id, Server server) {
		ContentValues cv = new ContentValues();
		cv.put("Settings_User_Name", server.getUsername());
		cv.put("Settings_PWD", DBUtilityAP.pwdEncode(server.getPassword()));
		if (server.getDoRememberPassword() != null && server.getDoRememberPassword().length() > 0) {
			cv.put("Settings_RememberPwd", server.getDoRememberPassword());
		}
		cv.put("Settings_LoginFirst", server.getLoginFirstPriority());
		cv.put("Settings_RememberLoginFirst", server.isRememberLoginFirstPriority() ? 1 : 0);
		try {
			mContext.getContentResolver().update(QNoteProvider.uriSettings, cv, WHERE_SERVER_ID, new String[]{id});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Server loadServer(String id) {
		Server server = null;
		Cursor cur = null;
		try {
			cur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null, WHERE_SERVER_ID, new String[]{id}, null);
			if (cur != null && cur.moveToFirst()) {
				server = new Server();
				server.setSettingID(cur.getInt(cur.getColumnIndex("Settings_ID")));
				server.setID(getText(cur, "Settings_Server_ID"));
				server.setName(getText(cur, "Settings_NAS_Name"));
				server.setHost(getText(cur, "Settings_IP"));
				server.setUsername(getText(cur, "Settings_User_Name"));
				server.setPassword(DBUtilityAP.pwdDecode(getText(cur, "Settings_PWD")));
				server.setPort(getText(cur, "Settings_PORT"));
				server.setSSL(getText(cur, "Settings_UseSSL"));
				server.setRememberPassword(getText(cur, "Settings_RememberPwd"));
				server.setWebDavPort(getText(cur, "Settings_WebPort"));
				server.setNasAuthSid(getText(cur, "Settings_NasAuthSid"));
				server.setLocalIP(server.ConverStringToIPList(getText(cur, "Settings_Local_IP")));
				server.setMycloudnas(getText(cur, "Settings_MyCloudNas"));
				server.setDDNS(getText(cur, "Settings_DDNS"));
				server.setExternalIP(getText(cur, "Settings_External_IP"));
				server.setLoginFirstPriority(cur.getInt(cur.getColumnIndex("Settings_LoginFirst")));
				server.setRememberLoginFirstPriority(cur.getInt(cur.getColumnIndex("Settings_RememberLoginFirst")) != 0);
				server.setLastConnectType(cur.getInt(cur.getColumnIndex("Settings_LastConnectType")));
				server.setLastConnectAddr(getText(cur, "Settings_LastConnectAddr"));
				server.setLastConnectPort(getText(cur, "Settings_LastConnectPort"));
				server.setModelName(getText(cur, "Settings_Nas_ModelName"));
				server.setDetectPortAuto(cur.getInt(cur.getColumnIndex("Settings_Detect_Port_Auto")));
				server.setInternalPort(getText(cur, "Settings_Internal_Port"));
				server.setExternalPort(getText(cur, "Settings_External_Port"));
				server.setHostUsedPortType(cur.getInt(cur.getColumnIndex("Settings_Used_Port_ByHost")));
				server.setIsTrialVersion(cur.getInt(cur.getColumnIndex("Settings_TrialVersion")) == 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			server = null;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return server;
	}

	private static String getText(Cursor cur, String column) {
		String value = cur.getString(cur.getColumnIndex(column));
		return (value == null) ? "" : value;
	}
}
