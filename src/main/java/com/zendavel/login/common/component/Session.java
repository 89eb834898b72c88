package com.zendavel.login.common.component;

import com.zendavel.login.vo.Server;

/**
 * One authenticated NAS session: the sid and the address it was obtained on. The scheme is kept
 * as "http://" or "https://" and the port as ":port", so that a URL is built as
 * getSSL() + getServerHost() + getPort() + "/path".
 */
public class Session {
	private static final String SSL_ON = "1";
	private static final String SCHEME_HTTP = "http://";
	private static final String SCHEME_HTTPS = "https://";

	private String mName = "";
	private String mServerHost = "";
	private String mUsername = "";
	private String mPassword = "";
	private boolean mAdmin = false;
	private String mSid = "";
	private String mPort = "";
	private String mSSL = SCHEME_HTTP;
	private String mQsyncSid = "";
	private String mDeviceIP = "";
	private String mFirmwareVersion = "";
	private String mVlinkId = "";
	private String mWebDavPort = "";
	private long mVerifiedPeriod = 0;
	private int mLoginMethod = -1;
	private Server mServer = null;

	public Session() {
	}

	/**
	 * Copies every field; the Server object is shared, not copied.
	 */
	public Session(Session session) {
		if (session != null) {
			mName = session.mName;
			mServerHost = session.mServerHost;
			mUsername = session.mUsername;
			mPassword = session.mPassword;
			mAdmin = session.mAdmin;
			mSid = session.mSid;
			mPort = session.mPort;
			mSSL = session.mSSL;
			mQsyncSid = session.mQsyncSid;
			mDeviceIP = session.mDeviceIP;
			mFirmwareVersion = session.mFirmwareVersion;
			mVlinkId = session.mVlinkId;
			mWebDavPort = session.mWebDavPort;
			mVerifiedPeriod = session.mVerifiedPeriod;
			mLoginMethod = session.mLoginMethod;
			mServer = session.mServer;
		}
	}

	/**
	 * port is the bare number ("8080"), ssl the server flag "1" (https) or anything else (http);
	 * deviceIP is this device's address at login time.
	 */
	public Session(String name, String host, String username, String password, boolean admin, String sid, String port, String ssl, String qsyncSid, String deviceIP) {
		mName = nonNull(name);
		mServerHost = nonNull(host);
		mUsername = nonNull(username);
		mPassword = nonNull(password);
		mAdmin = admin;
		mSid = nonNull(sid);
		mPort = nonNull(port);
		if (SSL_ON.equals(ssl) || SCHEME_HTTPS.equals(ssl)) {
			mSSL = SCHEME_HTTPS;
		} else {
			mSSL = SCHEME_HTTP;
		}
		mQsyncSid = nonNull(qsyncSid);
		mDeviceIP = nonNull(deviceIP);
	}

	private static String nonNull(String value) {
		return (value == null) ? "" : value;
	}

	public String getSid() {
		return mSid;
	}

	public void setSid(String sid) {
		mSid = nonNull(sid);
	}

	public String getServerHost() {
		return mServerHost;
	}

	/**
	 * ":8080" form, or "" when no port is known.
	 */
	public String getPort() {
		if (mPort.length() == 0) {
			return "";
		}
		return ":" + mPort;
	}

	/**
	 * The port as a number, 0 when it is not set or not numeric.
	 */
	public int getPortInt() {
		try {
			return Integer.parseInt(mPort.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * "http://" or "https://".
	 */
	public String getSSL() {
		return mSSL;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public Server getServer() {
		return mServer;
	}

	public void setServer(Server server) {
		mServer = server;
	}

	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public String getQsyncSid() {
		return mQsyncSid;
	}

	public void setQsyncSid(String qsyncSid) {
		mQsyncSid = nonNull(qsyncSid);
	}

	public long getVerifiedPeriod() {
		return mVerifiedPeriod;
	}

	public void setVerifiedPeriod(long period) {
		mVerifiedPeriod = period;
	}

	public int getLoginMethod() {
		return mLoginMethod;
	}

	public void setLoginMethod(int method) {
		mLoginMethod = method;
	}

	public void setVlinkId(String vlinkId) {
		mVlinkId = nonNull(vlinkId);
	}

	public String getWebDavPort() {
		return mWebDavPort;
	}

	public void setWebDavPort(String port) {
		mWebDavPort = nonNull(port);
	}

	public boolean isAdmin() {
		return mAdmin;
	}

	public void setAdmin(boolean admin) {
		mAdmin = admin;
	}

	public String getDeviceIP() {
		return mDeviceIP;
	}
}
