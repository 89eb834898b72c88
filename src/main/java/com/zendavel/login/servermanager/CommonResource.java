package com.zendavel.login.servermanager;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.vo.Server;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Objects the login screens share: the server controller, the ID of the server in use, and the
 * certificate handling of HTTPS connections to a NAS. A NAS usually has a self-signed
 * certificate; it is accepted only after the user confirmed it for that server (certPass),
 * otherwise the platform's normal checks apply and an untrusted certificate fails the handshake.
 */
public class CommonResource {
	private static ServerController sServerController = null;
	private static String sServerID = "";
	private static SSLSocketFactory sTrustAllFactory = null;

	private static final HostnameVerifier TRUST_ALL_HOSTS = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	public static void setServerController(ServerController controller) {
		sServerController = controller;
	}

	public static ServerController getServerController() {
		return sServerController;
	}

	public static void setServerID(String serverID) {
		sServerID = (serverID == null) ? "" : serverID;
	}

	/**
	 * Whether the user accepted the certificate of the server in use (the ID set at login).
	 */
	public static boolean isCertificatePass() {
		Server server = (sServerController == null) ? null : sServerController.getServer(sServerID);
		return server != null && server.isSslCertificatePass();
	}

	/**
	 * Prepares an HTTPS connection to the server with this ID. With certPass the server's
	 * certificate is accepted as it is, and the host name is checked with verifier (any name when
	 * null); without it nothing is changed.
	 */
	public static void setConnectionInfo(HttpsURLConnection connection, String serverID, boolean certPass, HostnameVerifier verifier) {
		if (connection == null) {
			return;
		}
		DebugLog.log("setConnectionInfo server: " + serverID + " certificate accepted: " + certPass);
		if (certPass) {
			setConnectionPass(connection, verifier);
		}
	}

	/**
	 * Accepts the server's certificate as it is, and checks the host name with verifier (any name
	 * when null).
	 */
	public static void setConnectionPass(HttpsURLConnection connection, HostnameVerifier verifier) {
		if (connection == null) {
			return;
		}
		SSLSocketFactory factory = getTrustAllFactory();
		if (factory != null) {
			connection.setSSLSocketFactory(factory);
		}
		connection.setHostnameVerifier(verifier != null ? verifier : TRUST_ALL_HOSTS);
	}

	private static synchronized SSLSocketFactory getTrustAllFactory() {
		if (sTrustAllFactory == null) {
			try {
				TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustAll, new SecureRandom());
				sTrustAllFactory = sslContext.getSocketFactory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sTrustAllFactory;
	}
}
