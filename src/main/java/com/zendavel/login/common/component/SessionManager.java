/*
 * Caches login sessions per server and performs the logins that create them: the outer map goes
 * from server ID to a map from session ID to Session, and each inner map is the lock for most work
 * on that server's sessions. Callers get the shared instance from getSingletonObject or
 * acquireSingletonObject and then call an acquireSession overload, which reuses a matching cached
 * session when its rules allow and otherwise runs createNewSession. createNewSession first tries
 * the remembered first-priority and last-used addresses, then builds a full ordered address list
 * through getConnectionAddrList and prepareConnectList, optionally ranked by parallel pings in
 * pingTable, and hands it to AuthController.login. Unless cancelled, an acquire then merges stored
 * address details from ServerController into the caller's Server, registers the per-server map and
 * returns a new Session built from the matching entry. The release methods log sessions out
 * through AuthController and drop them from the maps.
 */
package com.zendavel.login.common.component;

import android.os.SystemClock;
import android.util.Log;

import com.zendavel.common.connectivity.VlinkController;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.login.common.SystemConfig;
import com.zendavel.login.controller.AuthController;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.utility.Parameter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager
{
	/**
	 * Compared against lowercased host and mycloudnas names, so the match ignores case on the name
	 * side; it chooses the vlink name, host type 3 for a host and last-connect type 3, and whether
	 * the CloudLink items are added.
	 */
	public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	
	/**
	 * Return codes of releaseSession and releaseAllSessions; releaseAll has SUCCESS as its only
	 * return value.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	public static final int NOT_FOUND = 2;
	public static final int INVALID_PARAM = 3;
	/**
	 * Age limit for reusing a cached same-domain session without asking the server again;
	 * acquireSession(Server, ErrorHandlingContext) compares it with whole seconds since the
	 * session's verified time.
	 */
	public static final int VERIFY_SESSION_INTERVAL_IN_SECONDS = 180;

	/** ConcurrentHashMap[NasUUID, ConcurrentHashMap[Sid, Session]] mServerUidToSessionsMap */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, Session>>	mServerUidToSessionsMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, Session>>();

	/**
	 * Counts acquire calls minus release calls; mThis is created once and no method here clears
	 * it, whatever this count is.
	 */
	private static int mReferenceCount = 0;
	private static SessionManager mThis = null;

	/**
	 * Lazily creates the single instance; because the method is static synchronized, two threads
	 * making the first call at the same time still get one object.
	 */
	public static synchronized SessionManager getSingletonObject()
	{
		if(mThis == null){
			mThis = new SessionManager();
		}
			
		return mThis;
	}

	/**
	 * Increments the reference count under the class lock and returns the same instance as
	 * getSingletonObject; releaseSingletonObject undoes the increment.
	 */
	public static synchronized SessionManager acquireSingletonObject()
	{
		mReferenceCount += 1;
		return getSingletonObject();
	}

	public static synchronized void releaseSingletonObject()
	{
		mReferenceCount -= 1;
	}

	/**
	 * Reports whether any cached session for the server's ID passes isUserSessionCreated, with no
	 * network call; a server without a map is checked against a fresh empty map that is not
	 * stored, giving false, and any exception also leaves false.
	 */
	public boolean checkSession(Server server, ErrorHandlingContext ctx)
	{
		boolean bCheckSession = false;
		try
		{
			String uuid = server.getID();
			// Check user if exist in User stable.
			ConcurrentHashMap<String, Session> sessions = this.mServerUidToSessionsMap.get(uuid);
			if (sessions == null)
			{
				// Initialize the hash map
				sessions = new ConcurrentHashMap<String, Session>();
			}
			// Taking the per-server map's lock keeps this scan from running while createNewSession
			// logs in and stores under the same lock.
			synchronized (sessions)
			{
				Iterator<Entry<String, Session>> it = sessions.entrySet().iterator();
				while (it.hasNext())
				{
					Entry<String, Session> entry = it.next();
					Session session = entry.getValue();
					if (session != null)
					{
						bCheckSession = isUserSessionCreated(server, session);
						if (bCheckSession)
						{
							return true;
						}
						else
						{
							DebugLog.log("isUserSessionCreated fail");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bCheckSession;
	}
	
	/**
	 * Logs in through the one given address without first looking for a cached session, then
	 * returns a new Session built from whichever cached entry matches the server, which can be an
	 * older entry rather than the one just created. A null server, a cancellation, a login without
	 * a sid or an exception all end in a fresh Session().
	 */
	public Session acquireSession(Server server, IPInfoItem connectAddr, ErrorHandlingContext ctx)
	{
		Session sessionNew = null;
		if (server != null)
		{
			try
			{
				String uuid = server.getID();

				// Check user if exist in User stable.
				ConcurrentHashMap<String, Session> sessions = this.mServerUidToSessionsMap.get(uuid);

				if (sessions == null)
				{
					// Initialize the hash map
					sessions = new ConcurrentHashMap<String, Session>();
				}

				// createNewSession stores a successful login into this map under its sid, and the
				// map is registered in mServerUidToSessionsMap only further down.
				sessionNew = createNewSession(server,connectAddr,sessions, ctx);
				if (ctx != null) {
					boolean isCancel = ctx.isCancelled();
					if (isCancel)
					{
						// On cancellation nothing is merged or registered, so a per-server map
						// created in this call is dropped together with anything the login stored
						// in it.
						return new Session();
					}
				}



				// Check if the user has already been created.
				ServerController serverController = CommonResource.getServerController();
				// The stored copy of this server wins for DDNS, external IP and mycloudnas when
				// those are non-empty, while its local IPs are used only when the caller's server
				// has none; the merged server is then written back. A null oldServer makes equals
				// false, so nothing is merged then.
				Server oldServer = serverController.getServer(uuid);
			
				if (server.equals(oldServer))
				{
					if(oldServer.getDDNS().equals("") == false)
					{
						server.setDDNS(oldServer.getDDNS());
					}
				
					if(oldServer.getExternalIP().equals("") == false)
					{
						server.setExternalIP(oldServer.getExternalIP());					
					}
				
					if(server.getLocalIP().size() == 0)
					{
						if(oldServer.getLocalIP().size() > 0)
							server.setLocalIP(oldServer.getLocalIP());
					}
				
					if(oldServer.getMycloudnas().equals("") == false)
					{
						server.setMycloudnas(oldServer.getMycloudnas());
					}

					serverController.updateServer(uuid, server);
				}

				// The map is registered even when the login failed, so later acquires find and
				// scan it.
				this.mServerUidToSessionsMap.put(uuid, sessions);

				if (sessionNew != null)
				{
					// Only a login that produced a non-empty sid leads to the lookup; the loop
					// returns a new Session from the first entry that isUserSessionCreated
					// accepts.
					if (sessionNew.getSid().length() > 0) {
						synchronized (sessions)
						{
							Iterator<Entry<String, Session>> it = sessions.entrySet().iterator();
							while (it.hasNext())
							{
								Entry<String, Session> entry = it.next();
								Session session = entry.getValue();

								if (isUserSessionCreated(server, session))
								{
									return new Session(session);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return new Session();
	}

	/**
	 * Reuses a cached session when it can, otherwise logs in again through createNewSession and
	 * returns a new Session built from the matching cached entry. A cached match with a non-empty
	 * sid is reused only when SystemConfig.sameDomain accepts its device IP and it was either
	 * verified within VERIFY_SESSION_INTERVAL_IN_SECONDS or AuthController.verify succeeds now;
	 * any other such match is removed before the new login. Reuse puts LOGIN_SUCCESS into ctx.
	 */
	public Session acquireSession(Server server, ErrorHandlingContext ctx)
	{
		if (server != null)
		{
			try
			{
				// check session timestamp, if it is older than VERIFY_SESSION_INTERVAL_IN_SECONDS seconds, we need to verify it.
				long currentPeriod = SystemClock.uptimeMillis();
				
				String uuid = server.getID();

				// Check user if exist in User table.
				ConcurrentHashMap<String, Session> sessions = this.mServerUidToSessionsMap.get(uuid);
				ArrayList<String> removeSidList = new ArrayList<String>();


				if (sessions == null)
				{
					// Initialize the hash map
					sessions = new ConcurrentHashMap<String, Session>();
				}
				boolean bValid = false;
				synchronized (sessions)
				{
					Iterator<Entry<String, Session>> it = sessions.entrySet().iterator();
					while (it.hasNext() )
					{
						Entry<String, Session> entry = it.next();
						Session session = entry.getValue();
						if(session != null)
						{
							bValid = isUserSessionCreated(server, session);
							if(bValid && session.getSid().length() > 0)
							{
								bValid = false;
								//if user is LAN login, check session should less than VERIFY_SESSION_INTERVAL_IN_SECONDS
								if(SystemConfig.sameDomain(session.getDeviceIP()) )
								{
									// Both values are in milliseconds on the uptime clock, so the
									// verified period must be recorded with
									// SystemClock.uptimeMillis as well. With now at 1,000,000 and
									// verified at 850,000 the interval is 150 s, within 180, and
									// the session is returned with no network call; verified at
									// 700,000 gives 300 s, and AuthController.verify decides. The
									// cast truncates, so 180,900 ms counts as 180 s and is still
									// reused.
									int interval = (int) ((currentPeriod - session.getVerifiedPeriod()) / 1000.0f);

									if (interval <= VERIFY_SESSION_INTERVAL_IN_SECONDS) 
									{
										if (ctx != null) {
											ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
										}
										return new Session(session);
									}

									// A failed verify leaves bValid false, so the session falls
									// through to the removal list below.
									bValid = AuthController.verify(session, ctx);
								}
								if (bValid) {
									if (ctx != null) {
										ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
									}
									return new Session(session);
								}
								
								// Sids are only collected during the scan and removed from the map
								// after the lock is released.
								removeSidList.add(session.getSid());
							}
						}
					}
				}

				// Remove the invalid sessions
				Iterator<String> iter = removeSidList.iterator();
				while (iter.hasNext()) {
					String sid = iter.next();
					sessions.remove(sid);
				}
				removeSidList.clear();

				//new Session if session is not valid
				createNewSession(server, sessions, ctx);

				// When every address in the server's connect list is already in its already-tried
				// map, or the connect list is empty, the already-tried map is cleared, so the next
				// createNewSession starts again from the first-priority and last-address attempts
				// instead of reusing the stored order.
				boolean bRelist = true;
				ArrayList<String> loginAddrList = server.GetConnectList();
				for (String addr : loginAddrList) 
				{
					// Membership is tested against the values of the already-tried map, not its
					// keys.
					if(server.GetAlreadytryList().containsValue(addr))
						continue;
					else
					{
						bRelist = false;
						break;
					}			
				}
				if(bRelist)
				{
					server.CleanAlreadyConnectList();
				}
					

				// Check if the user has already been created.
				boolean isCancel =false;
				// A cancelled call skips the merge and the registration and ends with a fresh
				// Session().
				if (ctx != null) {
					 isCancel = ctx.isCancelled();
				}
				if (!isCancel)
				{
					// The same merge as in the address-based overload: the stored copy's non-empty
					// DDNS, external IP and mycloudnas replace the caller's, and its local IPs
					// only fill an empty set.
					ServerController serverController = CommonResource.getServerController();
					Server oldServer = serverController.getServer(uuid);


					if (server.equals(oldServer))
					{

						if(oldServer.getDDNS().equals("") == false)
						{
							server.setDDNS(oldServer.getDDNS());
						}
					
						if(oldServer.getExternalIP().equals("") == false)
						{
							server.setExternalIP(oldServer.getExternalIP());					
						}
					
						if(server.getLocalIP().size() == 0)
						{
							if(oldServer.getLocalIP().size() > 0)
								server.setLocalIP(oldServer.getLocalIP());
						}
					
						if(oldServer.getMycloudnas().equals("") == false)
						{
							server.setMycloudnas(oldServer.getMycloudnas());
						}

						
						
						serverController.updateServer(uuid, server);
						
					}



					this.mServerUidToSessionsMap.put(uuid, sessions);
					

					synchronized (sessions)
					{
						Iterator<Entry<String, Session>> it = sessions.entrySet().iterator();
						while (it.hasNext())
						{
							Entry<String, Session> entry = it.next();
							Session session = entry.getValue();

							// When login stored nothing and no older entry matches, control
							// reaches the fresh Session() at the end.
							if (isUserSessionCreated(server, session))
							{
								return new Session(session);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return new Session();		
	}
	
	/**
	 * Follows the flow of acquireSession(Server, ErrorHandlingContext), except that a cached match
	 * whose device IP SystemConfig.sameDomain accepts sets the global Parameter.webServerPort from
	 * that session's WebDAV port.
	 */
	public Session acquireSession(Server server, ErrorHandlingContext ctx, boolean checkStatus)
	{
		if (server != null)
		{
			try
			{
				SystemClock.uptimeMillis();
				
				String uuid = server.getID();

				// Check user if exist in User table.
				ConcurrentHashMap<String, Session> sessions = this.mServerUidToSessionsMap.get(uuid);
				ArrayList<String> removeSidList = new ArrayList<String>();


				if (sessions == null)
				{
					// Initialize the hash map
					sessions = new ConcurrentHashMap<String, Session>();
				}
				boolean bValid = false;
				synchronized (sessions)
				{
					Iterator<Entry<String, Session>> it = sessions.entrySet().iterator();
					while (it.hasNext() )
					{
						Entry<String, Session> entry = it.next();
						Session session = entry.getValue();
						if(session != null)
						{
							bValid = isUserSessionCreated(server, session);
							if(bValid && session.getSid().length() > 0)
							{
								bValid = false;
								if(SystemConfig.sameDomain(session.getDeviceIP()) )
								{
									// Integer.parseInt throws NumberFormatException on a
									// non-numeric port, and the outer catch then ends the call
									// with a fresh Session().
									Parameter.webServerPort = Integer.parseInt(session.getWebDavPort());
								}
								
								if (bValid) {
									if (ctx != null) {
										ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
									}
									return new Session(session);
								}
								
								removeSidList.add(session.getSid());
							}
						}
					}
				}

				// Remove the invalid sessions
				Iterator<String> iter = removeSidList.iterator();
				while (iter.hasNext()) {
					String sid = iter.next();
					sessions.remove(sid);
				}
				removeSidList.clear();

				//new Session if session is not valid
				createNewSession(server, sessions, ctx);

				boolean bRelist = true;
				ArrayList<String> loginAddrList = server.GetConnectList();
				for (String addr : loginAddrList) 
				{
					if(server.GetAlreadytryList().containsValue(addr))
						continue;
					else
					{
						bRelist = false;
						break;
					}			
				}
				if(bRelist)
				{
					server.CleanAlreadyConnectList();
				}
					

				// Check if the user has already been created.
				boolean isCancel =false;
				if (ctx != null) {
					 isCancel = ctx.isCancelled();
				}
				if (!isCancel)
				{
					ServerController serverController = CommonResource.getServerController();
					Server oldServer = serverController.getServer(uuid);


					if (server.equals(oldServer))
					{

						if(oldServer.getDDNS().equals("") == false)
						{
							server.setDDNS(oldServer.getDDNS());
						}
					
						if(oldServer.getExternalIP().equals("") == false)
						{
							server.setExternalIP(oldServer.getExternalIP());					
						}
					
						if(server.getLocalIP().size() == 0)
						{
							if(oldServer.getLocalIP().size() > 0)
								server.setLocalIP(oldServer.getLocalIP());
						}
					
						if(oldServer.getMycloudnas().equals("") == false)
						{
							server.setMycloudnas(oldServer.getMycloudnas());
						}

						
						
						serverController.updateServer(uuid, server);
						
					}



					this.mServerUidToSessionsMap.put(uuid, sessions);
					

					synchronized (sessions)
					{
						Iterator<Entry<String, Session>> it = sessions.entrySet().iterator();
						while (it.hasNext())
						{
							Entry<String, Session> entry = it.next();
							Session session = entry.getValue();

							if (isUserSessionCreated(server, session))
							{
								return new Session(session);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return new Session();		
	}

	/**
	 * Removes the local entry without a logout and keeps the per-server map even when it is empty.
	 * A session without a server, as a login not yet answered holds, is ignored.
	 */
	public void removeSession(Session session)
	{
		if (session != null && session.getServer() != null)
		{
			String uuid = session.getServer().getID();
			ConcurrentHashMap<String, Session> sessions = this.mServerUidToSessionsMap.get(uuid);

			if (sessions != null)
			{
				String sid = session.getSid();
				sessions.remove(sid);
			}
		}
	}

	/**
	 * Synchronized on the manager rather than on the per-server map, so it excludes other
	 * releaseSession calls but not scans that hold the map's lock. It looks up the cached entry by
	 * the given session's sid, removes it after logging it out and drops the server's map once
	 * empty; a null server gives INVALID_PARAM, and a server without sessions or a sid that isn't
	 * cached gives NOT_FOUND.
	 */
	public synchronized int releaseSession(Server server, Session userToBeReleased, ErrorHandlingContext ctx)
	{
		int bSuccess = NOT_FOUND;
		if (server == null) {
			return INVALID_PARAM;
		} else {
			// Check user if exist in User table.
			ConcurrentHashMap<String, Session> sessions = this.mServerUidToSessionsMap
					.get(server.getID());

			if (sessions != null && sessions.size() != 0) {
				Session sessionFound = null;

				sessionFound = sessions.get(userToBeReleased.getSid());

				if (sessionFound != null) {
					// The qsync sid is logged out before the main sid; releaseAllSessions and
					// releaseAll keep the same order.
					if (sessionFound.getQsyncSid() != null && sessionFound.getQsyncSid().length() > 0) {
						AuthController.qsyncLogout(sessionFound, ctx);
					}
					if (sessionFound.getSid() != null) {
						AuthController.logout(sessionFound, ctx);
					}
					sessions.remove(sessionFound.getSid());

					if (sessions.size() == 0) {
						this.mServerUidToSessionsMap.remove(server.getID());
					}

					bSuccess = SUCCESS;
				}
			}
		}

		return bSuccess;
	}
	
	/**
	 * Logs out every cached session of one server, each sid only when non-empty, and removes the
	 * server's map; it returns NOT_FOUND when nothing is cached and otherwise SUCCESS, whatever
	 * the logouts report.
	 */
	public int releaseAllSessions(Server server, ErrorHandlingContext ctx)
	{
		int bSuccess = NOT_FOUND;

		if (server == null) {
			return INVALID_PARAM;
		}

		// Check user if exist in User table.
		ConcurrentHashMap<String, Session> sessions = this.mServerUidToSessionsMap
				.get(server.getID());

		if (sessions == null || sessions.size() == 0) {
			return NOT_FOUND;
		}
		
		synchronized (sessions) {
			Iterator<Entry<String, Session>> it = sessions.entrySet().iterator();

			// Release all user sids.
			while (it.hasNext()) {
				Session session = it.next().getValue();
				if (session != null && session.getQsyncSid() != null && session.getQsyncSid().length() > 0) {
					AuthController.qsyncLogout(session, ctx);
				}
				if (session != null && session.getSid() != null && session.getSid().length() > 0) {
					AuthController.logout(session, ctx);
				}
			}
		}

		// The map is cleared as well as removed, so a caller still holding a reference to it sees
		// it empty.
		sessions.clear();
		this.mServerUidToSessionsMap.remove(server.getID());

		bSuccess = SUCCESS;
		

		return bSuccess;
	}

	/**
	 * Logs out every cached session of every server and empties both map levels; the outer map's
	 * monitor is held for the whole walk while each server's map is locked in turn.
	 */
	public int releaseAll(ErrorHandlingContext ctx)
	{
		synchronized (this.mServerUidToSessionsMap)
		{
			Iterator<Entry<String, ConcurrentHashMap<String, Session>>> itUid = this.mServerUidToSessionsMap.entrySet().iterator();

			while (itUid.hasNext())
			{
				Entry<String, ConcurrentHashMap<String, Session>> entryUidAndUser = itUid.next();
				ConcurrentHashMap<String, Session> sessions = entryUidAndUser.getValue();

				synchronized (sessions)
				{
					Iterator<Entry<String, Session>> itSid = sessions.entrySet().iterator();

					while (itSid.hasNext())
					{
						Entry<String, Session> entrySidAndUser = itSid.next();
						Session session = entrySidAndUser.getValue();

						if (session != null && session.getQsyncSid() != null && session.getQsyncSid().length() > 0) {
							AuthController.qsyncLogout(session, ctx);
						}

						if (session != null && session.getSid() != null && session.getSid().length() > 0) {
							AuthController.logout(session, ctx);
						}
					}
				}

				sessions.clear();
			}
		}
		this.mServerUidToSessionsMap.clear();

		return SUCCESS;
	}

	private boolean isUserSessionCreated(Server server, Session session)
	{
		boolean bIsEqual = false;

		if ((server == null) || (session == null))
		{
			return false;
		}

		if (!server.getUsername().equals(session.getUsername()) || !server.getPassword().equals(session.getPassword()))
		{
			return false;
		}

		if (server.getSSL().equals("1") && session.getSSL().equals("http://"))
		{
			return false;
		}
		if (server.getSSL().equals("0") && session.getSSL().equals("https://"))
		{
			return false;
		}

		Server tmpServer = session.getServer();
		if (tmpServer != null)
		{
			bIsEqual = server.equals(tmpServer);
			DebugLog.log("isEqual: " + bIsEqual);
		}

		return bIsEqual;
	}

	 
	/**
	 * Logs in through one given address, expanded into internal and external port variants when
	 * ports are set manually and the address's connect IP type is 0; the port rules mirror
	 * addManualDetectPortAdress. A login with a non-empty sid is stored under that sid even when
	 * File Station is reported as not enabled for an admin, while wrong credentials, missing File
	 * Station permission and the non-admin not-enabled case end early without storing.
	 */
	private Session createNewSession(Server server, IPInfoItem connectAddr, ConcurrentHashMap<String, Session> sessions, ErrorHandlingContext ctx)
	{
		DebugLog.log("createNewSession2");
		Session sessionNew = new Session();
		ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();
		

		if (sessions == null)
		{
			return sessionNew;
		}

		// For example, mode 0 with internal port 8080 and external port 8443 yields the address on
		// 8080 followed by a second item on 8443, while equal ports yield one item; mode 1
		// reverses that order, 2 and 3 keep only the internal or the external port, and any other
		// mode keeps the address as given.
		if (server.getDetectPortAuto() == 0 && connectAddr.getConnectIPType() == 0)
		{
			switch (server.getHostUsedPortType())
			{
			case 0:
				// setPort changes the caller's connectAddr itself; only the second variant is a
				// new IPInfoItem.
				connectAddr.setPort(1, server.getInternalPort());
				connectAddrList.add(connectAddr);

				if (!server.getInternalPort().equals(server.getExternalPort()))
				{
					IPInfoItem item = new IPInfoItem(connectAddr);
					item.setPort(2, server.getExternalPort());
					connectAddrList.add(item);
				}
				break;
			case 1:
				connectAddr.setPort(2, server.getExternalPort());
				connectAddrList.add(connectAddr);

				if (!server.getInternalPort().equals(server.getExternalPort()))
				{
					IPInfoItem item = new IPInfoItem(connectAddr);
					item.setPort(1, server.getInternalPort());
					connectAddrList.add(item);
				}
				break;
			case 2:
				connectAddr.setPort(1, server.getInternalPort());
				connectAddrList.add(connectAddr);
				break;
			case 3:
				connectAddr.setPort(2, server.getExternalPort());
				connectAddrList.add(connectAddr);
				break;
			default:
				connectAddrList.add(connectAddr);
				break;
			}
		}
		else
		{
			connectAddrList.add(connectAddr);
		}

		if (ctx != null) {
			if (ctx.isCancelled()) {
				return sessionNew;
			}
		}

		if (ctx != null) {
			if (ctx.isCancelled()) {
				return sessionNew;
			}
		}

		DebugLog.log("createNewSession2 AuthController.login start");
		if (ctx != null) 
		{
			// ctx is reset right before the login so that the error-code checks below follow this
			// login.
			ctx.reset();
		}

		synchronized (sessions)
		{
			// The login runs while holding the per-server map's lock, so scans and logins on the
			// same map wait until it finishes.
			sessionNew = AuthController.login(server, null, connectAddrList, ctx);
			DebugLog.log("createNewSession2 AuthController.login end");

			// When login leaves code 41 the result is returned at once, and if the server has
			// passed its SSL certificate check the code is replaced with
			// LOGIN_CONNECT_TO_SERVER_FAILED.
			if (ctx.getErrorCode() == 41) {
				if (server != null && server.isSslCertificatePass() && ctx.getErrorCode() == 41) {
					ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
				}
				return sessionNew;
			}

			if ((ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION) ||
				(ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_NO_ADMIN) ||
				(ctx.getErrorCode() == ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD)) {
				return sessionNew;
			}

			if (ctx != null)
			{
				if (ctx.isCancelled())
				{
					return sessionNew;
				}
			}

			// LOGIN_FILE_STATION_NOT_ENABLE_ADMIN does not stop the flow: the session is still
			// stored, but the qsync step is skipped and that code is put back into ctx at the end.
			boolean isWFMenable = true;
			if(ctx != null)
			{
				if(ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN)
					isWFMenable = false;					
			}

			if (sessionNew != null)
			{
				if (sessionNew.getSid().length() > 0)
				{
					if (ctx != null)
					{
						if (ctx.isCancelled())
						{
							return sessionNew;
						}
					}

					// Verify FW Version again after login
					if (ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion()) && isWFMenable)
					{
						// When ErrorCode.validNASFWversion accepts the session's firmware against
						// "4.0.0", ctx is set to LOGIN_SUCCESS before AuthController.getQsyncSid
						// is called with the new session.
						if(ctx != null)
						{
							ctx.reset();
							ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
						}
						AuthController.getQsyncSid(sessionNew, ctx);
					}

					if(!isWFMenable)
					{
						ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN);
					}

					// Entries are keyed by sid, so a login returning a sid that is already cached
					// replaces that entry instead of adding one.
					sessions.put(sessionNew.getSid(), sessionNew);
				}
			}
		}

		return sessionNew;
	}

	
	/**
	 * Tries the remembered last address and port, but only when its connect type fits the
	 * connective type seen now; otherwise no login is made and null is returned. Items are
	 * appended to the caller's connectAddrList, so this login also covers any items already placed
	 * there by connectFirstPriority.
	 */
	private Session connectLastAddress(Server server, VlinkController vlinkController, ArrayList<IPInfoItem> connectAddrList, ErrorHandlingContext ctx) {
		Session sessionNew = null;
		String lastConnAddr = server.getLastConnectAddr();
		String lastConnPort = server.getLastConnectPort();
		int lastConnType = server.getLastConnectType();
		int connectiveType = 4;

		// detect the current connective type from the local IPs, or from the last address
		if(lastConnType != 1) {
			for (Entry<String, String> entry : server.getLocalIP().entrySet()) {
				connectiveType = SystemConfig.getConnectiveType(entry.getValue());
				if(connectiveType == 2) {
					break;
				}
			}
		} else {
			connectiveType = SystemConfig.getConnectiveType(lastConnAddr);
		}
		
		// redistinguish the last connection type of a host name
		if (lastConnType == 0) {
			if (lastConnAddr.equals(server.getMycloudnas()) || lastConnAddr.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
				lastConnType = 3;
				server.setLastConnectType(lastConnType);
			}else if (lastConnAddr.equals(server.getDDNS())){
				lastConnType = 7;
				server.setLastConnectType(lastConnType);
			}else if (lastConnAddr.equals(server.getExternalIP())){
				lastConnType = 2;
				server.setLastConnectType(lastConnType);
			}else if (lastConnAddr.equals("127.0.0.1")) {
				lastConnType = 4;
				server.setLastConnectType(lastConnType);
			} else {
				for (Entry<String, String> entry : server.getLocalIP().entrySet()) {
					if (lastConnAddr.equals(entry.getValue())) {
						lastConnType = 1;
						server.setLastConnectType(lastConnType);
						break;
					}
				}
			}			
		}

		//Connect last Address, only when its type fits the current connective type
		if(connectiveType == 2){
			// Connective type 2 only retries a last address of type 1.
			if(server.getLastConnectType() == 1){
				// A type 1 address defaults to port type 1 and switches to 2 when manual
				// ports differ and the last port equals the external port.
				int portType = 1;
				// For example, automatic detection off, internal port 8080, external 8081 and a
				// last port of 8081 give port type 2; a last port of 8080, or automatic detection
				// on, leaves it at 1.
				if (server.getDetectPortAuto() == 0 && !server.getInternalPort().equals(server.getExternalPort())) {					
					if(server.getLastConnectPort().equals(server.getExternalPort())){
						portType = 2;
					}
				}

				// The item carries lastConnPort as given and is flagged as last-connect info;
				// addManualDetectPortAdress may then rewrite its port and add a variant for the
				// other port.
				IPInfoItem item = new IPInfoItem(lastConnAddr, lastConnPort, -1, server.getLastConnectType(), portType, false);
				item.setIsLastConnectInfo(true);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
				addManualDetectPortAdress(connectAddrList,server,item);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());

				DebugLog.log("connectLastAddress start lastAddress:"+lastConnAddr+"lastPort:"+lastConnPort);
				sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx);
			}
		} else if(connectiveType == 3){
			// Connective type 3 only retries last types 0, 2, 3 and 7; their port type defaults to
			// 2 and becomes 1 when manual ports differ and the last port is the internal one.
			if(server.getLastConnectType() == 0 || server.getLastConnectType() == 2 || server.getLastConnectType() == 3 || server.getLastConnectType() == 7)
			{
				int portType = 2;
				if (server.getDetectPortAuto() == 0 && !server.getInternalPort().equals(server.getExternalPort())) {					
					if(server.getLastConnectPort().equals(server.getInternalPort())){
						portType = 1;
					}
				}
				IPInfoItem item = new IPInfoItem(lastConnAddr, lastConnPort, -1, server.getLastConnectType(), portType, false);
				item.setIsLastConnectInfo(true);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
				addManualDetectPortAdress(connectAddrList,server,item);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());

				DebugLog.log("connectLastAddress start lastAddress:"+ lastConnAddr+"lastPort:"+lastConnPort);
				sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx);
			}

		} else if(connectiveType == 4){
			// Connective type 4 accepts both families, type 1 with the same port rule as under
			// type 2.
			if(server.getLastConnectType() == 1)
			{
				int portType = 1;
				if (server.getDetectPortAuto() == 0 && !server.getInternalPort().equals(server.getExternalPort())) {					
					if(server.getLastConnectPort().equals(server.getExternalPort())){
						portType = 2;
					}
				}
				IPInfoItem item = new IPInfoItem(lastConnAddr, lastConnPort, -1, server.getLastConnectType(), portType, false);
				item.setIsLastConnectInfo(true);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
				addManualDetectPortAdress(connectAddrList,server,item);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());

				DebugLog.log("connectLastAddress start lastAddress:"+lastConnAddr+"lastPort:"+lastConnPort);
				sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx);
			}
			else if(server.getLastConnectType() == 0 || server.getLastConnectType() == 2 || server.getLastConnectType() == 3 || server.getLastConnectType() == 7)
			{
				// Unlike the other branches, this port type is chosen from the last port alone,
				// whether or not ports are set manually: a last port equal to the internal port
				// gives 1, anything else 2.
				int portType = 2;
				if(server.getLastConnectPort().equals(server.getInternalPort())){
					portType = 1;
				}
				IPInfoItem item = new IPInfoItem(lastConnAddr, lastConnPort, -1, server.getLastConnectType(), portType, false);
				item.setIsLastConnectInfo(true);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
				addManualDetectPortAdress(connectAddrList,server,item);
				Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());

				DebugLog.log("connectLastAddress start lastAddress:"+lastConnAddr+"lastPort:"+lastConnPort);
				sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx);
			}
		}

		return sessionNew;
	}
	

	/**
	 * Adds items for the server's remembered first-priority connect type and logs in once if
	 * anything was added; an unrecognised priority adds nothing and returns null. Type 1 adds one
	 * item per local IP whose connective type is 2 and falls back to the host when none qualifies;
	 * types 3, 7 and 2 use mycloudnas, DDNS and the external IP, and 4 adds the CloudLink item
	 * with an empty port.
	 */
	private Session connectFirstPriority(Server server, VlinkController vlinkController, ArrayList<IPInfoItem> connectAddrList, ErrorHandlingContext ctx) {
		Session sessionNew = null;
        int firstPriorityType = server.getLoginFirstPriority();
        
        if(firstPriorityType == 1) {        	
        	boolean hasLanIP = false;
            for (Entry<String, String> entry : server.getLocalIP().entrySet()) {
            	String connIP = entry.getValue();
            	if(SystemConfig.getConnectiveType(connIP) == 2){
                	IPInfoItem item = new IPInfoItem(connIP, server.getPort(), -1, 1, 1, true);
                	Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
                	addManualDetectPortAdress(connectAddrList,server,item);
                	Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());
                	hasLanIP = true;
            	}
            }
            if (hasLanIP == false){
            	IPInfoItem item = new IPInfoItem(server.getHost(), server.getPort(), -1, 1, 1, true);
            	Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
            	addManualDetectPortAdress(connectAddrList,server,item);
            	Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());
            }   	
        } else if (firstPriorityType == 3) {
        	IPInfoItem item = new IPInfoItem(server.getMycloudnas(), server.getPort(), -1, 3, 2, true);
        	Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
        	addManualDetectPortAdress(connectAddrList,server,item);
        	Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());
        } else if (firstPriorityType == 7) {
        	IPInfoItem item = new IPInfoItem(server.getDDNS(), server.getPort(), -1, 7, 2, true);
			Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
        	addManualDetectPortAdress(connectAddrList,server,item);
        	Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());
        } else if (firstPriorityType == 2) {
        	IPInfoItem item = new IPInfoItem(server.getExternalIP(), server.getPort(), -1, 2, 2, true);
        	Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
        	addManualDetectPortAdress(connectAddrList,server,item);
        	Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());
        } else if (firstPriorityType == 4) {
        	IPInfoItem item = new IPInfoItem("CloudLink", "", -1, 4, 3, true);
        	Log.d("TEST_USE_PORT", "[SessionManager] - " + "IPItem.getConnectIPType(): " + item.getConnectIPType());
        	addManualDetectPortAdress(connectAddrList,server,item);
        	Log.d("TEST_USE_PORT", "[SessionManager] - " + "total addresses to be test: " + connectAddrList.size());
        }

		if(connectAddrList.size() > 0) {
			sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx);
		}

		return sessionNew;
	}

	/**
	 * Runs the login sequence for the acquireSession overloads without an address. With an empty
	 * already-tried map it first tries the first-priority address, if one is remembered, and then
	 * the last address, storing and returning a session with a non-empty sid. Otherwise, or when
	 * those fail, it builds the full list through getConnectionAddrList for the port mode and logs
	 * in over it, storing any session with a non-empty sid. Everything after the null check runs
	 * under the per-server map's lock.
	 */
	private Session createNewSession(Server server, ConcurrentHashMap<String, Session> sessions, ErrorHandlingContext ctx)
	{
		Session sessionNew = new Session();

		if (ctx != null) 
		{
			if (ctx.isCancelled()) 
			{
				return sessionNew;
			}
		}

		if (sessions == null)
		{
			return sessionNew;
		}

		synchronized (sessions)
		{
			
			ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();
			// A new VlinkController for each call; it is handed to ctx and used by the list
			// building and by every login of this call.
			VlinkController vlinkController = new VlinkController();

			if (ctx != null) 
			{
				ctx.setVlinkController(vlinkController);
			}

			boolean isRetry = false;
				
			//get vlink & get connectlist
			if(server.GetAlreadytryList().size() == 0)
			{ 
				if (server.isRememberLoginFirstPriority()) 
				{
					sessionNew = connectFirstPriority(server,vlinkController,connectAddrList,ctx);
				}

				if (ctx != null) 
				{
					if (ctx.isCancelled()) 
					{
						return sessionNew;
					}
				}

				if (sessionNew == null || (sessionNew != null && sessionNew.getSid().length() <= 0)) {
				Log.d("TEST_LOGIN", "[SessionManager] - " + "sessionNew is null or sessionNew sid length is less than 0");
					// Tried only when both a last address and a last port are stored; it receives
					// the same connectAddrList, so this login retries the first-priority items as
					// well.
					if(!server.getLastConnectAddr().equals("") && !server.getLastConnectPort().equals(""))
					{
						sessionNew = connectLastAddress(server,vlinkController,connectAddrList,ctx);
					}

					if (sessionNew == null || (sessionNew != null && sessionNew.getSid().length() <= 0)) {
						// isRetry is passed on as bCheckConnectivity, making getConnectionAddrList
						// rebuild and ping the list instead of reusing the stored order.
						isRetry = true;
					}
				}

				if(sessionNew != null) {

					// These three codes end the call without trying the full address list.
					if ((ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION) ||
					(ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_NO_ADMIN) ||
					(ctx.getErrorCode() == ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD)
					){
						return sessionNew;
					}					
				}

				//Normal Login flow
				boolean isWFMenable = true;
				if(ctx != null)
				{
					if(ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN)
					{
						isWFMenable = false;
					}
				}

				if (ctx != null && ctx.isCancelled()) 
				{
					return sessionNew;
				}
				
				if (sessionNew != null && sessionNew.getSid().length() > 0)
				{
					// Verify FW Version again after login
					if (ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion()))
					{
						if(isWFMenable && ctx != null)
						{
							ctx.reset();
							ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
						}
						
						// Here getQsyncSid is called whenever the firmware check passes, even when
						// File Station is not enabled for the admin; ctx is set to LOGIN_SUCCESS
						// only in the enabled case, and the not-enabled code is put back
						// afterwards.
						AuthController.getQsyncSid(sessionNew, ctx);
					}

					if(!isWFMenable)
					{
						ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN);
					}

					sessions.put(sessionNew.getSid(), sessionNew);
					return sessionNew;
				}
			}

			// already-tried list is not empty, or the stored addresses failed: prepare the connection list
			DebugLog.log("prepareConnectList start");
			// The listener hears about this step only while debug logging is enabled.
			if(DebugLog.getEnable())
			{
				LoginStatusListener statusListener = ctx.getLoginStatusListener();
	
				if(statusListener != null)
				{
					statusListener.notifyConnectionTypeChange("prepare Connect List");
				}
			}

			//--- Connectivity Test
			
			if (server.getDetectPortAuto() == 0) 
			{
				// With manual ports, server.setPort picks the port that getConnectionAddrList puts
				// into its items, and the change stays on the server: mode 0 builds the list on
				// the internal port and appends one on the external port, ending with the external
				// port set, and mode 1 is the reverse. Modes 2 and 3 use one port, and any other
				// mode keeps connectAddrList as it stands, which is empty unless earlier attempts
				// added items. Each call also replaces the server's stored connect list.
				switch (server.getHostUsedPortType())
				{
				case 0:
					server.setPort(server.getInternalPort());
					connectAddrList = getConnectionAddrList(server, vlinkController, isRetry,ctx);

					server.setPort(server.getExternalPort());
					connectAddrList.addAll(getConnectionAddrList(server, vlinkController, isRetry,ctx));
					break;
				case 1:
					server.setPort(server.getExternalPort());
					connectAddrList = getConnectionAddrList(server, vlinkController, isRetry,ctx);

					server.setPort(server.getInternalPort());
					connectAddrList.addAll(getConnectionAddrList(server, vlinkController, isRetry,ctx));
					break;
				case 2:
					server.setPort(server.getInternalPort());
					connectAddrList = getConnectionAddrList(server, vlinkController, isRetry,ctx);
					break;
				case 3:
					server.setPort(server.getExternalPort());
					connectAddrList = getConnectionAddrList(server, vlinkController, isRetry,ctx);
					break;
				default:
					break;
				}
			} 
			else 
			{
				connectAddrList = getConnectionAddrList(server, vlinkController, isRetry,ctx);
			}

			if (ctx != null) 
			{
				if (ctx.isCancelled()) 
				{
					return sessionNew;
				}
			}

			DebugLog.log("prepareConnectList end");

			// An empty list ends the call with LOGIN_CONNECT_TO_SERVER_FAILED and a fresh
			// Session(), not the session from the earlier attempts.
			if (connectAddrList.size() == 0) 
			{
				ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
				DebugLog.log("prepareConnectList LOGIN_NO_NETWORK ");
				return new Session();
			}

			///--Start login
			if (ctx != null) 
			{
				if (ctx.isCancelled()) 
				{
					return sessionNew;
				}
			}
			
			if (ctx != null) 
			{
				ctx.reset();
			}
			
			DebugLog.log("AuthController.login start ");
			// One login over the whole ordered list; which item it stops at is decided inside
			// AuthController.login.
			sessionNew = AuthController.login(server, vlinkController, connectAddrList, ctx);
			
			DebugLog.log("AuthController.login end ");

			if((ctx != null) && (ctx.isCancelled()))
				return sessionNew; 

			if(sessionNew != null)
			{
				if((ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION) ||
					(ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_NO_ADMIN) ||
					(ctx.getErrorCode() == ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD))
					return sessionNew;				
			}

			boolean isWFMenable = true;
			if(ctx != null)
			{
				if(ctx.getErrorCode() == ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN)
				{
					isWFMenable = false;
				}
			}

			if (ctx != null) 
			{
				if (ctx.isCancelled()) 
				{
					return sessionNew;
				}
			}
			


			if (sessionNew != null && sessionNew.getSid().length() > 0) 
			{
				if (ctx != null) 
				{
					if (ctx.isCancelled()) 
					{
						return sessionNew;
					}
				}

				// Verify FW Version again after login
				if (ErrorCode.validNASFWversion("4.0.0", sessionNew.getFirmwareVersion())) 
				{
					if(isWFMenable && ctx != null)
					{
						ctx.reset();
						ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
					}

					AuthController.getQsyncSid(sessionNew, ctx);
				}

				// A session with a non-empty sid is stored under that sid here even when File
				// Station is not enabled for the admin.
				sessions.put(sessionNew.getSid(), sessionNew);
			}
		}

		return sessionNew;
		}


	
	
	/**
	 * During a retry, when both the already-tried map and the stored connect list are non-empty
	 * and bCheckConnectivity is false, items are rebuilt without pinging and kept only for
	 * addresses in the stored list, in its order, each address taking the first item that has it.
	 * Otherwise a pinged list is built and its address order is saved on the server, replacing the
	 * earlier saved list.
	 */
	private ArrayList<IPInfoItem> getConnectionAddrList(Server server, VlinkController vlinkController, boolean bCheckConnectivity, ErrorHandlingContext ctx)
	{
		ArrayList<IPInfoItem> connectAddrList = new ArrayList<IPInfoItem>();

		// reuse the stored connection order when a retry is going on
		if (server.GetAlreadytryList().size() > 0 && !bCheckConnectivity && server.GetConnectList().size() > 0)
		{
			Log.d("TEST_LOGIN", "[SessionManager] - " + "get already try list is bigger than 0");
			ArrayList<String> listTemp = server.GetConnectList();
			ArrayList<IPInfoItem> tempList = prepareConnectList(server, vlinkController, false,ctx);
			// For example, a stored order B, A and a fresh build A, B, C give B then A; C is left
			// out because it isn't in the stored order.
			for (String connStr : listTemp) 
			{
				for(IPInfoItem item : tempList) 
				{
					if(item.getAddress().equals(connStr)) 
				    {
				    	connectAddrList.add(item);
						break;
				    }
				}
			}
			return connectAddrList;
		}

		Log.d("TEST_LOGIN", "[SessionManager] - " + "get already try list is less than 0");															
		// needPing is true here, the only path that can refresh local IPs through vlink and rank
		// the candidates by ping.
		connectAddrList = prepareConnectList(server,vlinkController,true ,ctx);

		//Store the control sequence for retry
		ArrayList<String> newConnectList = new ArrayList<String>();
		for(IPInfoItem ConnectItem : connectAddrList)
		{
			newConnectList.add(ConnectItem.getAddress());		
		}
		server.CleanConnectList();
		server.SetConnectList(newConnectList);
		return connectAddrList;
	}//ConnectionAddrList


	
	/**
	 * Builds the ordered list of addresses to try for login.
	 */
	private ArrayList<IPInfoItem> prepareConnectList(Server server, VlinkController vlinkController,boolean needPing, ErrorHandlingContext ctx)
	{ 

		ArrayList<IPInfoItem> newIPList = new ArrayList<IPInfoItem>();
		String port = null;
		String connectIP = "";
		int connectiveType = 4;

		HashMap<String, String> local_IPs = new HashMap<String,String>();
		
		// Picks the connective type from the local IPs, stopping at the first of type 2; with no
		// local IPs it is taken as 2 and connectIP stays empty, which the later checks read as no
		// stored local IP seen.
		if((server.getLocalIP().size() != 0)) 
		{				
			for (Entry<String, String> entry : server.getLocalIP().entrySet()) {
				connectIP = entry.getValue();

				connectiveType = SystemConfig.getConnectiveType(connectIP);
				if(connectiveType == 2)
				{
					break;
				}
			}			
		}
		else
			connectiveType = 2;

		//Get TUTK address, and add it into lan IP list 
		newIPList.clear();

		String vlinkHostName = "";

		// The vlink name is the host when it contains myqnapcloud, else mycloudnas when that does;
		// an empty name turns off the vlink lookup and, under connective type 2, the CloudLink
		// items.
		if (server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
			vlinkHostName = server.getHost(); 
		}
		else if (server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
			vlinkHostName = server.getMycloudnas();
		}
		
		// Only a pinged build under connective type 2 asks vlink; on success the server's local
		// IPs are replaced with the vlink LAN IPs, which also head the type 2 list.
		if(connectiveType == 2 && needPing && (vlinkHostName != null) && (vlinkHostName.length() > 0) && (vlinkController != null))
		{
			if(vlinkController.fetchVlinkInfo(vlinkHostName))
			{ 
				local_IPs = vlinkController.getLanIPs();
				server.setLocalIP(local_IPs);
			}
		}

		// Recomputes the connective type when local IPs exist only now, as after a vlink lookup
		// for a server that had none.
		if((server.getLocalIP().size() != 0)  && connectIP.isEmpty()) 
		{				
			for (Entry<String, String> entry : server.getLocalIP().entrySet()) {
				connectIP = entry.getValue();
				connectiveType = SystemConfig.getConnectiveType(connectIP);
				if(connectiveType == 2)
				{
					break;
				}
			}			
		}
		
		
		// Value 0 is adjusted in the blocks below, becoming 3 for a myqnapcloud host and 1 for any
		// other.
		int host_type = server.getDuplicateHostInfoType();

		port = server.getPort();

		// For connective types other than 2 the order is: under type 4, the local IPs and a host
		// of type 0; then mycloudnas, added without a duplicate check; DDNS; external IP; a
		// myqnapcloud host; the CloudLink pair when a myqnapcloud name exists; and last the host
		// if still absent. No ping is made in this branch.
		if(connectiveType != 2)
		{
			if(connectiveType == 4)
			{
				if((server.getLocalIP().size() != 0) && connectIP.isEmpty()) 
				{
					for (Entry<String, String> entry : server.getLocalIP().entrySet()) {
						String lanIP = entry.getValue();

						//prevent IP dulplicate
						if (checkConflict(newIPList,lanIP)) 
						{
							continue;
						}
						
						IPInfoItem LanItem = new IPInfoItem(lanIP, port, -1, 1, 1, false);
						newIPList.add(LanItem);					
					}
				}
				if (host_type == 0 && !checkConflict(newIPList,server.getHost())) 
				{
					IPInfoItem HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, 0, 1, false);
					newIPList.add(HostItem);
				}
			}

			//LAN(DDNS)
			if (!server.getMycloudnas().isEmpty()) 
			{
				IPInfoItem MycloudnasItem = new IPInfoItem(server.getMycloudnas(), port, -1, 3, 2, false);
				newIPList.add(MycloudnasItem);
			}

			//WAN(DDNS)
			if (!server.getDDNS().isEmpty() && !checkConflict(newIPList,server.getDDNS())) 
			{
				port = server.getPort();

				IPInfoItem DDNSItem = new IPInfoItem(server.getDDNS(), port, -1, 7, 2, false);
				newIPList.add(DDNSItem);											
			}

			//WAN(External IP)
			if (!server.getExternalIP().isEmpty() && !checkConflict(newIPList,server.getExternalIP())) 
			{
				port = server.getPort();
				IPInfoItem ExternalItem = new IPInfoItem(server.getExternalIP(), port, -1, 2, 2, false);

				newIPList.add(ExternalItem);	
			}

			//prevent domain name dulplicate
			if (!checkConflict(newIPList,server.getHost())) 
			{
				// host_type is rewritten in place, so the final host block sees 1 or 3 instead of
				// 0.
				boolean bIsInternal = true;
				if(host_type != 1)
				{
					bIsInternal = false;
				}
				if(host_type == 0)
				{
					if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE))
					{
						bIsInternal = false;
						host_type = 3;
					}
					else
					{
						bIsInternal = true;
						host_type = 1;
					}
				}

				// only a myQNAPcloud host is added here
				if(host_type == 3)
				{
					// The port type follows bIsInternal: 1 for an internal host, otherwise 2.
					IPInfoItem HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, host_type, bIsInternal ? 1 : 2, false);
					newIPList.add(HostItem);
				}
			}

			//WAN(TUTK)
			boolean bhasMyqnapcloud = false;

			if(!server.getMycloudnas().isEmpty() && server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
				bhasMyqnapcloud = true;
			}
			else if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
			    bhasMyqnapcloud = true;
			}

	    	// CloudLink and CloudLinkRetry carry no port and use connect types 4 and 5 with port
	    	// type 3; they come after the direct addresses and before the final host item.
	    	if(bhasMyqnapcloud)
	    	{
				port = server.getPort();

				IPInfoItem TUTKItem = new IPInfoItem("CloudLink", "" , -1, 4, 3, false);
				newIPList.add(TUTKItem);
					

				IPInfoItem TUTKItem1 = new IPInfoItem("CloudLinkRetry", "" , -1, 5, 3, false);
				newIPList.add(TUTKItem1);	
	    	}	

			//prevent domain name dulplicate
			boolean checkDuplicateHostName = true;
			// The host is added here only if no earlier item already uses its address.
			if (checkConflict(newIPList,server.getHost())) 
			{
				checkDuplicateHostName = false;
			}
	
			if(checkDuplicateHostName)
			{
				boolean bIsInternal = true;
				if(host_type != 1)
				{
					bIsInternal = false;
				}
				if(host_type == 0)
				{
					if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE))
					{
						bIsInternal = false;
						host_type = 3;
					}
					else
					{
						bIsInternal = true;
						host_type = 1;
					}
				}
				
				IPInfoItem HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, host_type, bIsInternal ? 1 : 2, false);
				newIPList.add(HostItem);	
			}	
		} 
		else if(connectiveType == 2) 
		{
			// Candidates are collected in order: vlink LAN IPs, stored local IPs, host,
			// mycloudnas, DDNS and external IP, each address once; addIPList removes repeated LAN
			// IPs by value and checkConflict covers the rest. bIsLAN_LAST records whether the last
			// connect address is one of these LAN IPs.
			boolean bIsLAN_LAST = false;
			ArrayList<IPInfoItem> tempIPList = new ArrayList<IPInfoItem>();
			HashMap<String, String> addIPList = new HashMap<String,String>();
			port = server.getPort();
			//Add Vlink List get from VLINK , it always be first priority
		    if(local_IPs != null) {
		    	if(local_IPs.size() > 0) {
		    		for(Entry<String, String> entry : local_IPs.entrySet()) {
						if(!addIPList.containsValue(entry.getValue())) {
							IPInfoItem LanItem = new IPInfoItem(entry.getValue(), port, -1, 1, 1, false);
							tempIPList.add(LanItem);
							addIPList.put(entry.getValue(),entry.getValue());
							if(server.getLastConnectAddr().equals(entry.getValue())) {
								bIsLAN_LAST = true;
							}
                        }
                    }
                }                
            }

				//LAN
			if((server.getLocalIP().size() > 0)) {
			    port = (server.getPort());

				for (Entry<String, String> entry : server.getLocalIP().entrySet()) {
					if(!addIPList.containsValue(entry.getValue())) {
						IPInfoItem LanItem = new IPInfoItem(entry.getValue(), port, -1, 1, 1, false);
						tempIPList.add(LanItem);
						addIPList.put(entry.getValue(),entry.getValue());
						if(server.getLastConnectAddr().equals(entry.getValue())) {
                            bIsLAN_LAST = true;
                        }
                    }
                }
            }

			//host name
			//prevent domain name dulplicate
			if (!checkConflict(tempIPList,server.getHost())) 
			{
				boolean bIsInternal = true;
				if(host_type != 1) {
					bIsInternal = false;
				}
                if(host_type == 0) {
                	if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
                		bIsInternal = false;
                		host_type = 3;
                	} else {
                		bIsInternal = true;
                		host_type = 1;
                	}
                }

                IPInfoItem HostItem = new IPInfoItem(server.getHost(), server.getPort(), -1, host_type, bIsInternal ? 1 : 2, false);
                tempIPList.add(HostItem);
            }

			//LAN(DDNS)
			if (!server.getMycloudnas().isEmpty())
			{

				//prevent IP dulplicate
				if (!checkConflict(tempIPList,server.getMycloudnas()))
				{
					port = (server.getPort());
					IPInfoItem MycloudnasItem = new IPInfoItem(server.getMycloudnas(), port, -1, 3, 2, false);
					tempIPList.add(MycloudnasItem);

				}
			}
            //WAN(DDNS)
            if (!server.getDDNS().isEmpty())
            {

                if (!checkConflict(tempIPList,server.getDDNS()))
                {
                    port = server.getPort();

                    IPInfoItem DDNSItem = new IPInfoItem(server.getDDNS(), port, -1, 7, 2, false);
                    tempIPList.add(DDNSItem);
                }
            }

            //WAN(External IP)
            if (!server.getExternalIP().isEmpty())
            {
                if (!checkConflict(tempIPList,server.getExternalIP()))
                {
                    port = server.getPort();
                    IPInfoItem ExternalItem = new IPInfoItem(server.getExternalIP(), port, -1, 2, 2, false);

                    tempIPList.add(ExternalItem);
                }
            }
			newIPList.clear();

			// Ranking by ping, for example: LAN item L answers, external item E answers and was
			// the last connect address, mycloudnas M and DDNS D fail. Priority 2 takes L, priority
			// 3 takes E, the success loop adds nothing new, the type 3 loop adds M and the rest
			// adds D, giving L, E, M, D, then the CloudLink pair when a vlink name exists.
			if (needPing) {
				tempIPList = pingTable(tempIPList,ctx);

				//--- get last connection IP info
				
				//Priority 1 : Last connect LAN IP
				if(bIsLAN_LAST){
					for(IPInfoItem IPitem : tempIPList) {
						// A ping time of 0 counts as success here and in every later check, since
						// only -1 marks failure.
						if(IPitem.getAddress().equals(server.getLastConnectAddr()) && IPitem.getPingTime() > -1) {
							newIPList.add(IPitem);
							// Removing from the list being iterated is followed at once by break,
							// so the iterator is not advanced again.
							tempIPList.remove(IPitem);
							break;
						}
					}
				}

				//Priority 2 : First match LAN IP
				for(IPInfoItem IPitem : tempIPList) {
					if(IPitem.getConnectIPType() == 1 && IPitem.getPingTime() != -1) {
						newIPList.add(IPitem);
						tempIPList.remove(IPitem);
						break;
					}
				}

				//Priority 3: Last connect WAN
				if(!bIsLAN_LAST){
					for(IPInfoItem IPitem : tempIPList) {
						if(IPitem.getAddress().equals(server.getLastConnectAddr()) && IPitem.getPingTime() > -1) {
							newIPList.add(IPitem);
							tempIPList.remove(IPitem);
							break;
						}
					}
				}

				//Put LAN /WAN ping success
				ArrayList<IPInfoItem> successIPList = new ArrayList<IPInfoItem>();
				// successIPList is the same list object as tempIPList, so its items stay in
				// tempIPList and checkConflict keeps the later loops from adding them twice.
				successIPList = tempIPList ;
				for(IPInfoItem IPitem : successIPList) {
					if(IPitem.getPingTime() > -1 && IPitem.getConnectIPType() != 3 && !checkConflict(newIPList, IPitem.getAddress())) {
						newIPList.add(IPitem);
					}
				}

				//myQNAPcloud
				for(IPInfoItem IPitem : tempIPList) {
					// Only the first remaining type 3 item is placed here, whether or not its ping
					// succeeded.
					if(IPitem.getConnectIPType() == 3  && !checkConflict(newIPList, IPitem.getAddress())) {
						newIPList.add(IPitem);
						tempIPList.remove(IPitem);
						break;
					}
				}

				//Put Others type ping fail
				for(IPInfoItem IPitem : tempIPList) {
					// Whatever is left, mostly failed pings, follows in the order pingTable
					// returned.
					if(!checkConflict(newIPList, IPitem.getAddress())) {
						newIPList.add(IPitem);
					}
				}
			} else {
				// Without pinging, the candidates keep the order they were collected in.
				newIPList = tempIPList;
			}

			//TUTK
			if(!vlinkHostName.isEmpty()) 
			{
				// The CloudLink pair always goes last in this branch, added only when a vlink name
				// was found.
				IPInfoItem TUTKItem = new IPInfoItem("CloudLink", "" , -1, 4, 3, false);
				newIPList.add(TUTKItem);
				
				IPInfoItem TUTKItem1 = new IPInfoItem("CloudLinkRetry", "" , -1, 5, 3, false);
				newIPList.add(TUTKItem1);	
			}
		} 		

		return newIPList;
	}//prepareConnectList

	/**
	 * Pings every item on its own thread and collects it in a shared list when its ping finishes,
	 * so the result is in completion order, roughly fastest first. The caller checks every 500 ms
	 * until all items are back or the wait passes 3000 ms; items still pinging are left out of the
	 * result, their threads only updating those dropped items later, and the input list is cleared
	 * either way.
	 */
	static ArrayList<IPInfoItem> pingTable(ArrayList<IPInfoItem> pingList, ErrorHandlingContext ctx)
	{
		final ArrayList<IPInfoItem> TempList = new ArrayList<IPInfoItem>();
		TempList.clear();
		for(int i=0;i<pingList.size();i++)
		{	
			final IPInfoItem ItemTemp = pingList.get(i);
			Thread PingThread = new Thread(new Runnable()
			{
				public void run()
				{
					int nTime = pingAddr(ItemTemp.getAddress());

					ItemTemp.setPingTime(nTime);
					synchronized (TempList)
					{
						TempList.add(ItemTemp);
					}
				}
			});				
			PingThread.start();
		}

		// wait for the ping threads, at most about 3.5 seconds
		int nTotalSleep = 0;
		while(pingList.size() != TempList.size() && nTotalSleep <= 3001)
		{
			// A real-time wait, as the ping threads run in real time.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Restoring the interrupt flag lets the caller see it; the items collected so far
				// are still returned.
				Thread.currentThread().interrupt();
				break;
			}
			nTotalSleep += 500;
		}
		pingList.clear();
		synchronized (TempList)
		{
			return new ArrayList<IPInfoItem>(TempList);
		}
	}// pingTable


	/**
	 * Returns the time in milliseconds measured around InetAddress.isReachable with a 2000 ms
	 * timeout, or -1 when the name doesn't resolve, the host doesn't answer in time or an error
	 * occurs. Name resolution happens before the timer starts, so its time isn't counted; a reply
	 * after 35 ms returns 35.
	 */
	static int pingAddr(String hostAddress)
	{
		int nPingTime = -1;
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(hostAddress);
			
		} catch (UnknownHostException e) {
			System.out.println("Problem, unknown host:");
			e.printStackTrace();
		}
		
		if (inetAddress != null) {
			try {
				// Get the current date to give us the start date for the echo timer
				Date start = new Date();

				// Does this echo succeed?
				if(inetAddress.isReachable(2000)) {
					Date stop = new Date();
				    nPingTime = (int)(stop.getTime() - start.getTime());
				}

			// This can be thrown by InetAddress.isReachable(int)
			} catch (IOException e) {
				System.out.println("Problem, a network error has occurred:");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				System.out.println("Problem, timeout was invalid:");
				e.printStackTrace();
			}
		}
		
		return nPingTime;
	}
	
	/**
	 * Exact, case-sensitive comparison of address strings; ports are ignored, so two items for one
	 * address on different ports count as a conflict.
	 */
	private boolean checkConflict(ArrayList<IPInfoItem> connectList, String addr)
	{
		boolean bHasIP= false;

		for (IPInfoItem ConnectItem : connectList) 
		{			
			if(ConnectItem.getAddress().equals(addr))
			{
				bHasIP = true;
				break;
			}
		}
		
		return bHasIP;		
	}

	/**
	 * Appends the item under the manual port rules: with automatic detection off, mode 0 sets the
	 * internal port as port type 1 and, when the ports differ, adds a new IPInfoItem built from it
	 * on the external port as type 2; mode 1 does the reverse, and 2 and 3 keep only the internal
	 * or the external port. Other modes and automatic detection add the item unchanged. The passed
	 * item is changed in place and the same list is returned.
	 */
	private ArrayList<IPInfoItem> addManualDetectPortAdress(ArrayList<IPInfoItem> addressList, Server server, IPInfoItem ipInfoItem)
	{
		if (server.getDetectPortAuto() == 0)
		{
			switch (server.getHostUsedPortType())
			{
			case 0:
				ipInfoItem.setPort(1, server.getInternalPort());
				addressList.add(ipInfoItem);
				if (!server.getInternalPort().equals(server.getExternalPort()))
				{
					IPInfoItem item = new IPInfoItem(ipInfoItem);
					item.setPort(2, server.getExternalPort());
					addressList.add(item);
				}
				break;
			case 1:
				ipInfoItem.setPort(2, server.getExternalPort());
				addressList.add(ipInfoItem);
				if (!server.getInternalPort().equals(server.getExternalPort()))
				{
					IPInfoItem item = new IPInfoItem(ipInfoItem);
					item.setPort(1, server.getInternalPort());
					addressList.add(item);
				}
				break;
			case 2:
				ipInfoItem.setPort(1, server.getInternalPort());
				addressList.add(ipInfoItem);
				break;
			case 3:
				ipInfoItem.setPort(2, server.getExternalPort());
				addressList.add(ipInfoItem);
				break;
			default:
				addressList.add(ipInfoItem);
				break;
			}
		}
		else
		{
			addressList.add(ipInfoItem);
		}
		return addressList;
	}

}
