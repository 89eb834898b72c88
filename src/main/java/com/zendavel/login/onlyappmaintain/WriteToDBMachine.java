/*
 * Persists NAS connection details to the settings row whose ID the shared
 * GlobalSettingsApplication holds, and rebuilds a Server from that row. writeServerDataToDB copies
 * discovered addresses and ports from the static Parameter fields and then resets them.
 * writeSessionDataToDB stores five domain strings together with the session's port, sid and host.
 * createServer reads the row back column by column into a new Server.
 */
package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.UpdateDbInterface;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.utility.Parameter;

import java.util.HashMap;

public class WriteToDBMachine implements UpdateDbInterface
{
	private Context m_context;
	private GlobalSettingsApplication settings;
	
	public WriteToDBMachine(Context context,GlobalSettingsApplication setting)
	{
		this.m_context = context;
		this.settings = setting;
	}
	
	@Override
	public void writeServerDataToDB(Server server)
	{
		ContentValues cv = new ContentValues();
			
		// The remember-password column is written only for a non-null, non-empty value; otherwise
		// the stored value is kept.
		if(!(server.getDoRememberPassword()==null || server.getDoRememberPassword().equals("")))
			cv.put("Settings_RememberPwd", server.getDoRememberPassword());
		
		cv.put("Settings_LoginFirst", server.getLoginFirstPriority());
		cv.put("Settings_RememberLoginFirst", server.isRememberLoginFirstPriority());
		if(Parameter.externalIP != null)
			cv.put("Settings_External_IP", Parameter.externalIP);
		// Local addresses are looked up under keys "0", "1" and so on, and joined with a trailing
		// comma. For example, two entries "a" and "b" give "a,b,".
		if(Parameter.localIP !=null )
		{
			String list="";
			for(int i =0;i < Parameter.localIP.size();i++)
			{
				 list += Parameter.localIP.get(String.valueOf(i))+",";
			}
			cv.put("Settings_Local_IP", list);
		}
		if(Parameter.myQnapCloud != null)
			cv.put("Settings_MyCloudNas", Parameter.myQnapCloud);
		// Ports are written only when positive, because -1 marks "not discovered".
		if(Parameter.defaultPort > 0)
			cv.put("Settings_Default_PORT", Parameter.defaultPort);
		if(Parameter.defaultPortSSL > 0)
			cv.put("Settings_Default_PORT_SSL", Parameter.defaultPortSSL);
		
		// The static discovery values are reset after being copied, whether or not they were set,
		// so a later call does not write them again.
		Parameter.externalIP = null;
		Parameter.localIP = null;
		Parameter.myQnapCloud = null;
		Parameter.defaultPort = -1;
		Parameter.defaultPortSSL = -1;
		DBUtilityAP.updateSettings(m_context,settings.getSettingID(), cv);
	}
	
	@Override
	public void writeSessionDataToDB(Session session,Server server,String[] domains)
	{
		ContentValues cv = new ContentValues();
		if(domains[0] != null )
		{
			cv.put("Settings_Local_IP", domains[0]);
		}
		else
		{
			cv.put("Settings_Local_IP", "");
		}
		if(domains[1] != null )
		{
			cv.put("Settings_MyCloudNas", domains[1]);
		}
		else
		{
			cv.put("Settings_MyCloudNas", "");
		}
		if(domains[2] != null )
		{
			cv.put("Settings_DDNS", domains[2]);
		}
		else
		{
			cv.put("Settings_DDNS", "");
		}
		if(domains[3] != null )
		{
			cv.put("Settings_External_IP", domains[3]);
		}
		else
		{
			cv.put("Settings_External_IP", "");
		}
		if(domains[4] != null )
		{
			cv.put("Settings_Nas_ModelName", domains[4]);
		}
		else
		{
			cv.put("Settings_Nas_ModelName", "");
		}
		
		// Both Settings_PORT and Settings_WebPort receive the session's port, stored as text.
		cv.put("Settings_PORT", String.valueOf(session.getPortInt()));
		cv.put("Settings_WebPort", String.valueOf(session.getPortInt()));
		cv.put("Settings_LastConnectType", server.getLastConnectType());
		cv.put("Settings_NasAuthSid", session.getSid());
		cv.put("Settings_LoginUseHost", session.getServerHost());
		cv.put("Settings_LastConnectAddr", server.getLastConnectAddr());
		cv.put("Settings_LastConnectPort", server.getLastConnectPort());
		DBUtilityAP.updateSettings(m_context, settings.getSettingID(), cv);
			
	}

	/**
	 * Reads the row selected by the settings argument, not the stored field. Values are read
	 * without moving the cursor, so getSettings must return a cursor already positioned on the
	 * row.
	 */
	@Override
	public Server createServer(GlobalSettingsApplication settings)
	{
		Server newServer = new Server();
    	
    	Cursor settingCur = DBUtilityAP.getSettings(m_context, settings.getSettingID());	
    	newServer.setName(        settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
    	newServer.setHost(        settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
    	newServer.setUsername(    settingCur.getString(settingCur.getColumnIndex("Settings_User_Name")));
    	// The stored password is passed through pwdDecode before it goes into the Server.
    	newServer.setPassword(    DBUtilityAP.pwdDecode(settingCur.getString(settingCur.getColumnIndex("Settings_PWD"))));
    	newServer.setPort(        settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
    	newServer.setID(          settingCur.getString(settingCur.getColumnIndex("Settings_Server_ID")));
    	newServer.setSSL(         settingCur.getString(settingCur.getColumnIndex("Settings_UseSSL")));
    	newServer.setWebDavPort(  settingCur.getString(settingCur.getColumnIndex("Settings_WebPort")));
    	newServer.setRememberPassword(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
    	newServer.setNasAuthSid(    settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));
    	String lanIP = settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
    	// A null local-IP column skips the conversion, so the Server's local IP list is not set.
    	if(lanIP != null)
    	{
    		HashMap<String, String> nIPlist = newServer.ConverStringToIPList(lanIP);
    		newServer.setLocalIP(nIPlist);
    	}
    	newServer.setMycloudnas(     settingCur.getString(settingCur.getColumnIndex("Settings_MyCloudNas")));
    	newServer.setDDNS(           settingCur.getString(settingCur.getColumnIndex("Settings_DDNS")));
    	newServer.setExternalIP(     settingCur.getString(settingCur.getColumnIndex("Settings_External_IP")));
    	newServer.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
    	newServer.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
    	// Any nonzero stored value means the login-first priority is remembered.
    	if(settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst")) == 0)
    		newServer.setRememberLoginFirstPriority(false);
    	else
    		newServer.setRememberLoginFirstPriority(true);
    	newServer.setPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")));
        newServer.setWebPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser")));
    	newServer.setModelName(    settingCur.getString(settingCur.getColumnIndex("Settings_Nas_ModelName")));
        newServer.setDetectPortAuto(settingCur.getInt(settingCur.getColumnIndex("Settings_Detect_Port_Auto")));
    	newServer.setInternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_Internal_Port")));
    	newServer.setExternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_External_Port")));
    	newServer.setHostUsedPortType(settingCur.getInt(settingCur.getColumnIndex("Settings_Used_Port_ByHost")));
		newServer.setLastConnectAddr(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectAddr")));
		newServer.setLastConnectPort(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectPort")));
		settingCur.close();
		return newServer;
	}
}
