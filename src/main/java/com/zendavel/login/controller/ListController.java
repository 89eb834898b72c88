/*
 * Fetches network details from a server over HTTP or HTTPS and parses the JSON replies into simple
 * collections. getDomainList and getLocalIpList each build a URL from the Session's SSL prefix,
 * host, port and sid, pass it to getRequest, and parse the text it returns. An empty string from
 * getRequest means the request failed, and the result is then left empty. getRequest picks HTTPS
 * or plain HTTP by comparing the session's SSL prefix with SSLON; its overload lets the caller set
 * the connect and read timeouts.
 */
package com.zendavel.login.controller;

import android.util.Log;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.servermanager.CommonResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListController {
	/**
	 * Integer status codes kept as public constants: 0 to 15 form one run, while 91 and 92 stand
	 * apart.
	 */
	public static final int ResponseStatusFailure = 0;
	public static final int ResponseStatusSuccess = 1;
	public static final int ResponseStatusFileExists = 2;
	public static final int ResponseStatusAuthFail = 3;
	public static final int ResponseStatusPermissionDenied = 4;
	public static final int ResponseStatusFileNotExist = 5;
	public static final int ResponseStatusFileExtracting = 6;
	public static final int ResponseStatusFileIOError = 7;
	public static final int ResponseStatusWFMClose = 8;
	public static final int ResponseStatusQuotaLimitExceeded = 9;
	public static final int ResponseStatusDenySource = 10;
	public static final int ResponseStatusDenyDest = 11;
	public static final int ResponseStatusMountIllegalName = 12;
	public static final int ResponseStatusMountExceedMax = 13;
	public static final int ResponseStatusExceedShareMax = 14;
	public static final int ResponseStatusNeedCheck = 15;
	public static final int ResponseStatusAjaxFail = 91;
	public static final int ResponseStatusEmptyResponse = 92;
	/**
	 * getRequest compares the session's SSL prefix with this exact string to choose an HTTPS
	 * connection; any other prefix falls back to plain HTTP.
	 */
	private static final String SSLON = "https://";
	
	@SuppressWarnings("unused")
	public static String[] getDomainList(Session sessionInfo) {
		String destUrl = "";
		String xmlString = "";
		String[] netDomainList = new String[5];//0:private ip list.(ip1,i2,..) 1:myqnapcloud 2:DNS 3:public ip 4:model name
		
		// Any exception, including a missing JSON key, is caught at the end, so the array is
		// returned with whatever slots were filled before it; unfilled slots stay null.
		try {
			destUrl = sessionInfo.getSSL()+sessionInfo.getServerHost()+sessionInfo.getPort()+"/qnote/api/v1/sys/network?sid=" +sessionInfo.getSid();
			
			Log.v("getDomainList", "destUrl:"+destUrl);
			xmlString = getRequest(destUrl, sessionInfo);
			Log.v("getDomainList", "xmlString:"+xmlString);
			if(!xmlString.equals("")){
				JSONObject json = new JSONObject(xmlString);
				String model_name = null;
				try {
					// org.json getString throws when the key is absent, so the catch falls back to
					// model_name; if that is also absent, the outer catch ends parsing and no
					// later slot is filled.
					model_name = json.getString("display_model_name");
					if(model_name != null){
						netDomainList[4] = model_name;
					}
				} catch (Exception e) {
					model_name = json.getString("model_name");
					if(model_name != null){
						netDomainList[4] = model_name;
					}
				}
				
				
				// getJSONArray throws on a missing key, which likewise skips the private IP and
				// DNS steps; only the first public address is kept.
				JSONArray publicIP = json.getJSONArray("public_ip_list");
				if(publicIP != null && publicIP.length() > 0){
					String ip = publicIP.getString(0);
					// A JSON null element reads back as the string "null", so that text is
					// filtered out.
					if(ip != null && !ip.equals("null")) {
						netDomainList[3] = publicIP.getString(0);
					}
				}
			
				JSONArray privateIP = json.getJSONArray("private_ip_list");
				if(privateIP != null){
					String privateIPList = "";
					for(int i=0 ; i < privateIP.length() ; i++){
						String ip = privateIP.getString(i);
						if(ip != null && !ip.equals("null")) {
							privateIPList += ip + ",";
						}
					}
					netDomainList[0] = privateIPList;
				}
				
				JSONArray domainList = json.getJSONArray("dns_list");
				if(domainList != null){
					for(int i=0 ; i < domainList.length() ; i++){
						String domain = domainList.getString(i);
						if(domain != null && !domain.equals("null")) {
							// Domains containing the cloud suffix go to slot 1 and all others to
							// slot 2; a later entry of either kind overwrites an earlier one, so
							// the last match wins.
							if(domain.toLowerCase().contains(".myqnapcloud.com")){
								netDomainList[1] = domain;
							}else{
								netDomainList[2] = domain;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return netDomainList;
	}

    @SuppressWarnings("unused")
	public static ArrayList<String> getLocalIpList(Session sessionInfo) {
    	String destUrl = "";
		String xmlString = "";
		ArrayList<String> localIPList = new ArrayList<String>();
		
		try{
			// Queries a different endpoint than getDomainList and expects local_ip_list as one
			// comma-joined string rather than a JSON array.
			destUrl = sessionInfo.getSSL()+sessionInfo.getServerHost()+sessionInfo.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&sid=" +sessionInfo.getSid();
			xmlString = getRequest(destUrl, sessionInfo);
			
			if(!xmlString.equals("")){
				JSONObject json = new JSONObject(xmlString);
				String ipList = json.getString("local_ip_list");
				
				if(ipList != null){
					// String.split drops trailing empty parts, so "a,b," yields two entries, while
					// an empty string yields one empty entry.
					String[] ipListArray = ipList.split(",");
					if(ipListArray != null && ipListArray.length > 0){
						for(int i = 0 ; i < ipListArray.length ; i++){
							String ip = ipListArray[i];
							if(ip != null){
								localIPList.add(ip);
							}
						}
					}
				}
			}
        }catch (Exception e) {
            e.printStackTrace();
        }
		
		return localIPList;
	}
	
	/**
	 * Sends a GET with caching off and reads the whole body line by line, ending each line with
	 * "\n". It returns "" only when the failure happens before reading starts; a read error after
	 * that returns the text already read.
	 */
	public static String getRequest(String destUrl, Session sessionInfo) {
        StringBuilder xmlString = null;

        try {
            URL url;
            HttpURLConnection connection = null;
            HttpsURLConnection sslconnection = null;
            BufferedReader in;
            String inLine;
            if (sessionInfo.getSSL().equals(SSLON)) {
                url = new URL(destUrl);
                sslconnection = (HttpsURLConnection) url.openConnection();
				// When the session has a server, the connection is set up via CommonResource with
				// that server's ID and certificate-pass flag; otherwise setConnectionPass is
				// applied with no server.
				if (sessionInfo.getServer() != null) {
					CommonResource.setConnectionInfo(sslconnection,
							sessionInfo.getServer().getID(),
							sessionInfo.getServer().isSslCertificatePass(),
							null);
				} else {
					CommonResource.setConnectionPass(sslconnection, null);
				}
				
				sslconnection.setUseCaches(false);
				sslconnection.setDoOutput(false);
				sslconnection.setDoInput(true);
				sslconnection.setRequestMethod("GET");
				// Fixed limits in milliseconds: 30 s to connect and 60 s to wait on each read.
				sslconnection
						.setConnectTimeout(30000);
				sslconnection.setReadTimeout(60000);
                sslconnection.connect();
                in = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
            } else {
                url = new URL(destUrl);
                connection = (HttpURLConnection) url.openConnection();
				connection.setUseCaches(false);
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection
						.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
                connection.connect();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }

            xmlString = new StringBuilder();

            try {
                while ((inLine = in.readLine()) != null) {
                    xmlString.append(inLine + "\n");
                }
            } finally {
                in.close();
                if (connection != null) connection.disconnect();
                if (sslconnection != null) sslconnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlString != null ? xmlString.toString() : "";
    }
	
	//get the request with connecting and reading thread-wait timeout
		public static String getRequest(String destUrl, Session sessionInfo, int connectionTimeout, int socketTimeout) {
	        // Follows the same flow as the two-argument getRequest, but both timeouts come from
	        // the caller in milliseconds, and the HTTPS branch skips the CommonResource setup.
	        StringBuilder xmlString = null;

	        try {
	            URL url;
	            HttpURLConnection connection = null;
	            HttpsURLConnection sslconnection = null;
	            BufferedReader in;
	            String inLine;
	            if (sessionInfo.getSSL().equals(SSLON)) {
	                url = new URL(destUrl);
	                sslconnection = (HttpsURLConnection) url.openConnection();
	               
	                sslconnection.setUseCaches(false);
					sslconnection.setDoOutput(false);
					sslconnection.setDoInput(true);
					sslconnection.setRequestMethod("GET");
					// Under HttpURLConnection rules a timeout of 0 waits without limit, while a
					// negative value throws; that exception ends in the catch and yields "".
					sslconnection.setConnectTimeout(connectionTimeout);
					sslconnection.setReadTimeout(socketTimeout);
	                sslconnection.connect();
	                in = new BufferedReader(new InputStreamReader(sslconnection.getInputStream()));
	            } else {
	                url = new URL(destUrl);
	                connection = (HttpURLConnection) url.openConnection();
	              
					connection.setUseCaches(false);
					connection.setDoOutput(false);
					connection.setDoInput(true);
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(connectionTimeout);
					connection.setReadTimeout(socketTimeout);
	                connection.connect();
	                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            }

	            xmlString = new StringBuilder();

	            try {
	                while ((inLine = in.readLine()) != null) {
	                    xmlString.append(inLine + "\n");
	                }
	            } finally {
	                in.close();
	                if (connection != null) connection.disconnect();
	                if (sslconnection != null) sslconnection.disconnect();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return xmlString != null ? xmlString.toString() : "";
	    }

}
