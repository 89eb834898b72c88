/*
 * Runs a NAS login and turns its result into saved settings and database records. The constructor
 * builds the application, database and after-login helpers. login then either prompts for
 * credentials or starts a UDP login through a NASLoginHandle, and both routes report to
 * login_listener. On success the listener records the server ID and clears the cache when the
 * server changed. It also starts a thread that fetches the domain list and updates the stored
 * server, copies session values into the global settings, and finally hands the result to the
 * after-login handler.
 */
package com.zendavel.login.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.component.IPInfoItem;
import com.zendavel.login.common.component.LoginEventListener;
import com.zendavel.login.common.component.NASLoginHandle;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.controller.ListController;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.interfaces.AfterLoginNas;
import com.zendavel.login.interfaces.AfterLoginNasInterface;
import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.interfaces.CvalueToDB;
import com.zendavel.login.onlyappmaintain.AfterLoginNasMachine;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.login.onlyappmaintain.WriteToDBMachine;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Parameter;

import java.io.File;

public class LoginNas {
	private Context m_context = null;
	
	private AfterLoginNas mAfterLoginNas = null;
	private AppApplication mAppApplication = null;
	private CvalueToDB mContentValueToDB = null;
	private GlobalSettingsApplication settings = null;
	
	/**
	 * Replaced on each login call and cancelled by the listener on any result, while session,
	 * serverID and selectedServer are overwritten by the success path.
	 */
	private NASLoginHandle loginHangle = null;
	private String serverID = null;
	private Server selectedServer = null;
	private Session session = null;
	
	private Thread updateDomainListThread;
	
	/**
	 * init runs first so the network info and shared ServerController exist before the helpers are
	 * built. A null SelServer leaves selectedServer unset until a login succeeds.
	 */
	public LoginNas(Context context, Server SelServer, Handler refreshServerListHandler) {
		m_context = context;
		init();
		if (SelServer != null)
			selectedServer = SelServer;
		//initial & assign function
		mAppApplication = new AppApplication();
		mAppApplication.register(new AppApplicationMachine(m_context));
		settings = mAppApplication.getApplication();
		mContentValueToDB = new CvalueToDB();
		mContentValueToDB.register(new WriteToDBMachine(m_context,settings));
		mAfterLoginNas = new AfterLoginNas();
		// Must come after mAfterLoginNas is created, since setAfterLoginNas registers on it.
		setAfterLoginNas(new AfterLoginNasMachine(m_context, settings, refreshServerListHandler));
	}
	
	public void setAfterLoginNas(AfterLoginNasInterface afterLoginNasInterface){
		mAfterLoginNas.register(afterLoginNasInterface);
	}
	
	private void init(){
		SystemConfig.updateNetworkInfo(m_context);
		CommonResource.setServerController(new ServerController(m_context));
	}
	/**
	 * With no active connection, only a toast is shown. On a repeat login whose remember-password
	 * flag is not "1", a credentials dialog reporting to the same listener appears. Otherwise the
	 * connection lists are cleared and a UDP login starts.
	 */
	public void login(Server serverData, boolean firstLogin) {
		mAppApplication.setSettings(serverData);
		SystemConfig.updateNetworkInfo(m_context);
		if (!SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION) {
			Toast.makeText(m_context, R.string.noNetwork, Toast.LENGTH_LONG).show();    				
        } 
		else if(!firstLogin && !serverData.getDoRememberPassword().equals("1")){
			loginHangle = new NASLoginHandle(m_context, serverData);
			loginHangle.showEditUserPsdDlg(new login_listener(), serverData, m_context.getResources().getString(R.string.noPassword));
		}
		else { 
			serverID = serverData.getID();
			serverData.CleanAlreadyConnectList();
			serverData.CleanConnectList();
			if(loginHangle!=null){
				loginHangle=null;
			}
			DebugLog.log("loginNas:"+serverData.getHost()+","+serverData.getMycloudnas()+","+serverData.getDDNS());
			loginHangle = new NASLoginHandle(m_context, serverData);
			loginHangle.NASLoginWithUDP(new login_listener(), serverData, new IPInfoItem(), firstLogin);	
		}
	}
	
	private class login_listener implements LoginEventListener {

