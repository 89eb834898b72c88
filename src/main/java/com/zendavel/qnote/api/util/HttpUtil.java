package com.zendavel.qnote.api.util;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.HttpResponseStreamResult;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls of the api classes. All calls share one client and one cookie store, so the cookies
 * the server sets are sent back on later calls. A reply comes back with its HTTP code as the
 * status and its body as the content, whatever the code; a call that cannot reach the server comes
 * back as status -2 with the error as the content.
 */
public class HttpUtil {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int SOCKET_TIMEOUT = 30000;
	/**
	 * dump/meta answers with every book, note and page at once, so it may take longer.
	 */
	private static final int DUMP_SOCKET_TIMEOUT = 120000;

	private static final BasicCookieStore cookieStore = new BasicCookieStore();
	private static Cookie sessionCookie = null;
	/**
	 * Port used for an https URL that names no port; null means the scheme default.
	 */
	private static String SSL_port = null;
	private static CloseableHttpClient client = null;

	public static void setSSL_port(String port) {
		SSL_port = port;
	}

	/**
	 * The session cookie taken from the last reply of a call made with saveCookie set, or null.
	 */
	public static Cookie getCookie() {
		return sessionCookie;
	}

	public static HttpResponseResult doPost(String url, HashMap<String, Object> params) {
		return doPost(url, params, false);
	}

	/**
	 * Posts params as a URL-encoded UTF-8 form. Null values are left out. With saveCookie the
	 * cookie the server has set is kept as the session cookie (see getCookie).
	 */
	public static HttpResponseResult doPost(String url, HashMap<String, Object> params, boolean saveCookie) {
		return post(url, params, saveCookie, SOCKET_TIMEOUT);
	}

	/**
	 * Same as doPost(url, params, saveCookie), with a longer read timeout for the large dump reply.
	 */
	public static HttpResponseResult doPostDumpMeta(String url, HashMap<String, Object> params, boolean saveCookie) {
		return post(url, params, saveCookie, DUMP_SOCKET_TIMEOUT);
	}

