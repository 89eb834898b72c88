/*
 * Logs a user in to a network storage server and runs follow-up calls that use the resulting
 * session: access checks, logout, device and unit lookups, and a second session id. Every call
 * builds a URL from a Server or Session, sends it through one of the private setRequest overloads
 * (or HttpRequestHelper), then reads the XML or JSON reply. login tries each candidate address in
 * order. It may first open a local tunnel port through VlinkController and TutkTunnelWrapper, and
 * it fills the static Parameter fields. Outcomes reach callers as return values and as error codes
 * written to the shared ErrorHandlingContext.
 */
package com.zendavel.login.controller;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.zendavel.common.connectivity.TutkTunnelWrapper;
import com.zendavel.common.connectivity.VlinkController;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.util.PasswordEncode;
import com.zendavel.login.common.CommonFunctions;
import com.zendavel.login.common.SystemConfig;
import com.zendavel.login.common.component.IPInfoItem;
import com.zendavel.login.common.component.LoginStatusListener;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.common.util.HttpRequestHelper;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.api.SysApi;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.Parameter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static. The only state kept here is the four public port fields; the methods
 * also write the static fields of Parameter, so concurrent logins would overwrite each other's
 * values there.
 */
public class AuthController {

	/**
	 * getQsyncSid(session, retryCount, ctx) gives up once retryCount exceeds this, so counts 0
	 * through 5 each send a request: six retries after the first attempt made by the two-argument
	 * overload.
	 */
	private static final int MAX_LOGIN_RETRY_COUNT = 5;
	/**
	 * Compared against lower-cased host names and addresses. A match picks the host used for vlink
	 * lookups, forces port type 2 for that address and changes the login method value.
	 */
	public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	/**
	 * Session.getSSL returns one of these prefixes and is compared with SSLOFF to pick plain HTTP.
	 * Server.getSSL instead holds "1" or "0", so the two must not be mixed up.
	 */
	public static final String SSLOFF = "http://";
	public static final String SSLON = "https://";
	/**
	 * Return codes of getQsyncSid and verifyQsyncSid. The negative two are also compared directly
	 * with the server's JSON status, so a server status of -1 or -2 passes through unchanged.
	 */
	public static final int WMF2_SUCCESS = 0;
	public static final int WMF2_FAILED = 1;
	public static final int WMF2_QSYNC_NOT_ENABLE = -1;
	public static final int WMF2_NOT_QSYNC_USER = -2;

	/**
	 * Public, mutable and starting at 0; the getters below only return them, and nothing in this
	 * class assigns them.
	 */
	public static int mInternalHttpPort = 0;
	public static int mInternalHttpsPort = 0;
	public static int mExternalHttpPort = 0;
	public static int mExternalHttpsPort = 0;

	public static int getInternalHttpPort() {
		return mInternalHttpPort;
	}
	public static int getInternalHttpsPort() {
		return mInternalHttpsPort;
	}

	public static int getExternalHttpPort() {
		return mExternalHttpPort;
	}

	public static int getExternalHttpsPort() {
		return mExternalHttpsPort;
	}

