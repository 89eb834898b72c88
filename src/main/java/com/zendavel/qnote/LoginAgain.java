/*
 * Rebuilds a login to the NAS from the current settings row, then logs in to the note service and
 * reports the outcome to the caller's Handler. The constructor loads the row into a Server through
 * setServer, installs a ServerController and adjusts the tunnel reference count. login then runs
 * on a new thread and acquires a Session. On success it calls updateDBdata to write the returned
 * addresses back to the database, then loginNoteStation to fill the shared settings and call the
 * sync machine. The loginStatus field carries the result between these steps and into the message.
 */
package com.zendavel.qnote;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.connectivity.TutkTunnelWrapper;
import com.zendavel.login.common.SystemConfig;
import com.zendavel.login.common.component.IPInfoItem;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.common.component.SessionManager;
import com.zendavel.login.controller.ListController;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.utility.Parameter;

import java.util.HashMap;

public class LoginAgain
{
	private Context m_context;
	private GlobalSettingsApplication m_settings = null;
	private Handler mHandler;
	private String m_nasIP;
	private Session newSession;
	private String m_userName;
	private Server m_server;
	/**
	 * Filled in by SessionManager during acquireSession; login reads its error code afterwards to
	 * decide success.
	 */
	private ErrorHandlingContext mErrorHandlingContext = new ErrorHandlingContext();
	/**
	 * Result sent to the Handler: LOGIN_NAS_FAIL on a NAS failure, or a LOGIN_QNOTE value set by
	 * loginNoteStation.
	 */
	private int loginStatus = 0;
	/**
	 * While false, a server with any alternate address takes the multi-address branch of login.
	 */
	private boolean bNewLogin = false;
	public static final String MYQNAPCLOUD_LOWER_CASE  = "myqnapcloud";
	