	/**
	 * Posts params as multipart/form-data. A java.io.File value becomes a file part under its own
	 * name; other values are sent as UTF-8 text, and null values are left out.
	 */
	public static HttpResponseResult doMultiPartPost(String url, HashMap<String, Object> params) {
		HttpPost post = new HttpPost(url);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(Consts.UTF_8);
		ContentType textType = ContentType.create("text/plain", Consts.UTF_8);
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				if (value == null) {
					continue;
				}
				if (value instanceof File) {
					File file = (File) value;
					builder.addBinaryBody(entry.getKey(), file, ContentType.DEFAULT_BINARY, file.getName());
				} else {
					builder.addTextBody(entry.getKey(), String.valueOf(value), textType);
				}
			}
		}
		post.setEntity(builder.build());
		return execute(post, false, SOCKET_TIMEOUT);
	}

	public static HttpResponseResult doGET(String url) throws MalformedURLException {
		new URL(url);
		return execute(new HttpGet(url), false, SOCKET_TIMEOUT);
	}

	/**
	 * Sends a GET and hands back the body as an open stream; closing the stream frees the
	 * connection.
	 */
	public static HttpResponseStreamResult doGETStream(String url) throws MalformedURLException {
		new URL(url);
		HttpGet get = new HttpGet(url);
		get.setConfig(requestConfig(SOCKET_TIMEOUT));
		try {
			CloseableHttpResponse response = getClient().execute(get);
			HttpEntity entity = response.getEntity();
			return new HttpResponseStreamResult(response.getStatusLine().getStatusCode(),
					entity == null ? null : entity.getContent());
		} catch (IOException e) {
			DebugLog.log("HttpUtil GET stream " + url + " failed: " + e);
			return new HttpResponseStreamResult(-2, null);
		}
	}

	private static HttpResponseResult post(String url, HashMap<String, Object> params, boolean saveCookie, int socketTimeout) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
				}
			}
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		return execute(post, saveCookie, socketTimeout);
	}

	private static HttpResponseResult execute(HttpRequestBase request, boolean saveCookie, int socketTimeout) {
		request.setConfig(requestConfig(socketTimeout));
		try {
			CloseableHttpResponse response = getClient().execute(request);
			try {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String content = entity == null ? "" : EntityUtils.toString(entity, Consts.UTF_8);
				if (saveCookie) {
					keepSessionCookie(response, request.getURI().getHost());
				}
				DebugLog.log("HttpUtil " + request.getMethod() + " " + request.getURI().getPath() + " -> " + status);
				return new HttpResponseResult(status, content);
			} finally {
				response.close();
			}
		} catch (IOException e) {
			DebugLog.log("HttpUtil " + request.getMethod() + " " + request.getURI().getPath() + " failed: " + e);
			return new HttpResponseResult(-2, e.toString());
		}
	}

	/**
	 * Takes the cookie named by the reply's last Set-Cookie header, as stored for host. A reply
	 * that sets no cookie leaves the session cookie as it was.
	 */
	private static void keepSessionCookie(CloseableHttpResponse response, String host) {
		Header[] setCookies = response.getHeaders("Set-Cookie");
		if (setCookies.length == 0) {
			return;
		}
		String value = setCookies[setCookies.length - 1].getValue();
		int eq = value.indexOf('=');
		String name = (eq > 0 ? value.substring(0, eq) : value).trim();
		for (Cookie cookie : cookieStore.getCookies()) {
			if (cookie.getName().equals(name) && (host == null || host.equalsIgnoreCase(cookie.getDomain()))) {
				sessionCookie = cookie;
			}
		}
	}

	private static RequestConfig requestConfig(int socketTimeout) {
		return RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setConnectionRequestTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(socketTimeout)
				.build();
	}

	/**
	 * A NAS usually serves https with its own certificate. As for the login's connections
	 * (CommonResource), it is accepted as it is, with any host name, only once the user confirmed
	 * it for the server in use; otherwise the platform's checks of certificate and host name apply.
	 */
	private static synchronized CloseableHttpClient getClient() {
		if (client == null) {
			javax.net.ssl.SSLSocketFactory sslFactory;
			try {
				TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				platform.init((KeyStore) null);
				final X509TrustManager platformTrust = (X509TrustManager) platform.getTrustManagers()[0];
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						if (!CommonResource.isCertificatePass()) {
							platformTrust.checkServerTrusted(chain, authType);
						}
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				sslFactory = sslContext.getSocketFactory();
			} catch (Exception e) {
				DebugLog.log("HttpUtil ssl setup failed: " + e);
				sslFactory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
			}
			SchemePortResolver portResolver = new SchemePortResolver() {
				@Override
				public int resolve(HttpHost host) throws UnsupportedSchemeException {
					if (host.getPort() <= 0 && "https".equalsIgnoreCase(host.getSchemeName()) && SSL_port != null) {
						try {
							return Integer.parseInt(SSL_port.trim());
						} catch (NumberFormatException e) {
							DebugLog.log("HttpUtil bad SSL port " + SSL_port);
						}
					}
					return DefaultSchemePortResolver.INSTANCE.resolve(host);
				}
			};
			Registry<ConnectionSocketFactory> socketFactories = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", new PlainSocketFactory())
					.register("https", new TlsSocketFactory(sslFactory))
					.build();
			PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
					socketFactories, null, portResolver, null, -1, TimeUnit.MILLISECONDS);
			connManager.setMaxTotal(20);
			connManager.setDefaultMaxPerRoute(10);
			client = HttpClients.custom()
					.setDefaultCookieStore(cookieStore)
					.setConnectionManager(connManager)
					.setSchemePortResolver(portResolver)
					.build();
		}
		return client;
	}

	/**
	 * Plain sockets. A connect timeout is reported as a refused connection: the Android runtime
	 * carries an older org.apache.http.conn.ConnectTimeoutException that the client cannot build.
	 */
	private static class PlainSocketFactory extends PlainConnectionSocketFactory {
		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			try {
				return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			} catch (SocketTimeoutException e) {
				throw new ConnectException("connect to " + remoteAddress + " timed out");
			}
		}
	}

	/**
	 * TLS over a plain socket, with the given factory. The client's own TLS factory is not used
	 * because the Android runtime carries older org.apache.http.conn.ssl classes it depends on.
	 */
	private static class TlsSocketFactory extends PlainSocketFactory implements LayeredConnectionSocketFactory {
		private final javax.net.ssl.SSLSocketFactory factory;

		TlsSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
			this.factory = factory;
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
			sslSocket.startHandshake();
			if (!CommonResource.isCertificatePass()
					&& !HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
				sslSocket.close();
				throw new SSLPeerUnverifiedException("the certificate is not for " + target);
			}
			return sslSocket;
		}
	}
}