		@Override
		public void loginFinished(int error_code, Session current_session, ErrorHandlingContext errorHandlingContext) {
			//Save the device info.
			if(current_session!=null && current_session.getServer()!=null){
				// Written before the error code is checked, so the device info is saved for failed
				// and cancelled logins too whenever a server is present.
				mContentValueToDB.writeDataToDB(current_session.getServer());
			}
			if(loginHangle!=null){
				// Stops the handle and hides its progress dialog for every result.
				loginHangle.cancel();
				loginHangle.disableProgressDialog();
			}
			// LOGIN_FAIL and LOGIN_CANCEL are the events that end the login without a session
			if(error_code!=NASLoginHandle.LOGIN_CANCEL && error_code!=NASLoginHandle.LOGIN_FAIL){
				session = current_session;
				Log.v("login_listener","LOGIN_SUCCESS");
				
				final ServerController controller = CommonResource.getServerController();
				// An empty sid is passed to the after-login handler as LOGIN_FAIL, the same as a
				// login without a session.
				if(session == null || session.getSid().equals("")){
					mAfterLoginNas.process(NASLoginHandle.LOGIN_FAIL, session);
				}else{			
					serverID = session.getServer().getID();
					selectedServer = session.getServer();
					if(serverID!=null && !serverID.equals("")){
						CommonResource.setServerID(serverID);
					}
					checkServer(serverID);
					final Session loginSession = session;
					final Server loginServer = selectedServer;
					final String loginServerID = serverID;
					// This thread is never joined, so mAfterLoginNas.process below can run before
					// SystemConfig.domainNames is set. The final copies keep the thread on this
					// login's values even if the fields change later.
					updateDomainListThread = new Thread(new Runnable(){
						@Override
						public void run(){
							String[] domainNames = null;
							domainNames = ListController.getDomainList(loginSession);
							SystemConfig.domainNames = domainNames;
							mContentValueToDB.writeDataToDB(loginSession, loginServer, domainNames);
							
							controller.updateServer(loginServerID, loginServer);
							controller.setAutoLoginServerByServerID(loginServerID);
						}
					});
					updateDomainListThread.start();
					Log.v("login_listener","session.getServerHost():"+session.getServerHost());
					Log.v("login_listener","selectedServer.getHost:"+selectedServer.getHost());
					Log.v("login_listener","session.getPortInt:"+session.getPortInt());
					Log.v("login_listener","selectedServer.getDoRememberPassword:"+selectedServer.getDoRememberPassword());
					Log.v("login_listener",selectedServer.getInternalPort()+","+selectedServer.getExternalPort());
					Log.v("login_listener",selectedServer.getLastConnectType()+","+selectedServer.getLastConnectAddr()+","+selectedServer.getLastConnectPort());
					//Save to the global app settings.
					{
						settings.setRememberPwd(selectedServer.getDoRememberPassword());
						settings.setportNum(String.valueOf(session.getPortInt()));
						settings.setWebServerPort(String.valueOf(session.getPortInt()));
						settings.setNasSid(session.getSid());
						settings.setUserName(selectedServer.getUsername());
						settings.setPasswd(selectedServer.getPassword());
						settings.setServerId(selectedServer.getID());
						// The session's host is preferred, and the stored server host is used when
						// it is null or empty.
						if(session.getServerHost()!=null && !session.getServerHost().equals("")){
							settings.setNasUrl(session.getServerHost());
						}else{
							settings.setNasUrl(selectedServer.getHost());
						}
						settings.setUser(Parameter.user);
					}
					mAfterLoginNas.process(error_code, session);
				}
			}else{
				//Login failed. 
				mAfterLoginNas.process(error_code, session);
				// On LOGIN_FAIL or LOGIN_CANCEL the handler received the session field as left by
				// an earlier login, since it is not updated on this path.
				Log.v("login_listener","LOGIN_FAIL");
			}		
		}
		
	}
	
	// Clears the cache directory when a different server than last time is used
	private void checkServer(final String newServerID){
		final String serverID = newServerID;
		// Mode 0 is Context.MODE_PRIVATE. On the first run the stored ID is "", so any non-empty
		// ID counts as a change.
		SharedPreferences sp = m_context.getSharedPreferences("qfile_preferences", 0);
		String previousServerID = sp.getString("serverID", "");
		if (!serverID.toString().equals(previousServerID.toString())) {
			// commit writes the new ID synchronously before the cache is cleared.
			m_context.getSharedPreferences("qfile_preferences", 0)
					.edit().putString("serverID", serverID).commit();

			// Only top-level entries are removed, because File.delete fails on a non-empty
			// directory and such folders stay.
			File[] files = m_context.getCacheDir().listFiles();
			for (File f : files) {
				f.delete();
			}
		}
	}
	public Server createServer(GlobalSettingsApplication settings){
		// Builds a Server from the given settings by delegating to the CvalueToDB helper created
		// in the constructor.
		return mContentValueToDB.createServerFromDB(settings);
	}
}