	/**
	 * The context must be a Service or an Activity whose application is GlobalSettingsApplication.
	 * The Service cast is tried first and a ClassCastException falls back to Activity, so any
	 * other context type throws from the second cast.
	 */
	public LoginAgain(Context context, Handler handler){
		m_context = context;
		mHandler = handler;
		m_server = new Server();
		try {
			m_settings = (GlobalSettingsApplication)((Service) context).getApplication();
		}catch (ClassCastException e){
			m_settings = (GlobalSettingsApplication)((Activity) context).getApplication();
		}		
		// Must run before login, which reads the host and address fields of m_server.
		setServer();
		CommonResource.setServerController(new ServerController(m_context));
		SystemConfig.updateNetworkInfo(m_context);
		// Bring the tunnel reference count to exactly one
		 int referenceCount = TutkTunnelWrapper.getmReferenceCount();
		 // Runs once for each value from the count read above up to zero, so a count of 0 gives
		 // one acquire and any positive count gives none.
		 for (int i = referenceCount ; i <= 0 ; ++i) {
			 TutkTunnelWrapper.acquireSingletonObject();
		 }
		 // Re-reads the count and releases once per value above one, so a count of 3 gives two
		 // releases.
		 for (int i = TutkTunnelWrapper.getmReferenceCount() ; i > 1 ; --i) {
			 TutkTunnelWrapper.releaseSingletonObject();
		 }
	}
	/**
	 * Copies the first row of the current settings into m_server; with no rows, m_server keeps the
	 * values it already had.
	 */
	public void setServer() {
		Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(m_context);
		settingCur.moveToFirst();
		if(settingCur.getCount() != 0) {
            m_server.setName(settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
            m_server.setHost(settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
            m_server.setUsername(settingCur.getString(settingCur.getColumnIndex("Settings_User_Name")));
            // The stored password is decoded through DBUtilityAP.pwdDecode before it is kept.
            m_server.setPassword(DBUtilityAP.pwdDecode(settingCur.getString(settingCur.getColumnIndex("Settings_PWD"))));
            m_server.setPort(settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
            m_server.setWebDavPort(settingCur.getString(settingCur.getColumnIndex("Settings_WebPort")));
            m_server.setSettingID(settingCur.getInt(settingCur.getColumnIndex("Settings_ID")));
            m_server.setRememberPassword(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
            m_server.setSSL(settingCur.getString(settingCur.getColumnIndex("Settings_UseSSL")));
            m_server.setNasAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));
            
    		String lanIP = settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
    		// The single stored string of local addresses becomes a map through the Server's own
    		// converter.
    		HashMap<String, String> nIPlist = m_server.ConverStringToIPList(lanIP);
    		m_server.setLocalIP(nIPlist);
    		m_server.setMycloudnas(settingCur.getString(settingCur.getColumnIndex("Settings_MyCloudNas")));
    		m_server.setDDNS(settingCur.getString(settingCur.getColumnIndex("Settings_DDNS")));
    		m_server.setExternalIP(settingCur.getString(settingCur.getColumnIndex("Settings_External_IP")));
    		m_server.setID(settingCur.getString(settingCur.getColumnIndex("Settings_Server_ID")));
    		m_server.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
    		m_server.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
    		m_server.setPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")));
    		m_server.setWebPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser")));
    		
    		// Stored as an int: 0 means false and any other value means true.
    		if(settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst")) == 0)
    			m_server.setRememberLoginFirstPriority(false);
    		else
    			m_server.setRememberLoginFirstPriority(true);
    		m_server.setModelName(settingCur.getString(settingCur.getColumnIndex("Settings_Nas_ModelName")));
    		m_server.setDetectPortAuto(settingCur.getInt(settingCur.getColumnIndex("Settings_Detect_Port_Auto")));
    		m_server.setInternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_Internal_Port")));
    		m_server.setExternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_External_Port")));
    		m_server.setHostUsedPortType(settingCur.getInt(settingCur.getColumnIndex("Settings_Used_Port_ByHost")));
            m_server.setLastConnectAddr(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectAddr")));
            m_server.setLastConnectPort(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectPort")));
            settingCur.close();
		}
	}
	
	/**
	 * Returns at once; the result arrives later as a Message whose bundle holds "LoginStatus".
	 */
	public void login() {
		Log.v("LoginAgain", "login");
		newSession = new Session();
		
		Thread httpThread = new Thread() {
			public void run() {
	    		try {
	    			// Sends the Server to SessionManager to choose among addresses when the host
	    			// contains "myqnapcloud" in any letter case, or any local, external, cloud or
	    			// DDNS address is non-empty. Otherwise only the stored host and port are
	    			// tried, through one IPInfoItem. A null address string throws here and is
	    			// caught below as a NAS failure.
	    			if((m_server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)|| m_server.getLocalIP().size() != 0 || !m_server.getExternalIP().equals("")|| !m_server.getMycloudnas().equals("") || !m_server.getDDNS().equals(""))
	    					&&  !bNewLogin)
	    			{
	    				Log.v("LoginAgain", "  m_server.getLocalIP().size() = " + m_server.getLocalIP().size());
	    				Log.v("LoginAgain", "m_server.getExternalIP() = " + m_server.getExternalIP());
	    				Log.v("LoginAgain", "m_server.getMycloudnas() = " + m_server.getMycloudnas());
	    				Log.v("LoginAgain", "m_server.getDDNS() = " + m_server.getDDNS());
	    				newSession = SessionManager.getSingletonObject().acquireSession(m_server,mErrorHandlingContext,true);
	    			}else {
	    				Log.v("LoginAgain", "first");
	    				
	    				IPInfoItem HostItem = new IPInfoItem(m_server.getHost(),m_server.getPort(),-1,0,1, true);
	    				newSession = SessionManager.getSingletonObject().acquireSession(m_server,HostItem,mErrorHandlingContext);
	    			}
					// Success needs all three: a Session, a non-empty sid, and LOGIN_SUCCESS in
					// the error context. updateDBdata then runs before loginNoteStation.
					if (newSession != null && newSession.getSid().length()>0 && (mErrorHandlingContext.getErrorCode() == ErrorCode.LOGIN_SUCCESS)) {	    					
						Log.v("LoginAgain", "success");
						updateDBdata(newSession,m_server);
						loginNoteStation(newSession,m_server);
					}
					else {
						Log.v("LoginAgain", "fail");
						if(newSession == null)
							Log.v("LoginAgain", "newSession == null");
						else
							Log.v("LoginAgain", "newSession.getSid().length() = " + newSession.getSid().length());
						Log.v("LoginAgain", "mErrorHandlingContext.getErrorCode() = "+ mErrorHandlingContext.getErrorCode());
						loginStatus = Parameter.LOGIN_NAS_FAIL;
					}
				} catch(Exception e) {
					Log.v("LoginAgain",e.toString());
					loginStatus = Parameter.LOGIN_NAS_FAIL;
				}
	    		// Sent on every path, so the Handler gets exactly one message per login call.
	    		Message msg = new Message();
	    		Bundle bundle = new Bundle();
	    		bundle.putInt("LoginStatus",loginStatus);
	    		msg.setData(bundle);
	    		mHandler.sendMessage(msg);
			}
    	};
    	httpThread.start();
	}
	
	/**
	 * Saves the address list from the new session, plus the session's port, sid and host, into the
	 * settings row for m_settings' setting ID.
	 */
	public void updateDBdata(Session session, Server server) {
		Log.v("LoginAgain", "updateDBdata");
    	String[] domain = ListController.getDomainList(newSession);
		SystemConfig.domainNames = domain;

		final ContentValues cv = new ContentValues();

    	// Indices 0 to 4 map to local IP, cloud name, DDNS, external IP and model name, and a null
    	// entry is stored as an empty string. A list shorter than five entries throws.
    	if(domain[0]!=null)
    		cv.put("Settings_Local_IP", domain[0]);
    	else
    		cv.put("Settings_Local_IP","");
    	if(domain[1]!=null)
    		cv.put("Settings_MyCloudNas", domain[1]);
    	else
    		cv.put("Settings_MyCloudNas", "");
    	if(domain[2]!=null)
    		cv.put("Settings_DDNS", domain[2]);
    	else
    		cv.put("Settings_DDNS","");
    	if(domain[3]!=null)
    		cv.put("Settings_External_IP", domain[3]);
    	else
    		cv.put("Settings_External_IP", "");
    	if(domain[4]!=null)
    		cv.put("Settings_Nas_ModelName", domain[4]);
    	else
    		cv.put("Settings_Nas_ModelName", "");
    	// Both port columns get the same session port.
    	cv.put("Settings_PORT", String.valueOf(session.getPortInt()));
    	cv.put("Settings_WebPort", String.valueOf(session.getPortInt()));
    	cv.put("Settings_LastConnectType", server.getLastConnectType());
    	cv.put("Settings_NasAuthSid", session.getSid());
    	cv.put("Settings_LoginUseHost", session.getServerHost());
	
		DBUtilityAP.updateSettings(m_context, m_settings.getSettingID(), cv);
	}
	
	
	/**
	 * Moves the session and server values into the shared GlobalSettingsApplication, then calls
	 * QNoteSyncMachine2.loginUser. A return of 0 sets LOGIN_QNOTE_SUCCESS; any other value sets
	 * LOGIN_QNOTE_FAIL.
	 */
	public void loginNoteStation(Session session, Server m_server) {
		Cursor cursor = DBUtilityAP.queryCurrentSettingsCursor(m_context);
		cursor.moveToFirst();
		m_settings.setRememberPwd(m_server.getDoRememberPassword());
		m_settings.setportNum(String.valueOf(session.getPortInt()));
		m_settings.setWebServerPort(String.valueOf(session.getPortInt()));
		m_settings.setNasSid(session.getSid());	
		m_settings.setUserName(m_server.getUsername());
		m_settings.setPasswd(m_server.getPassword());
		m_settings.setUser(Parameter.user);
		// The host chosen by the session wins; when it is null or empty, the stored host is used.
		if(session.getServerHost()!= null && !session.getServerHost().equals("")) {
			m_settings.setNasUrl(session.getServerHost());
		}
		else {
			m_settings.setNasUrl(m_server.getHost());
		}
		
		if(QNoteSyncMachine2.loginUser(m_context) == 0)
		{
			loginStatus = Parameter.LOGIN_QNOTE_SUCCESS;
			Log.v("LoginAgain", "LOGIN_QNOTE_SUCCESS");
		}
		else
		{
			loginStatus = Parameter.LOGIN_QNOTE_FAIL;
			Log.v("LoginAgain", "LOGIN_QNOTE_FAIL");
		}
		cursor.close();
	}
	
}