	/**
	 * Asks authLogin.cgi for the WFM2 tag. If it is 1, access is granted at once for older
	 * firmware or the user "admin"; otherwise a second request reads the apps JSON and looks for
	 * the text "webFileManager". Returns true only on those success paths. Every other outcome
	 * returns false and sets an error code. ctx must be non-null once a reply arrives, because
	 * those branches call it without a null check.
	 */
	public static boolean validateFileStationStatus(Session session, ErrorHandlingContext ctx) {
		boolean result = false;

		try {
			String insertDomain = session.getServerHost();

			if (insertDomain != "") {
				String destUrl = new StringBuilder()
						.append(session.getSSL()).append(insertDomain).append(session.getPort())
						.append("/cgi-bin/authLogin.cgi").toString();

				DebugLog.log("destUrl: " + destUrl);

				// call API
				String xmlstring = "";

				// A scheme prefix equal to SSLOFF selects the plain HttpURLConnection branch
				// (domainFlag true); any other value goes through the HTTPS branch, which sets up
				// certificate handling.
				if (session.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(session, null, destUrl, true, ctx);
				} else {
					xmlstring = setRequest(session, null, destUrl, false, ctx);
				}

				DebugLog.log("response: " + xmlstring.toString());

				// On cancel it returns false without touching the error code, so whatever code was
				// set before the cancel stays.
				if (ctx != null && ctx.isCancelled()) {
					return result;
				}

				if (xmlstring != null && xmlstring.length() > 0) {
					// Get WEBFILEMANAGER value
					int enable = Integer.parseInt(new CommonFunctions(xmlstring.toString()).getTagValue("WFM2"));
					if (enable == 1) {
						// check NAS FW version, if lower than 3.8.0, enable = 1 to pass this
						if (!ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion()) || session.getUsername().equals("admin")) {
							ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
							return true;
						} else {
							// get application Json info
							destUrl = new StringBuilder()
									.append(session.getSSL()).append(insertDomain).append(session.getPort())
									.append("/cgi-bin/sysinfoReq.cgi?")
									.append("appsjson").append("=1&")
									.append("sid").append("=").append(session.getSid())
									.toString();
							String xmlData;
							if (session.getSSL().equals(SSLOFF)) {
								xmlData = setRequest(session, null, destUrl, true, ctx);
							} else {
								xmlData = setRequest(session, null, destUrl, false, ctx);
							}

							if (ctx != null && ctx.isCancelled()) {
								return result;
							}

							if (xmlData.length() > 0) {
								// A plain substring test on the raw reply: any occurrence of the
								// text counts, without parsing the JSON.
								boolean hasWebFileManagerPermission = xmlData.contains("webFileManager");
								if (hasWebFileManagerPermission) {
									ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
									return true;
								} else {
									ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION);
								}
							} else {
								// logout writes its own error code into ctx. Setting the
								// permission error afterwards makes that code the one that
								// remains.
								logout(session, ctx);
								ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NO_PERMISSION);
							}
						}
					} else {
						// WFM2 other than 1: the error reported depends on whether the session was
						// marked admin, for example by verify.
						if (session.isAdmin()) {
							ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_ADMIN);
						} else {
							ctx.setErrorCode(ErrorCode.LOGIN_FILE_STATION_NOT_ENABLE_NO_ADMIN);
						}
					}
					// Any non-empty first reply ends here. The shared failure code below is
					// reached only on an empty reply, a skipped host check or an exception.
					return result;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ctx != null) {
			ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
		}

		return result;
	}

	/**
	 * Starts from default ports (443 when server SSL is "1", else 8080) and fetches vlink info,
	 * device id and service ports from the controller; the first two are fetched only when not yet
	 * known. Positive ports for the server's scheme replace the defaults and register the
	 * controller on ctx. All four positive ports are also copied onto the Server. Example: SSL
	 * "1", HTTPS external 0, HTTPS internal 5001 gives "5001" when isInternal, else "443".
	 */
	public static String getVlinkPortInfo(String vlinkHostName,Server server,VlinkController vlinkController,ErrorHandlingContext ctx,boolean isInternal){

		String externalPort = "";
		String internalPort = "";
		  // ctx is dereferenced with no null check, so callers must pass a context.
		  LoginStatusListener statusListener = ctx.getLoginStatusListener();
		try {
			boolean success = true;
			boolean isSSLConnection = server.getSSL().equals("1")?true:false;
			if(isSSLConnection){
				externalPort = "443";
				internalPort = "443";
			}else{
				externalPort = "8080";
				internalPort = "8080";
			}

			if (vlinkHostName != null && vlinkHostName.length() > 0) {
					if (vlinkController != null) {
						// success changes only when a fetch actually runs, so each toast reflects
						// the latest fetch that ran.
						if (vlinkController.getVlinkId().isEmpty()) {
							success = vlinkController.fetchVlinkInfo(vlinkHostName);
						}
						if (!success && statusListener!=null) {
							statusListener.showInformationInToast("TUTK fetchVlinkInfo fail");
						}
						if (vlinkController.getDeviceId().isEmpty()) {
							success = vlinkController.fetchDeviceId(vlinkHostName);
						}
						if (!success&& statusListener!=null) {
							statusListener.showInformationInToast("TUTK fetchDeviceId fail");
						}
						// Service ports are fetched again on every call while a device id is
						// known. Earlier results are not reused.
						if (vlinkController.getDeviceId().length()>0) {
							success = vlinkController.fetchServicePorts(vlinkController.getDeviceId());
						}
						if (!success&& statusListener!=null) {
							statusListener.showInformationInToast("TUTK fetchServicePorts fail");
						}

						if (isSSLConnection) {
							int externalPortTemp = vlinkController.getHttpsExternalServicePort();
							if (externalPortTemp > 0) {
								externalPort = Integer.valueOf(externalPortTemp).toString();
								ctx.setVlinkController(vlinkController);
							}
							int internalPortTemp = vlinkController.getHttpsInternalServicePort();
							if (internalPortTemp > 0) {
								internalPort = Integer.valueOf(internalPortTemp).toString();
								ctx.setVlinkController(vlinkController);
							}
						}else {
							int externalPortTemp = vlinkController.getHttpExternalServicePort();
							if (externalPortTemp > 0) {
								externalPort = Integer.valueOf(externalPortTemp).toString();
								ctx.setVlinkController(vlinkController);
							}
							int internalPortTemp = vlinkController.getHttpInternalServicePort();
							if (internalPortTemp > 0) {
								internalPort = Integer.valueOf(internalPortTemp).toString();
								ctx.setVlinkController(vlinkController);
							}
						}
						// Only positive ports are written to the Server, so values it stored
						// earlier survive a controller that reports 0.
						if(vlinkController.getHttpsInternalServicePort()>0) server.setInternalHttpsPort(vlinkController.getHttpsInternalServicePort());
						if(vlinkController.getHttpInternalServicePort()>0) server.setInternalHttpPort(vlinkController.getHttpInternalServicePort());
						if(vlinkController.getHttpsExternalServicePort()>0) server.setExternalHttpsPort(vlinkController.getHttpsExternalServicePort());
						if(vlinkController.getHttpExternalServicePort()>0) server.setExternalHttpPort(vlinkController.getHttpExternalServicePort());
					}else {
						statusListener.showInformationInToast("vlinkController is null");
					}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// For external lookups the returned value is the external port, or its default.
		if(!isInternal)
			internalPort= externalPort;
		return internalPort;
	}
	/**
	 * Tries each IPInfoItem in list order. For each it picks a URL and port, POSTs the credentials
	 * to the notes login endpoint and returns a filled Session on the first reply with status 0.
	 * On failure it returns the empty Session created here, and the reason is left in ctx. Whether
	 * a failure moves on to the next candidate depends on first-login state, status 103, the
	 * connection type and ctx.getBreakFlag().
	 */
	public static Session login(Server server, VlinkController vlinkController, ArrayList<IPInfoItem> mAddressList, ErrorHandlingContext ctx) {

		Session session = new Session();
		String externalPort = "";
		String internalPort = "";
		String port = "";
		String vlinkHostName = "";

		boolean bCheckMac0 = true;
		boolean bHasCertificateException = false;

		// Parameter statics are reset before any attempt, so a failed login leaves defaults
		// instead of values from a previous server.
		Parameter.webServerPort = 8080;
		Parameter.user = null;
		Parameter.externalIP = null;
		Parameter.localIP = null;
		Parameter.myQnapCloud = null;
		Parameter.defaultPort= -1;
		Parameter.defaultPortSSL= -1;
		try {

			// The vlink host is the server host if it holds the cloud-name marker, otherwise the
			// mycloudnas value if that does. When it stays empty, no controller is created and
			// cloud-link entries fail.
			if (server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
				vlinkHostName = server.getHost();
			}else if (server.getMycloudnas().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
				vlinkHostName = server.getMycloudnas();
			}

			if (vlinkController==null && vlinkHostName!=null && vlinkHostName.length()>0) {
				vlinkController = new VlinkController();
			}
			if (ctx!=null) {ctx.setVlinkController(vlinkController);}

			boolean bIsFirstLogin = false;
			// An empty stored NAS auth sid marks a first login. Failure handling below then treats
			// any 103 status as final.
			if (server.getNasAuthSid().equals("")){
				bIsFirstLogin = true;
			}
			DebugLog.log("server.getNasAuthSid():" + server.getNasAuthSid());

			// ctx is dereferenced without a null check here and in several branches below, so a
			// null context is not supported.
			LoginStatusListener statusListener = ctx.getLoginStatusListener();

			// The returned port is ignored. The call matters for its side effects: it stores ports
			// on the server and the controller for the port selection below, and it fills the
			// vlink id copied next.
			if (vlinkController!=null&&vlinkHostName.equals("") == false && vlinkHostName.length() > 0 ) {
				getVlinkPortInfo(vlinkHostName,server,vlinkController,ctx,true);
				server.setVlinkId(vlinkController.getVlinkId());
				DebugLog.log("internal:"+vlinkController.getHttpInternalServicePort()+",external"+vlinkController.getHttpExternalServicePort());
			}

			// Input Login Port
			if (server.getDetectPortAuto() == 1) {
				// Runs when port detection is 1. It rewrites the ports of every candidate except
				// the last connected address, using the ports saved by an earlier successful
				// login.
				handleDetectPortManual(server, mAddressList);
			}

			//For Login Test
			for(IPInfoItem ConnectItem : mAddressList) {
				String addr = ConnectItem.getAddress();
				ConnectItem.getConnectIPType();
				Log.v("TryList","---addr:"+addr+",getPort:"+ConnectItem.getPort()+",Porttype:"+ConnectItem.getPorttype());
			}
			for(IPInfoItem ConnectItem : mAddressList) {

				if (ctx != null && ctx.isCancelled()) {
					return session;
				}

				String xmlstring = "";
				String addr = ConnectItem.getAddress();
				int logintype = ConnectItem.getConnectIPType();
				int loginMethod = 0;
				DebugLog.log("addr:" + addr + ",type:" +logintype);

				// Addresses already tried in an earlier login are skipped, unless the entry is
				// marked one-try or its connection type is 5.
				if (!ConnectItem.getOneTry() && server.IsAlreadyTry(addr) && logintype != 5) {
					continue;
				}

				if (ctx != null) {
					if(ctx.isCancelled()) return session;
					if (statusListener != null) {
						String strDebugMessage = addr;
						if (strDebugMessage.equals("CloudLinkRetry")) strDebugMessage = "CloudLink";
						if (DebugLog.getEnable() && (addr.equals("CloudLink") || addr.equals("CloudLinkRetry"))) {
							strDebugMessage = "127.0.0.1 : prepare port mapping" ;
						}
						statusListener.notifyConnectionTypeChange(strDebugMessage);
					}
				}

				// The CloudLink and CloudLinkRetry entries connect to loopback through a mapped
				// tunnel port. Type 5 uses loginMethod 6 (120 s timeouts in setRequest); other
				// types use 5 (60 s).
				if (addr.equals("CloudLink") || addr.equals("CloudLinkRetry")) {
					addr = "127.0.0.1";
					if (logintype == 5 ) {
						loginMethod = 6;
					}else {
						loginMethod = 5;
					}
					if (vlinkHostName.length() > 0) {
						boolean bTunnelCreate = false;
						String vlinkInternalPort = "";
						if (vlinkController!=null) {
							// Returns at least the scheme default ("443" or "8080"), so the
							// parseInt below gets a number whenever the controller exists.
							vlinkInternalPort = getVlinkPortInfo(vlinkHostName,server,vlinkController,ctx,true);
						}
						if(loginMethod == 6 && server.getVlinkId().length() > 0) {
							// For the retry method with a stored vlink id, the tunnel is
							// reconnected before a new mapping is added. Each acquire is paired
							// with a release.
							TutkTunnelWrapper tutk = TutkTunnelWrapper.acquireSingletonObject();
							tutk.reconnect(server.getVlinkId());
							TutkTunnelWrapper.releaseSingletonObject();
						}
						if (vlinkController != null && vlinkController.getVlinkId().length() > 0) {
							int tunnelInternalPort = Integer.parseInt(vlinkInternalPort);
							TutkTunnelWrapper tutk = TutkTunnelWrapper.acquireSingletonObject();
							// A positive result is the local loopback port forwarded to the device
							// port. It is saved on the server and used as the login port below.
							int mappedLocalPort = tutk.add(vlinkController.getVlinkId(), tunnelInternalPort);
							TutkTunnelWrapper.releaseSingletonObject();
							if (mappedLocalPort > 0) {
								bTunnelCreate = true;
								server.setVlinkId(vlinkController.getVlinkId());
								server.setMappedLocalPort(mappedLocalPort);
							}
						}

						//Create Tunnel Fail
						if (!bTunnelCreate) {
							// Without a tunnel the loop does not skip the entry. The request below
							// is still sent to whatever mapped port the server already holds.
							if ((ctx != null) && (!ctx.isCancelled() || ctx.getErrorCode() <= 0)) {
								ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
							}
						}
					} else {
						// Only a zero or negative code is replaced, so a more specific earlier
						// error is kept.
						if((ctx!=null && ctx.getErrorCode() <= 0)){
							ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
						}
					}
				}


				// Addresses carrying the cloud-name marker are forced to port type 2, which sends
				// them down the external-port branch below.
				if (addr.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
					ConnectItem.setPorttype(2);
				}

				// Cloud link connections go through the locally mapped tunnel port
				if (loginMethod == 5 || loginMethod == 6 ) {
			     	// The mapped port was set during tunnel creation on this attempt or an earlier
			     	// one.
			     	port = Integer.toString(server.getMappedLocalPort());
			     	DebugLog.log("use MappedLocalPort");
		     	}else if(ConnectItem.getPorttype() == 1) {

		     		DebugLog.log("use InternalPort");
						loginMethod = 1;


					if (server.getDetectPortAuto() == 1) {
						if(server.getSSL().equals("1"))
						{
							if(vlinkController!=null && vlinkController.getHttpsInternalServicePort()>0) {
								internalPort = Integer.toString(vlinkController.getHttpsInternalServicePort());
							}else if(server.getInternalHttpsPort()>0)
								internalPort = Integer.toString(server.getInternalHttpsPort());
							else{
								internalPort = server.getPortKeyInByUser();
							}
						}else {
							if(vlinkController!=null&&vlinkController.getHttpInternalServicePort()>0) {
								internalPort = Integer.toString(vlinkController.getHttpInternalServicePort());
							}else if(server.getInternalHttpPort()>0) {
								internalPort = Integer.toString(server.getInternalHttpPort());
							}else{
								internalPort = server.getPortKeyInByUser();
							}
						}

					}else {
						port = ConnectItem.getPort();
					}
					if (internalPort != null && internalPort.length()>0) {
						port = internalPort;
					}
					// Falls back to the item port when the chosen value is 0 or negative. A
					// non-numeric port throws, and the outer catch then ends all remaining
					// attempts.
					if (Integer.valueOf(port)<1) {
						port = ConnectItem.getPort();
					}
				}else {
					// Every other port type counts as external. loginMethod is 4, or 2 for a
					// cloud-name address, or 0 when the server host is also a cloud name; in
					// setRequest all three get the same 30 s timeouts.
					loginMethod = 4;
					DebugLog.log("use externalPort");
					if(addr.contains(MYQNAPCLOUD_LOWER_CASE)) {
						loginMethod = 2;

						if(server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE) == true
						){
							loginMethod = 0;
						}
					}

					// Same preference as the internal branch, but using external ports.
					if (server.getDetectPortAuto() == 1) {
						if(server.getSSL().equals("1"))
						{
							if(vlinkController!=null&&vlinkController.getHttpsExternalServicePort()>0) {
								externalPort = Integer.toString(vlinkController.getHttpsExternalServicePort());
							}else if(server.getExternalHttpsPort()>0) {
								externalPort = Integer.toString(server.getExternalHttpsPort());
							}else{
								externalPort = server.getPortKeyInByUser();
							}
						}else {
							if(vlinkController!=null&&vlinkController.getHttpExternalServicePort()>0) {
								externalPort = Integer.toString(vlinkController.getHttpExternalServicePort());
							}else if(server.getExternalHttpPort()>0) {
								externalPort = Integer.toString(server.getExternalHttpPort());
							}else{
								externalPort = server.getPortKeyInByUser();
							}
						}

					}else {
						externalPort = ConnectItem.getPort();
					}
					if (externalPort != null && externalPort.length()>0) {
						port = externalPort;
					}
					if (Integer.valueOf(port)<1) {
						port = ConnectItem.getPort();
					}
			     }



				if (ctx != null) {
					if (ctx.isCancelled()) {
						return session;
					}
					if (statusListener != null) {
						if (DebugLog.getEnable()) {
							// for example, 192.168.1.10:8088
							String strDebugMessage = addr + ":" + port;
							statusListener.notifyConnectionTypeChange(strDebugMessage);
						}
					}
				}



				if (ctx != null && ctx.isCancelled()) {
					return session;
				}

				DebugLog.log("==== setRequest start ==");
				String destUrl = "";
				// An empty address sends nothing; xmlstring stays empty and the attempt falls into
				// the empty-reply branch.
				if (addr.equals("") == false) {
					if(server.getSSL().equals("1")){
						destUrl = SSLON + addr + ":" + port + "/qnote/api/v1/user/login";
						DebugLog.log("destUrl: " + destUrl);

						// The password is encoded with PasswordEncode.ezEncode before the POST.
						// The HTTPS branch is used when server SSL is "1".
						xmlstring=setRequest(session,server,destUrl,server.getUsername(),PasswordEncode.ezEncode(server.getPassword()),false,loginMethod,ctx);
					}else{
						destUrl = SSLOFF + addr + ":" + port + "/qnote/api/v1/user/login";
						DebugLog.log("destUrl: " + destUrl);
						// encode login password
						xmlstring=setRequest(session,server,destUrl,server.getUsername(),PasswordEncode.ezEncode(server.getPassword()),true,loginMethod,ctx);
					}

					Log.v("TryList","TryList:"+destUrl);
					Log.v("TryList:","xmlstring length:"+xmlstring.length());
					// Recording the address makes later logins skip it through IsAlreadyTry,
					// unless the entry is the last connection info.
					if(!ConnectItem.getIsLastConnectInfo()) server.AddAlreadyTryAddress(ConnectItem.getAddress());
				}
				ReturnMessage<User> returnMessage;
				// This first parse only checks for status 504; the final reply is parsed again
				// before the outcome is decided.
				if (xmlstring.length() > 0){
					returnMessage = handleNotesResponse(xmlstring);
					Log.v("TryList","getStatus:"+returnMessage.getStatus());
					// init database
					if(returnMessage.getStatus() == 504) {
						String server_url;
						if(server.getSSL().equals("1")){
							server_url = SSLON + addr + ":" + port + "/qnote/";
						} else {
							server_url = SSLOFF + addr + ":" + port + "/qnote/";
						}
						SysApi sysApi = new SysApi(server_url);
						ReturnMessage sysMsg = sysApi.initdb();
						if (sysMsg.getStatus() == 0) {
							if (server.getSSL().equals("1")) {
								destUrl = SSLON + addr + ":" + port + "/qnote/api/v1/user/login";
								DebugLog.log("destUrl: " + destUrl);

								xmlstring = setRequest(session, server, destUrl, server.getUsername(), PasswordEncode.ezEncode(server.getPassword()), false, loginMethod, ctx);
							} else {
								destUrl = SSLOFF + addr + ":" + port + "/qnote/api/v1/user/login";
								DebugLog.log("destUrl: " + destUrl);
								// encode login password
								xmlstring = setRequest(session, server, destUrl, server.getUsername(), PasswordEncode.ezEncode(server.getPassword()), true, loginMethod, ctx);
							}

							Log.v("TryList", "TryList:" + destUrl);
							Log.v("TryList:", "xmlstring length:" + xmlstring.length());
						}
					}
				}

				// Controller addresses and ports are copied into Parameter on every attempt,
				// before it is known whether this attempt succeeds.
				if (vlinkController != null) {
					if (vlinkController.getWanIp()!= null && vlinkController.getWanIp().equals("")==false) {
						Parameter.externalIP = vlinkController.getWanIp();
					}
					if (vlinkController.getLanIPs()!= null && vlinkController.getLanIPs().size()>0) {
						Parameter.localIP = vlinkController.getLanIPs();
					}
					if (vlinkHostName.toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)) {
						Parameter.myQnapCloud = vlinkHostName;
					}
					// The default ports follow the candidate's port type: internal service ports
					// for type 1, external ones otherwise.
					if(ConnectItem.getPorttype() == 1) {
						if (vlinkController.getHttpInternalServicePort()>0) {
							Parameter.defaultPort = vlinkController.getHttpInternalServicePort();
						}
						if(vlinkController.getHttpsInternalServicePort()>0) {
							Parameter.defaultPortSSL = vlinkController.getHttpsInternalServicePort();
						}
					} else {
						if (vlinkController.getHttpExternalServicePort()>0) {
							Parameter.defaultPort = vlinkController.getHttpExternalServicePort();
						}
						if(vlinkController.getHttpsExternalServicePort()>0) {
							Parameter.defaultPortSSL = vlinkController.getHttpsExternalServicePort();
						}
					}
				}
				// Parsed from the port string chosen above; this is the last point where a
				// non-numeric port would abort the loop.
				Parameter.webServerPort = Integer.valueOf(port);
				DebugLog.log("==== setRequest end ==");
				DebugLog.log(": " + xmlstring);
				   //Do Login
				if (xmlstring.length() > 0){
					returnMessage = handleNotesResponse(xmlstring);
					int status = returnMessage.getStatus();
					DebugLog.log("====status==" + status);

					if (status == 0) {
						DebugLog.log("====Login success  Integer.parseInt(status)==");
						// The sid comes from the User object that handleNotesResponse built from
						// the JSON reply.
						String sid = returnMessage.getData().getSid();

						{
						  ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);

							// Tries getIPAddress(true) first and falls back to getIPAddress(false)
							// only when that returns an empty string.
							String strDeviceIP = SystemConfig.getIPAddress(true);
							if (strDeviceIP.equals("")) {
								strDeviceIP = SystemConfig.getIPAddress(false);
							}

						  //save login information in server instance
						  server.setLastConnectAddr(addr);
						  server.setLastConnectType(ConnectItem.getConnectIPType());
						  server.setLastConnectPort(port);
						  // Both tried lists are cleared on success, so the next login starts
						  // again from every candidate.
						  server.CleanAlreadyConnectList();
						  server.CleanConnectList();
						  //save internal port , external port
							if(server.getDetectPortAuto() == 1) {
								server.setInternalPort(internalPort);
								server.setExternalPort(externalPort);
							}
						  //save differet information in session
						  session = new Session(server.getName(),addr,server.getUsername(),server.getPassword(),true, sid, port, server.getSSL(),"", strDeviceIP);

						  // SystemClock.uptimeMillis counts from boot and is not affected by
						  // wall-clock changes, so later age checks compare against the same
						  // clock.
						  session.setVerifiedPeriod(SystemClock.uptimeMillis());
						  // The session stores the candidate's connection type, not the
						  // loginMethod value used for timeouts.
						  session.setLoginMethod(logintype);
						  session.setVlinkId(server.getVlinkId());
						  session.setWebDavPort(port);
						  session.setServer(server);

						  if (ctx!=null) {
							  ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
						  }

						  // Parameter.user keeps the logged-in User, including the cookie that
						  // handleNotesResponse copied from HttpUtil.
						  Parameter.user = returnMessage.getData();
						  DebugLog.log("====Login SUCCESS===");

						  return session;
						}
					} else {
						if (ctx!=null) {
							// First login: status 103 becomes wrong credentials, any other status
							// a connect failure. Cloud-name addresses move on. Others fall through
							// to the final check, which returns on wrong credentials or when the
							// break flag is set.
							if (bIsFirstLogin) {
								if(status == 103)
									ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD);
								else
									ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
								DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
								if(addr.contains(MYQNAPCLOUD_LOWER_CASE)) {
									continue;
								}
							}
							else {
								// Later logins: status 103 ends the login at once for connection
								// types 1 and 4. Other types move on unless the break flag is set.
								if(status == 103){
									ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD);
									DebugLog.log("====Login fail wrong password====2222222222");
									if((logintype == 1) || (logintype == 4))
										return session;
									else if (!ctx.getBreakFlag()) {
										continue;
									}
								}
								else {
									if(!bCheckMac0)
									{
										ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD);
										DebugLog.log("====Login fail wrong password====33333333");
									}
									else
									{
										// Non-103 statuses record a connect failure and move on to
										// the next candidate unless the break flag stops the loop.
										ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
										DebugLog.log("====Login fail connect to server fail====4444444");
										if (!ctx.getBreakFlag()) {
											continue;
										}
									}
								}

							}

						}
					}
				} else {
					// An empty reply after setRequest stored code 41 on an HTTPS server is kept as
					// 41, and the flag lets the catch block keep it too. Any other empty reply
					// becomes a connect failure.
					if(ctx.getErrorCode() == 41  && server.getSSL().equals("1")){
						// Detect SSL certification error, so we set boolean flag to true
						bHasCertificateException = true;
						ctx.setErrorCode(41);
					}else{
						ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
					}
					DebugLog.log("====Login fail connect to server fail,xml<0 ====55555");
					if (!ctx.getBreakFlag()) {
						continue;
					}
				}
				// A failed attempt that did not continue stops the loop here when the break flag
				// is set or the credentials were rejected.
				if (ctx.getBreakFlag() || ctx.getErrorCode() ==  ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD) {
					return session;
				}
			}

		} catch(Exception e) {
			// Any exception ends all remaining attempts. Code 41 survives only if an empty HTTPS
			// reply set the certificate flag earlier; otherwise a connect failure is recorded
			// unless the login was cancelled.
			DebugLog.log(e.toString());
			if (ctx != null) {
				if(bHasCertificateException && ctx.getErrorCode() == 41  && server.getSSL().equals("1")){
						ctx.setErrorCode(41);
				}else if(!ctx.isCancelled()) {
					ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
				}
			}
			e.printStackTrace();
		}

		return session;
	}

	/**
	 * Re-checks an existing sid against authLogin.cgi. The admin flag and Parameter.webServerPort
	 * are updated from the reply before authPassed is tested, so they change even when the check
	 * fails. Returns true only when authPassed parses to 1. Missing or non-numeric tags throw and
	 * end as a connect failure.
	 */
	public static boolean verify(Session user, ErrorHandlingContext ctx) {

		try {
			boolean result = true;

			String insertDomain = user.getServerHost();

			if (insertDomain != "") {
				String destUrl = new StringBuilder()
				.append(user.getSSL()).append(insertDomain).append(user.getPort())
				.append("/cgi-bin/authLogin.cgi?sid=").append(user.getSid())
				.toString();

				DebugLog.log("destUrl: " + destUrl);

				// call API
				String xmlstring = "";
				if (user.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(user, null, destUrl, true, ctx);
				} else {
					xmlstring = setRequest(user, null, destUrl, false, ctx);
				}

				DebugLog.log("response: " + xmlstring.toString());

				if (xmlstring != null && xmlstring.length() > 0) {
					CommonFunctions cf = new CommonFunctions(xmlstring.toString());
					String status = cf.getTagValue("authPassed");
					String isAdmin = cf.getTagValue("isAdmin");
					if (isAdmin.equals("1")) {
						user.setAdmin(true);
					} else {
						user.setAdmin(false);
					}
					// The web port tag is picked by the session scheme: QWebPort for plain HTTP,
					// QWebSSLPort otherwise.
					if (user.getSSL().equals(SSLOFF)) {
						Parameter.webServerPort = Integer.parseInt(cf.getTagValue("QWebPort"));
					} else {
						Parameter.webServerPort = Integer.parseInt(cf.getTagValue("QWebSSLPort"));
					}

					if (Integer.parseInt(status) == 1) {

						user.setVerifiedPeriod(SystemClock.uptimeMillis());
						if (ctx!=null) {
							ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
						}

						return result;
					}else{
						if (ctx!=null) {
							ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD);
						}
						return false;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
			if (ctx!=null) {
				ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
			}
		return false;
	}

	/**
	 * Sends authLogout.cgi with the session sid. Any non-empty reply counts as success and clears
	 * the sid; the reply content is not checked.
	 */
	public static boolean logout(Session user, ErrorHandlingContext ctx) {

		boolean result = false;

		if (user == null) {
			return result;
		}

		try {
			if (user.getServerHost() != "") {
				DebugLog.log("user.getServerHost(): " + user.getServerHost());
				DebugLog.log("user.getPort(): " + user.getPort());
				String destUrl = new StringBuilder()
						.append(user.getSSL()).append(user.getServerHost()).append(user.getPort())
				.append("/cgi-bin/authLogout.cgi?").append("sid=")
				.append(user.getSid()).append("&logout=1")
				.toString();

				DebugLog.log("destUrl: " + destUrl);

				// call API
				String xmlstring = "";
				if (user.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(user, null, destUrl, true, ctx);
				} else {
					xmlstring = setRequest(user, null, destUrl, false, ctx);
				}
					
				DebugLog.log("response: " + xmlstring.toString());
				if (xmlstring != null && xmlstring.length() > 0) {
					user.setSid("");

					if (ctx!=null) {
						ctx.setErrorCode(ErrorCode.LOGIN_SUCCESS);
					}

					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A cancelled context keeps its existing code instead of being marked as a connect
		// failure.
		if (ctx!=null && (!ctx.isCancelled()) ) {
			ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
		}

		return result;
	}

	public static String getNASMac0Info(Session session, ErrorHandlingContext ctx)
	{
		String Mac0 = "";
		// A null session returns the empty string and sends no request.
		if (session == null)
		{
			return Mac0;
		}
		try {
			String insertDomain = session.getServerHost();

			if (insertDomain != "")
			{
				String destUrl = new StringBuilder()
				.append(session.getSSL()).append(insertDomain).append(session.getPort())
				.append("/cgi-bin/sys/sysRequest.cgi?subfunc=net_setting&")
				.append("count=").append(((int) Math.random()) * 100000).append("&")
				.append("sid=").append(session.getSid())
				.toString();

				DebugLog.log("destUrl: " + destUrl);

				// call API
				String xmlstring = "";
				if (session.getSSL().equals(SSLOFF)) {
					xmlstring = setRequest(session, null, destUrl, true, ctx);
				} else {
					xmlstring = setRequest(session, null, destUrl, false, ctx);
				}

				DebugLog.log("response: " + xmlstring.toString());

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return Mac0;
	}

	/**
	 * Uses the server's last connected address and port instead of the session host. A loopback
	 * address, meaning a cloud-link tunnel, gets loginMethod 5 and 60 s timeouts; others get 30 s.
	 * Returns true when the authPassed tag parses to anything but 0. There is no catch here, so a
	 * non-numeric tag throws to the caller, and session.getServer() must be non-null.
	 */
	public static boolean enableFileStation(Session session, ErrorHandlingContext ctx) {

		boolean bRet = false;
		Server serverNew = session.getServer();
		String xmlstring;
		int loginMethod = 0;
		if (serverNew.getLastConnectAddr().equals("127.0.0.1")) {
			loginMethod = 5;
		}else {
			loginMethod = 0;
		}
		if (serverNew.getSSL().equals("1")) {
			String destUrl = SSLON + serverNew.getLastConnectAddr() + ":" + serverNew.getLastConnectPort() + "/cgi-bin/application/appRequest.cgi?&subfunc=web_file_mgmt&apply=1&chk_Webfs=1&chk_Port=0&chk_LogoWebfs=1&sid="+session.getSid();
			xmlstring=setRequest(session,serverNew,destUrl,false,loginMethod,ctx);
		}
		else {
			String destUrl = SSLOFF + serverNew.getLastConnectAddr() + ":" + serverNew.getLastConnectPort() + "/cgi-bin/application/appRequest.cgi?&subfunc=web_file_mgmt&apply=1&chk_Webfs=1&chk_Port=0&chk_LogoWebfs=1&sid="+session.getSid();
			DebugLog.log("destUrl: " + destUrl);
			xmlstring=setRequest(session,serverNew,destUrl,true,loginMethod,ctx);
		}
		if (xmlstring.length() > 0) {
			String status = new CommonFunctions(xmlstring.toString()).getTagValue("authPassed");
			if(Integer.parseInt(status)!=0) {
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Asks qsyncPrepare.cgi, before any login, for the MAC0 value of the given address. Here only
	 * SSL "0" means plain HTTP; any other value uses HTTPS. The user name is URL-encoded and its
	 * spaces are turned into %20 by replaceBlank.
	 */
	public static String getMAC0BeforeLogin(Server server, String addr, int method, String port, ErrorHandlingContext ctx) {
		String mac0 = "";
		try {
			String sslinfo = "";
			boolean flag = true;

			if (server.getSSL().equals("0")) {
				sslinfo = SSLOFF;
				flag = true;
			} else {
				sslinfo = SSLON;
				flag = false;
			}

			String destUrl = new StringBuilder()
					.append(sslinfo).append(addr).append(":").append(port)
					.append("/cgi-bin/filemanager/qsyncPrepare.cgi?user=").append(replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8")))
					.toString();

			DebugLog.log("destUrl: " + destUrl);

			// No session is passed, so certificate settings come from server alone; the method
			// value controls the timeouts.
			String xmlString = setRequest(null, server, destUrl, flag, method, ctx);

			DebugLog.log("xmlString: " + xmlString);

			if (xmlString.equals("") == false)
			{
				JSONObject root = new JSONObject(xmlString);
				if (xmlString.contains("MAC0")) {
					mac0 = root.getString("MAC0");
					// Inserts colons every two characters and upper-cases the result, e.g.
					// "001122aabbcc" becomes "00:11:22:AA:BB:CC". A value shorter than 10
					// characters makes substring throw after the raw value was assigned, so the
					// raw, unformatted string is returned.
					mac0 = mac0.substring(0, 2)+":"+mac0.substring(2, 4)+":"+mac0.substring(4, 6)+":"+mac0.substring(6, 8)+":"+mac0.substring(8, 10)+":"+mac0.substring(10);
					mac0=mac0.toUpperCase();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return mac0;
	}

	/**
	 * Uses the qsync sid when one is set, else the login sid. The call goes through
	 * HttpRequestHelper, so no ErrorHandlingContext code is written. Returns "" on an empty reply
	 * or any parse failure.
	 */
	public static String getNASUidAfterLogin(Session session) {
		String NASUid = "";
		try {
			String destUrl = new StringBuilder()
					.append(session.getSSL()).append(session.getServerHost()).append(session.getPort())
					.append("/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_nas_uid&sid=")
					.append((session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()))
					.toString();

			DebugLog.log("destUrl: " + destUrl);

			String xmlString = HttpRequestHelper.get(destUrl, session);

			DebugLog.log("xmlString: " + xmlString);

			if (xmlString.equals("") == false) {
				JSONObject root = new JSONObject(xmlString);
				NASUid = root.getString("UID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NASUid;
	}

	/**
	 * Works without a session: the host and port come straight from the Server, and the same
	 * qsyncPrepare.cgi call as getMAC0BeforeLogin is read for UID instead of MAC0.
	 */
	public static String getNASUidBeforeLogin(Server server) {
		String NASUid = "";
		try {
			String sslinfo = "";

			if (server.getSSL().equals("0")) {
				sslinfo = SSLOFF;
			} else {
				sslinfo = "https://";
			}

			String destUrl = new StringBuilder()
					.append(sslinfo).append(server.getHost()).append(":").append(server.getPort())
					.append("/cgi-bin/filemanager/qsyncPrepare.cgi?user=").append(replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8")))
					.toString();

			DebugLog.log("destUrl: " + destUrl);

			String xmlString = HttpRequestHelper.get(destUrl, server);

			DebugLog.log("xmlString: " + xmlString);

			if (xmlString.equals("") == false)
			{
				JSONObject root = new JSONObject(xmlString);
				NASUid = root.getString("UID");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return NASUid;
	}

	/**
	 * Follows the first firmware element, then its first version descendant, then that element's
	 * first child node, and returns the trimmed text. Any missing step gives "". normalize()
	 * merges adjacent text nodes first, so item(0) holds the whole version string.
	 */
	public static String parseFirmwareVersion(Document doc)
	{
		String firmwareVersion = "";

		if (doc != null)
		{
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());

			NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
			if (firmwareNodeList != null)
			{
				Element firmwareElement = (Element)firmwareNodeList.item(0);
				if (firmwareElement != null && firmwareElement.hasChildNodes())
				{
					NodeList firmwareVersionNodeList = firmwareElement.getElementsByTagName("version");
					if (firmwareVersionNodeList != null)
					{
						Element versionElement = (Element)firmwareVersionNodeList.item(0);
						if (versionElement != null)
						{
							NodeList versionNodeList = versionElement.getChildNodes();
							if (versionNodeList != null && versionNodeList.item(0) != null)
							{
								firmwareVersion = (versionNodeList.item(0)).getNodeValue();
								DebugLog.log("Firmware Version: " + firmwareVersion);

                                firmwareVersion = (firmwareVersion != null) ? firmwareVersion.trim() : "";
							}
							else
							{
								DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
							}
						}
						else
						{
							DebugLog.log("versionNode is null! wth!?");
						}
					}
					else
					{
						DebugLog.log("versionNodeList is null! wth!?");
					}
				}
			}
		}
		else
		{
			DebugLog.log("doc is null! wth!?");
		}

		return firmwareVersion;
	}

	/**
	 * Same walk as parseFirmwareVersion, over the first model element and its modelName
	 * descendant; returns the trimmed name or "".
	 */
	public static String parseModelName(Document doc)
	{
		String modelName = "";

		if (doc != null) {
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());

			NodeList modelNodeList = doc.getElementsByTagName("model");
			if (modelNodeList != null) {
				Element modelElement = (Element)modelNodeList.item(0);
				if (modelElement != null && modelElement.hasChildNodes())
				{
					NodeList modelNameNodeList = modelElement.getElementsByTagName("modelName");
					if (modelNameNodeList != null) {
						Element modelNameElement = (Element)modelNameNodeList.item(0);
						if (modelNameElement != null) {
							NodeList nameNodeList = modelNameElement.getChildNodes();
							if (nameNodeList != null && nameNodeList.item(0) != null) {
								modelName = (nameNodeList.item(0)).getNodeValue();
								DebugLog.log("modelName: " + modelName);

                                modelName = (modelName != null) ? modelName.trim() : "";
							} else {
								DebugLog.log("nameNodeList or versionNodeList.item(0) is null! wth!?");
							}
						} else {
							DebugLog.log("modelNameElement is null! wth!?");
						}
					} else {
						DebugLog.log("modelNameNodeList is null! wth!?");
					}
				} else {
					DebugLog.log("modelElement is null or has no child nodes! wth!?");
				}
			} else {
				DebugLog.log("modelNodeList is null! wth!?");
			}
		} else
		{
			DebugLog.log("doc is null! wth!?");
		}
		return modelName;
	}

	/**
	 * Plain GET with a 10 s connect and 15 s read timeout. It returns the body with "\n" after
	 * each line, or "" after a cancel or a caught I/O error. domainFlag must match the URL scheme,
	 * because the HTTPS branch casts the connection to HttpsURLConnection. Codes written to ctx:
	 * 41 for an SSL handshake failure, LOGIN_CONNECT_TO_SERVER_FAILED for timeouts and other I/O
	 * errors; neither is written once ctx is cancelled.
	 */
	private static String setRequest(Session user, Server server,String url, boolean domainFlag, ErrorHandlingContext ctx) {
		StringBuilder sb = null;
		HttpURLConnection connection = null;
		HttpsURLConnection sslconnection = null;
		try{
			if(domainFlag)
			{
				URL httpUrl = new URL(url);
				connection = (HttpURLConnection)httpUrl.openConnection();
				connection.setUseCaches(false);
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(15000);

				// The open connection is published on ctx for the length of the request; the
				// finally block clears it again.
				if(ctx!=null) {ctx.setHttpUrlConnection(connection);}

				InputStream normalIn = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(normalIn));

				sb = new StringBuilder();

				String xml = null;
				while( (xml = reader.readLine()) != null) {
					sb.append(xml+"\n");
					// Cancellation is checked after each line. Nulling sb makes the method return
					// "" even if part of the body was read.
					if (ctx!=null && ctx.isCancelled()) {
						connection.disconnect();
						sb = null;
						break;
					}
				}
				reader.close();
			}
			else
			{
				URL httpsUrl = new URL(url);
				sslconnection = (HttpsURLConnection)httpsUrl.openConnection();

				// check certification is pass or not
				boolean bCertPass = false;
				String ID = "";
				// Certificate settings come from the given Server, else from the session's Server;
				// with both null the ID is "" and the pass flag false.
				// CommonResource.setConnectionInfo applies them before the connection is opened by
				// getInputStream.
				if(server!=null){
					ID = server.getID();
				}else if (user!=null){
					ID = user.getServer().getID();
				}
				if(server!=null){
					bCertPass = server.isSslCertificatePass();
				}else if( user != null) {
					bCertPass = user.getServer().isSslCertificatePass();
				}
				CommonResource.setConnectionInfo(sslconnection, ID, bCertPass, null);

				sslconnection.setUseCaches(false);
				sslconnection.setDoOutput(false);
				sslconnection.setDoInput(true);
				sslconnection.setRequestMethod("GET");
				sslconnection.setConnectTimeout(10000);
				sslconnection.setReadTimeout(15000);

				if(ctx!=null) {ctx.setHttpUrlConnection(sslconnection);}

				InputStream sslIn = sslconnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(sslIn));

				sb = new StringBuilder();

				String xml = null;

				while( (xml = reader.readLine()) != null) {
					sb.append(xml+"\n");

					if (ctx!=null && ctx.isCancelled()) {
						sslconnection.disconnect();
						sb = null;
						break;
					}
				}
				reader.close();
			}

		}catch(SSLHandshakeException e){
			if (ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(41);
			e.printStackTrace();
		}catch(SocketTimeoutException e){
			if(ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
			e.printStackTrace();
			sb = null;
		} catch (IOException e){
			if (ctx!=null && !ctx.isCancelled()) {
				ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
			}
			e.printStackTrace();
		}finally{
			// Both connections are disconnected on every path, including after a cancel.
			if(ctx!=null) {ctx.setHttpUrlConnection(null);}
			if(connection!=null) connection.disconnect();
			if(sslconnection!=null) sslconnection.disconnect();
		}

		return (sb!=null)?sb.toString():"";

	}



	/**
	 * Same GET as the five-argument overload, but the timeouts depend on loginMethod: 6 gives 120
	 * s, 5 gives 60 s, anything else 30 s, for both connect and read. It also maps EOFException to
	 * LOGIN_SETREQUEST_EOFEXCEPTION and an IOException whose message contains "not verified" to
	 * 41. Any other exception is only logged, and "" is returned.
	 */
	private static String setRequest(Session user, Server server,String url, boolean domainFlag, int loginMethod, ErrorHandlingContext ctx) {
		StringBuilder sb = null;
		HttpURLConnection connection = null;
		HttpsURLConnection sslconnection = null;

		try{
			if(domainFlag)
			{
				URL httpUrl = new URL(url);
				connection = (HttpURLConnection)httpUrl.openConnection();
				connection.setUseCaches(false);
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				//Cloud link connections get longer timeouts
				//Normal login 30sec
				if (loginMethod == 6) {
					DebugLog.log("loginMethod: " + loginMethod);
					connection.setConnectTimeout(120*1000);
					connection.setReadTimeout(120*1000);
				}else if (loginMethod == 5) {
					DebugLog.log("loginMethod: " + loginMethod);
					connection.setConnectTimeout(60*1000);
					connection.setReadTimeout(60*1000);
				}else {
					DebugLog.log("loginMethod: " + loginMethod);
					connection.setConnectTimeout(30*1000);
					connection.setReadTimeout(30*1000);
				}

				if(ctx!=null) {ctx.setHttpUrlConnection(connection);}

				InputStream normalIn = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(normalIn));

				sb = new StringBuilder();

				String xml = null;
				while( (xml = reader.readLine()) != null) {
					// Each reply line is written to the debug log as it is read.
					DebugLog.log("loginMethod: " + xml);
					sb.append(xml+"\n");
					if (ctx!=null && ctx.isCancelled()) {
						connection.disconnect();
						sb = null;
						break;
					}
				}
				reader.close();
			}
			else
			{
				URL httpsUrl = new URL(url);
				sslconnection = (HttpsURLConnection)httpsUrl.openConnection();

				// check certification is pass or not
				boolean bCertPass = false;
				String ID = "";
				if(server!=null){
					ID = server.getID();
				}else if (user!=null){
					ID = user.getServer().getID();
				}
				if(server!=null){
					bCertPass = server.isSslCertificatePass();
				}else if( user != null) {
					bCertPass = user.getServer().isSslCertificatePass();
				}
				CommonResource.setConnectionInfo(sslconnection, ID, bCertPass, null);

				sslconnection.setUseCaches(false);
				sslconnection.setDoOutput(false);
				sslconnection.setDoInput(true);
				sslconnection.setRequestMethod("GET");
				if (loginMethod == 6) {
					DebugLog.log("loginMethod: " + loginMethod);
					sslconnection.setConnectTimeout(120*1000);
					sslconnection.setReadTimeout(120*1000);
				}else if (loginMethod == 5) {
					DebugLog.log("loginMethod: " + loginMethod);
					sslconnection.setConnectTimeout(60*1000);
					sslconnection.setReadTimeout(60*1000);
				}else {
					DebugLog.log("loginMethod: " + loginMethod);
					sslconnection.setConnectTimeout(30*1000);
					sslconnection.setReadTimeout(30*1000);
				}

				if(ctx!=null) {ctx.setHttpUrlConnection(sslconnection);}

				InputStream sslIn = sslconnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(sslIn));

				sb = new StringBuilder();

				String xml = null;

				while( (xml = reader.readLine()) != null) {
					DebugLog.log("loginMethod: " + xml);
					sb.append(xml+"\n");

					if (ctx!=null && ctx.isCancelled()) {
						sslconnection.disconnect();
						sb = null;
						break;
					}
				}
				reader.close();
			}

		}catch(SocketTimeoutException e){
			DebugLog.log("loginMethod: " + e.toString());
			if(ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
			e.printStackTrace();
		}catch(EOFException e){
			DebugLog.log("loginMethod: " + e.toString());
			if(ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(ErrorCode.LOGIN_SETREQUEST_EOFEXCEPTION);
			e.printStackTrace();
		} catch (SSLHandshakeException e) {
			if (ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(41);
			e.printStackTrace();
		} catch (IOException e){
			DebugLog.log("loginMethod: " + e.toString());
			if (ctx!=null)
			{
				if(e.getMessage().contains("not verified"))
				{
					if (!ctx.isCancelled()) ctx.setErrorCode(41);
				}
				else
				{
					if (!ctx.isCancelled()) ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
				}
			}
			e.printStackTrace();
		}catch (Exception e){
			DebugLog.log("loginMethod: " + e.toString());
			e.printStackTrace();
		}finally{
			if(ctx!=null) {ctx.setHttpUrlConnection(null);}
			if(connection!=null) connection.disconnect();
			if(sslconnection!=null) sslconnection.disconnect();
		}

		return (sb!=null)?sb.toString():"";

	}


	/**
	 * Login POST: user_name, the already encoded password and device_id are form-encoded with
	 * Uri.Builder.getEncodedQuery and written as UTF-8. Timeouts and error mapping match the
	 * six-argument overload. It is used by login, which sends HTTPS when server SSL is "1".
	 */
	private static String setRequest(Session user, Server server,String url, String username, String password, boolean domainFlag, int loginMethod, ErrorHandlingContext ctx) {
		StringBuilder sb = null;
		HttpURLConnection connection = null;
		HttpsURLConnection sslconnection = null;

		try{
			if(domainFlag)
			{
				URL httpUrl = new URL(url);
				connection = (HttpURLConnection)httpUrl.openConnection();
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_name", username)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("device_id", "unitest");
				String query = builder.build().getEncodedQuery();

				//Cloud link connections get longer timeouts
				//Normal login 30sec
				if (loginMethod == 6) {
					DebugLog.log("loginMethod: " + loginMethod);
					connection.setConnectTimeout(120*1000);
					connection.setReadTimeout(120*1000);
				}else if (loginMethod == 5) {
					DebugLog.log("loginMethod: " + loginMethod);
					connection.setConnectTimeout(60*1000);
					connection.setReadTimeout(60*1000);
				}else {
					DebugLog.log("loginMethod: " + loginMethod);
					connection.setConnectTimeout(30*1000);
					connection.setReadTimeout(30*1000);
				}

				if(ctx!=null) {ctx.setHttpUrlConnection(connection);}

                // The body must be written and closed before getInputStream, which sends the
                // request and reads the reply; after that the request can no longer be changed.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

				InputStream normalIn = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(normalIn));

				sb = new StringBuilder();

				String xml = null;
				while( (xml = reader.readLine()) != null) {
					DebugLog.log("loginMethod: " + xml);
					sb.append(xml+"\n");
					if (ctx!=null && ctx.isCancelled()) {
						connection.disconnect();
						sb = null;
						break;
					}
				}
				reader.close();

			}
			else
			{
				URL httpsUrl = new URL(url);
				sslconnection = (HttpsURLConnection)httpsUrl.openConnection();

				// check certification is pass or not
				boolean bCertPass = false;
				String ID = "";
				if(server!=null){
					ID = server.getID();
				}else if (user!=null){
					ID = user.getServer().getID();
				}
				if(server!=null){
					bCertPass = server.isSslCertificatePass();
				}else if( user != null) {
					bCertPass = user.getServer().isSslCertificatePass();
				}
				CommonResource.setConnectionInfo(sslconnection, ID, bCertPass, null);

				sslconnection.setUseCaches(false);
				sslconnection.setDoOutput(true);
				sslconnection.setDoInput(true);
				sslconnection.setRequestMethod("POST");
				Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_name", username)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("device_id", "unitest");
				String query = builder.build().getEncodedQuery();

				if (loginMethod == 6) {
					DebugLog.log("loginMethod: " + loginMethod);
					sslconnection.setConnectTimeout(120*1000);
					sslconnection.setReadTimeout(120*1000);
				}else if (loginMethod == 5) {
					DebugLog.log("loginMethod: " + loginMethod);
					sslconnection.setConnectTimeout(60*1000);
					sslconnection.setReadTimeout(60*1000);
				}else {
					DebugLog.log("loginMethod: " + loginMethod);
					sslconnection.setConnectTimeout(30*1000);
					sslconnection.setReadTimeout(30*1000);
				}

				if(ctx!=null) {ctx.setHttpUrlConnection(sslconnection);}

                OutputStream os = sslconnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

				InputStream sslIn = sslconnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(sslIn));

				sb = new StringBuilder();

				String xml = null;

				while( (xml = reader.readLine()) != null) {
					DebugLog.log("loginMethod: " + xml);
					sb.append(xml+"\n");

					if (ctx!=null && ctx.isCancelled()) {
						sslconnection.disconnect();
						sb = null;
						break;
					}
				}
				reader.close();
			}

		}catch(SocketTimeoutException e){
			DebugLog.log("loginMethod: " + e.toString());
			if(ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
			e.printStackTrace();
		}catch(EOFException e){
			DebugLog.log("loginMethod: " + e.toString());
			if(ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(ErrorCode.LOGIN_SETREQUEST_EOFEXCEPTION);
			e.printStackTrace();
		} catch (SSLHandshakeException e) {
			if (ctx!=null && !ctx.isCancelled()) ctx.setErrorCode(41);
			e.printStackTrace();
		} catch (IOException e){
			DebugLog.log("loginMethod: " + e.toString());
			if (ctx!=null)
			{
				if(e.getMessage().contains("not verified"))
				{
					if (!ctx.isCancelled()) ctx.setErrorCode(41);
				}
				else
				{
					if (!ctx.isCancelled()) ctx.setErrorCode(ErrorCode.LOGIN_CONNECT_TO_SERVER_FAILED);
				}
			}
			e.printStackTrace();
		}catch (Exception e){
			DebugLog.log("loginMethod: " + e.toString());
			e.printStackTrace();
		}finally{
			if(ctx!=null) {ctx.setHttpUrlConnection(null);}
			if(connection!=null) connection.disconnect();
			if(sslconnection!=null) sslconnection.disconnect();
		}

		return (sb!=null)?sb.toString():"";

	}

	/**
	 * First attempt to get the second session id. It clears any old one, then sends qbox_get_sid
	 * with the device name and login sid. Status 0 with a non-empty sid stores it and returns
	 * WMF2_SUCCESS. Status -1 or -2 is returned as is. Anything else, including a thrown
	 * exception, hands over to the retry overload starting at count 0.
	 */
	public static int getQsyncSid(Session session, ErrorHandlingContext ctx)
	{
		int ret;

		try
		{
			session.setQsyncSid("");

			// Example: manufacturer "Maker" and model "Tab 1" give "Maker_Tab 1". URLEncoder turns
			// it into "Maker_Tab+1", and replaceBlank into "Maker_Tab%201".
			String deviceName =  Build.MANUFACTURER + "_" + Build.MODEL;
			String device = replaceBlank(URLEncoder.encode(deviceName, "UTF-8"));
			String destUrl = new StringBuilder()
					.append(session.getSSL()).append(session.getServerHost()).append(session.getPort())
					.append("/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_sid")
					.append("&qbox_device_type=2").append("&qbox_computer=").append(device)
					.append("&sid=").append(session.getSid())
					.append("&uid=").append("android_id")
					.toString();

			int status;

			DebugLog.log("destUrl: " + destUrl);
			String response;
			if (session.getSSL().equals(SSLOFF)) {
				response = setRequest(session, null, destUrl, true, ctx);
			} else {
				response = setRequest(session, null, destUrl, false, ctx);
			}

			DebugLog.log("response: " + response);

			// An empty reply makes the JSONObject constructor throw, which reaches the catch below
			// and starts the retry overload.
			JSONObject root =  new JSONObject(response);
			status = root.getInt("status");


			if (status == 0)
			{
				String tempQsyncSid = root.getString("sid");

				if (tempQsyncSid != null && tempQsyncSid.length() > 0)
				{
					session.setQsyncSid(tempQsyncSid);
					ret = WMF2_SUCCESS;
				}
				else
				{
					ret = getQsyncSid(session, 0, ctx);
				}
			}
			else if (status == WMF2_QSYNC_NOT_ENABLE || status == WMF2_NOT_QSYNC_USER)
			{
				ret = status;
			}
			else
			{
				ret = getQsyncSid(session, 0, ctx);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret = getQsyncSid(session, 0, ctx);
		}

		return ret;
	}

	/**
	 * Each call sleeps 1 s, then stops with WMF2_FAILED once retryCount is above
	 * MAX_LOGIN_RETRY_COUNT; every failed attempt recurses with the count plus one. Starting from
	 * 0 that is six requests and seven sleeps. An empty reply returns WMF2_FAILED at once without
	 * retrying. After an exception, a retry happens only with a live, non-cancelled ctx.
	 */
	public static int getQsyncSid(Session session, int retryCount, ErrorHandlingContext ctx)
	{
		int ret = WMF2_FAILED;

		try
		{
			session.setQsyncSid("");

			Thread.sleep(1000);

			if (retryCount > MAX_LOGIN_RETRY_COUNT)
			{
				return ret;
			}

			String deviceName =  Build.MANUFACTURER + "_" + Build.MODEL;
			String device = replaceBlank(URLEncoder.encode(deviceName, "UTF-8"));
			String destUrl = new StringBuilder()
					.append(session.getSSL()).append(session.getServerHost()).append(session.getPort())
					.append("/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_sid")
					.append("&qbox_device_type=2").append("&qbox_computer=").append(device)
					.append("&sid=").append(session.getSid())
					.append("&uid=").append("android_id")
					.toString();

			int status;

			DebugLog.log("destUrl: " + destUrl);
			String response;
			if (session.getSSL().equals(SSLOFF)) {
				response = setRequest(session, null, destUrl, true, ctx);
			} else {
				response = setRequest(session, null, destUrl, false, ctx);
			}


            if (response == null || response.isEmpty())
			{
				return WMF2_FAILED;
			}

			DebugLog.log("response: " + response);

			JSONObject root =  new JSONObject(response);
			status = root.getInt("status");

			if (status == 0)
			{
				String tempQsyncSid = root.getString("sid");

				if (tempQsyncSid != null && tempQsyncSid.length() > 0)
				{
					session.setQsyncSid(tempQsyncSid);
					ret = WMF2_SUCCESS;
				}
				else
				{
					ret = getQsyncSid(session, ++retryCount, ctx);
				}
			}
			else if (status == WMF2_QSYNC_NOT_ENABLE || status == WMF2_NOT_QSYNC_USER)
			{
				ret = status;
			}
			else
			{
				ret = getQsyncSid(session, ++retryCount, ctx);
			}
		}
		catch(InterruptedException ie)
		{
			ie.printStackTrace();
			// Restores the interrupt flag so callers can still see it; ret stays WMF2_FAILED.
			Thread.currentThread().interrupt();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(ctx!=null && !ctx.isCancelled()) {
				ret = getQsyncSid(session, ++retryCount, ctx);
			}
		}

		return ret;
	}


	/**
	 * Checks the stored second sid through qbox_get_qbox_info. Both flags at 1 return
	 * WMF2_SUCCESS. Otherwise the sid is cleared, and a 0 function flag gives
	 * WMF2_QSYNC_NOT_ENABLE, else a 0 user flag gives WMF2_NOT_QSYNC_USER. Other values, e.g.
	 * function 2 and user 1, or any exception, return WMF2_FAILED.
	 */
	public static int verifyQsyncSid(Session session, ErrorHandlingContext ctx)
	{
		int ret = WMF2_FAILED;

		try
		{
			String destUrl = new StringBuilder()
					.append(session.getSSL()).append(session.getServerHost()).append(session.getPort())
					.append("/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_qbox_info")
					.append("&sid=").append(session.getQsyncSid()).toString();

			int functionEnable = 0;
			int userEnable = 0;

			DebugLog.log("destUrl: " + destUrl);

			String response;
			if (session.getSSL().equals(SSLOFF)) {
				response = setRequest(session, null,destUrl, true, ctx);
			}else {
				response = setRequest(session, null,destUrl, false, ctx);
			}

			DebugLog.log("response: " + response);

			JSONObject root =  new JSONObject(response);
			functionEnable = root.getInt("qbox_function_enable");
			userEnable = root.getInt("qbox_user_enable");

            if (functionEnable == 1 && userEnable == 1)
			{
				ret = WMF2_SUCCESS;
			}
			else
			{
				session.setQsyncSid("");

				if (functionEnable == 0)
				{
					ret = WMF2_QSYNC_NOT_ENABLE;
				}
				else if (userEnable == 0)
				{
					ret = WMF2_NOT_QSYNC_USER;
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			session.setQsyncSid("");
		}

		return ret;
	}

	/**
	 * Logs out the second sid through wfm2Logout.cgi and clears it only when the JSON status is 0.
	 * An empty or non-JSON reply throws inside the try and returns false.
	 */
	public static boolean qsyncLogout(Session user, ErrorHandlingContext ctx) {

		boolean result = false;

		if (user == null) {
			return result;
		}

		try {
			if (user.getServerHost() != "") {

				String destUrl = new StringBuilder()

				.append(user.getSSL()).append(user.getServerHost()).append(user.getPort())
				.append("/cgi-bin/filemanager/wfm2Logout.cgi?").append("sid=")
				.append(user.getQsyncSid()).append("&logout=1")
				.toString();

				DebugLog.log("destUrl: " + destUrl);

				// call API
				String response;
				if (user.getSSL().equals(SSLOFF)) {
					response = setRequest(user, null, destUrl, true, ctx);
				}else {
					response = setRequest(user, null, destUrl, false, ctx);
				}

				JSONObject root =  new JSONObject(response);
				int status = root.getInt("status");

				if (status == 0) {

					user.setQsyncSid("");

					result = true;
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Used after URLEncoder.encode, which writes spaces as "+" and a literal plus as "%2B", so
	 * only former spaces change: "a b" becomes "a+b" and then "a%20b". A null argument throws.
	 */
	public static String replaceBlank(String str) { 
        String dest = ""; 
        if (str.contains("+")) {
        	dest = str.replace("+", "%20");
        } else {
        	dest = str;
        }
        return dest;
    } 
	
	/**
	 * Parses a login reply into ReturnMessage<User>. optInt returns 0 when status is missing or
	 * not a number, so such a body is treated as status 0 and gets a User. Invalid JSON gives
	 * status -1 with the exception text. The cookie comes from the static HttpUtil.getCookie()
	 * rather than from the reply.
	 */
	public static ReturnMessage<User> handleNotesResponse(String xmlstring) {
		ReturnMessage<User> returnMessage;
		try {
			JSONObject obj = new JSONObject(xmlstring);
			returnMessage = new ReturnMessage<User>();
			returnMessage.setStatus(obj.optInt("status"));
			returnMessage.setMessage(obj.optString("message"));
			if (returnMessage.getStatus() == 0) {
				User u = new User();
				u.setUid(obj.optInt("uid"));
				u.setUser_name(obj.optString("user_name"));
				u.setPhoto(obj.optString("photo"));
				u.setSid(obj.optString("sid"));
				u.setCookie(HttpUtil.getCookie());
				returnMessage.setData(u);
			}
		} catch (JSONException e) {
			returnMessage = new ReturnMessage<User>(-1,e.toString());
		}
		return returnMessage;
	}

	/**
	 * Rewrites the candidate ports from the ports saved at the last successful login and skips the
	 * last connected address. Type 1 gets the internal port; types 2, 3 and 7 get the external
	 * port. Types 4 to 6 get port type 3, which login treats like any port type other than 1: the
	 * external branch. Other types are left unchanged.
	 */
	public static void handleDetectPortManual(Server server, ArrayList<IPInfoItem> mAddressList) {
		for(IPInfoItem ConnectItem : mAddressList ) {
			if(!server.getLastConnectAddr().equals(ConnectItem.getAddress())) {
				switch (ConnectItem.getConnectIPType()) {
					case 1: {
						ConnectItem.setPort(1, server.getInternalPort());
						break;
					}
					case 2: {
						ConnectItem.setPort(2, server.getExternalPort());
						break;
					}
					case 3: {
						ConnectItem.setPort(2, server.getExternalPort());
						break;
					}
					case 4:
					case 5:
					case 6: {
						ConnectItem.setPorttype(3);
						break;
					}
					case 7: {
						ConnectItem.setPort(2, server.getExternalPort());
						break;
					}
					default:
						break;
				}
			}
		}
	}

	
}
