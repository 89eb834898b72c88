/*
 * Holds one saved server profile: host, credentials, ports, alternate addresses (local IPs,
 * mycloudnas, ddns, external_ip) and the state of connection attempts. It also travels between
 * Android components as a Parcelable. Values come in through the many constructors, the setters or
 * Server(Parcel), and Server(Parcel) must read fields in exactly the order writeToParcel writes
 * them. Address collections become delimited strings through ConverIPListToString and are rebuilt
 * by ConverStringToIPList or ConverStringToIPArrayList, both on the parcel path and in the
 * string-taking constructors. Equality and hashing depend only on ID, host, username, password,
 * port and useSSL.
 */
package com.zendavel.login.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Server implements Parcelable{
    /**
     * These are the values expected in detectPortAuto, which starts at DETECT_PORT_AUTO.
     * setDetectPortAuto does not check its argument, and the copy constructor carries the field
     * but writeToParcel does not.
     */
    public static final int DETECT_PORT_MANUAL = 0;
    public static final int DETECT_PORT_AUTO = 1;

    /**
     * These count up from 0 (LAN_PORT_FIRST) to 3 (INTERNET_PORT_ONLY) and are the values
     * mLoginFirstPriority is meant to hold; that field defaults to LAN_PORT_FIRST and
     * setLoginFirstPriority stores any int unchecked.
     */
    public static final int LAN_PORT_FIRST = 0;
	public static final int INTERNET_PORT_FIRST = LAN_PORT_FIRST + 1;//1
	public static final int LAN_PORT_ONLY = INTERNET_PORT_FIRST + 1;//2
	public static final int INTERNET_PORT_ONLY = LAN_PORT_ONLY + 1;//3

    /**
     * Android uses this to rebuild a Server from a Parcel. createFromParcel hands off to
     * Server(Parcel), so the read order is defined in one place only, mirroring writeToParcel.
     */
    public static final Parcelable.Creator<Server> CREATOR = new
   Parcelable.Creator<Server>() {
       public Server createFromParcel(Parcel source) {
           Server vo = new Server(source);
           return vo;
       }

       public Server[] newArray(int size) {
           return new Server[size];
       }
   };

    /**
     * String fields start as "" rather than null, so an object built with the no-argument
     * constructor can still go through equals, which calls ID.equals and host.equals, and
     * hasDuplicateHostInfo, which calls host.compareToIgnoreCase, without a null receiver.
     */
    private String ID = "";
	private String name = "";
	private String host = "";
	private String username = "";
	private String password = "";
    /**
     * The port defaults are paired: port, defaultPort and portKeyInByUser start at "8080" with
     * "443" for SSL; webDavPort, defaultWebPort and webPortKeyInByUser start at "80" with "8081"
     * for the SSL web port.
     */
    private String port = "8080";
    private String defaultPort = "8080";
    private String defaultPortSSL = "443";
    private String webDavPort = "80";
    private String defaultWebPort = "80";
    private String defaultWebPortSSL = "8081";
	private String doRememberPassword = "";
	private String useSSL = "";
	/**
	 * When filled by ConverStringToIPList, each key equals its value. hasDuplicateHostInfo and
	 * getDuplicateHostInfoType compare host against the values only.
	 */
	private HashMap<String, String> local_ips = new HashMap<String, String>();
	private String mycloudnas = "";
	private String ddns = "";
	private String external_ip = "";
	private String loginRefresh ="";
	private boolean enableQsync = false;
	private int songCacheNumber = 500;
	private String mDateModified = "";
	private String mPhotoAutoUploadPath = "";
	private boolean isConfigured = false;
	private String vlinkId = "";
	/**
	 * This and the int port fields below start at -1 until a setter, constructor or parcel
	 * supplies a value.
	 */
	private int mappedLocalPort = -1;
	private String mPreamble = "";
	private String mNASUid = "";
	private String mFWversion = "";
	private String mMAC0 = "";
	private int mInternalHttpPort = -1;
	private int mInternalHttpsPort = -1;
	private int mExternalHttpPort = -1;
	private int mExternalHttpsPort = -1;
	private String mLastConnectAddr = "";
	private String mLastConnectPort = "";
	/**
	 * mAlreadyTryAddressList records attempted addresses with key and value the same (see
	 * AddAlreadyTryAddress), while mConnectAddressList is an ordered list whose order is kept
	 * through its ";" string form.
	 */
	private HashMap<String, String> mAlreadyTryAddressList = new HashMap <String, String>();
	private ArrayList<String> mConnectAddressList = new ArrayList<String>();
	private int mLastConnectType = -1;
	private boolean mRememberLoginFirstPriority = false;
	private int mLoginFirstPriority = LAN_PORT_FIRST;
	private int mSettingID = -1;
	private String mHappyGetList = "";
	private String nasAuthSid= "";
	private String dsAuthSid= "";
	private String portKeyInByUser= "8080";
	private String webPortKeyInByUser= "80";
	private boolean isTrialVersion= false;
    private boolean sslCertificatePass = false;
    private String modelName = "";
    private int detectPortAuto = DETECT_PORT_AUTO;
    /**
     * internalPort, externalPort and hostUsedPortType change only through their own setters: the
     * copy constructor leaves them at their defaults and writeToParcel omits them.
     */
    private String internalPort = "8080";
    private String externalPort = "8080";

    private int hostUsedPortType = 0;

	public Server(){
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a mismatch shifts every later value into
     * the wrong field. Fields not read here (modelName, the default*Port fields, portKeyInByUser,
     * detectPortAuto and others) keep their declared defaults, so modelName returns as "" after a
     * parcel round trip.
     */
    public Server(Parcel source){
        ID = source.readString();
        name = source.readString();
        host = source.readString();
        username = source.readString();
        password = source.readString();
        port = source.readString();
        webDavPort = source.readString();
        doRememberPassword = source.readString();
        useSSL = source.readString();
        // The string is the "a,b," form from ConverIPListToString, so {a, b} comes back as a map
        // with keys and values a and b.
        local_ips = ConverStringToIPList(source.readString());
        mycloudnas = source.readString();
        ddns = source.readString();
        external_ip = source.readString();
        loginRefresh = source.readString();
        // Booleans travel as ints; only 1 reads as true, matching the 1 or 0 that writeToParcel
        // writes.
        enableQsync = (source.readInt() == 1);
        songCacheNumber = source.readInt();
        mDateModified = source.readString();
        mPhotoAutoUploadPath = source.readString();
        isConfigured = (source.readInt() == 1);
        vlinkId = source.readString();
        mappedLocalPort = source.readInt();
        mPreamble = source.readString();
        mNASUid = source.readString();
        mFWversion = source.readString();
        mMAC0 = source.readString();
        mInternalHttpPort = source.readInt();
        mInternalHttpsPort = source.readInt();
        mExternalHttpPort = source.readInt();
        mExternalHttpsPort = source.readInt();
        mLastConnectAddr = source.readString();
        mLastConnectPort = source.readString();
        mAlreadyTryAddressList = ConverStringToIPList(source.readString());
        mConnectAddressList = ConverStringToIPArrayList(source.readString());
        mLastConnectType = source.readInt();
        mRememberLoginFirstPriority = (source.readInt() == 1);
        mLoginFirstPriority = source.readInt();
        sslCertificatePass = (source.readInt() == 1);
    }

    /**
     * Copies field by field; a null argument leaves every field at its declared default, including
     * ID as "". local_ips, mAlreadyTryAddressList and mConnectAddressList are assigned by
     * reference, so both objects share them and CleanConnectList on one empties the other's list
     * too. nasAuthSid, dsAuthSid, isTrialVersion, mSettingID, mHappyGetList, internalPort,
     * externalPort and hostUsedPortType are not copied.
     */
    public Server(Server server){
        if(server != null ){
            ID = server.ID;
            name = server.name;
            host = server.host;
            username = server.username;
            password = server.password;
            doRememberPassword = server.doRememberPassword;
            port = server.port;
            useSSL = server.useSSL;
            local_ips = server.local_ips;
            mycloudnas = server.mycloudnas;
            ddns = server.ddns;
            external_ip = server.external_ip;
            loginRefresh = server.loginRefresh;
            webDavPort = server.webDavPort;
            mDateModified = server.mDateModified;
            enableQsync = server.enableQsync;
            songCacheNumber = server.songCacheNumber;
            mPhotoAutoUploadPath = server.mPhotoAutoUploadPath;
            isConfigured = server.isConfigured;
            vlinkId = server.vlinkId;
            mappedLocalPort = server.mappedLocalPort;
            mNASUid = server.mNASUid;
            mFWversion = server.mFWversion;
            mMAC0 = server.mMAC0;
            mInternalHttpPort = server.mInternalHttpPort;
            mInternalHttpsPort = server.mInternalHttpsPort;
            mExternalHttpPort = server.mExternalHttpPort;
            mExternalHttpsPort = server.mExternalHttpsPort;
            mLastConnectAddr =server.mLastConnectAddr;
            mLastConnectPort = server.mLastConnectPort;
            mAlreadyTryAddressList = server.mAlreadyTryAddressList;
            mConnectAddressList = server.mConnectAddressList;
            mLastConnectType = server.mLastConnectType;
            mRememberLoginFirstPriority = server.mRememberLoginFirstPriority;
            mLoginFirstPriority = server.mLoginFirstPriority;
            sslCertificatePass = server.sslCertificatePass;
            mPreamble = server.mPreamble;
            modelName = server.modelName;
            defaultPort = server.defaultPort;
            defaultPortSSL = server.defaultPortSSL;
            defaultWebPort = server.defaultWebPort;
            defaultWebPortSSL = server.defaultWebPortSSL;
            portKeyInByUser = server.portKeyInByUser;
            webPortKeyInByUser = server.webPortKeyInByUser;
            detectPortAuto = server.detectPortAuto;
        }
    }

	/**
	 * A new profile gets a random UUID string as its ID, so two profiles with the same name and
	 * host are still unequal under equals.
	 */
	public Server(String name, String host){
        UUID guid = UUID.randomUUID();
        ID = guid.toString();
        this.name = name;
        this.host = host;
    }

    public Server(String ID, String name, String host, String username, String password){
        this.ID = ID;
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public Server(String ID, String name, String host, String username, String password, int songCacheNumber){
        this.ID = ID;
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
        this.songCacheNumber = songCacheNumber;
    }

    public Server(String serverId, String nasName, String host, String userName, String pwd, String ssl, String port, String remPwd){
        this.ID = serverId;
        this.name = nasName;
        this.host = host;
        this.username = userName;
        this.password = pwd;
        this.useSSL = ssl;
        this.port = port;
        this.doRememberPassword = remPwd;
    }

    /**
     * local_ips is parsed with ConverStringToIPList, which calls isEmpty on it, so it must not be
     * null; pass "" for no addresses. webDavPort and other unlisted fields keep their defaults.
     */
    public Server(String ID, String name, String host, String username, String password, String doRememberPassword, String port, String useSSL,
                  String local_ips, String mycloudnas, String ddns, String external_ip, int songCacheNumber){
        this.ID = ID;
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
        this.doRememberPassword = doRememberPassword;
        this.port = port;
        this.useSSL = useSSL;
        this.local_ips = ConverStringToIPList(local_ips);
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.songCacheNumber = songCacheNumber;
    }

    /**
     * alreadytrylist uses the "," form and connectlist the ";" form, matching the two
     * ConverIPListToString overloads. Neither string may be null. isConfigured, vlinkId, mPreamble
     * and the default*Port fields keep their declared values.
     */
    public Server(String ID, String name, String host, String username, String password, String doRememberPassword, String port, String useSSL,
                  String local_ips, String mycloudnas, String ddns, String external_ip, int songCacheNumber, String loginRefresh, String webDavPort,
    			  String modifiedTime, boolean enableQsync, String photoAutoUploadPath, String nasUid, String fwVersion, String mac0, int internalHttpPort,
    			  int internalHttpsPort, int externalHttpPort, int externalHttpsPort, String lastConnectAddr, String lastConnectPort,
    			  String alreadytrylist, String connectlist, int lastConnectType, boolean rememberLoginFirstPriority, int loginFirstPriority){
        this.ID = ID;
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
        this.doRememberPassword = doRememberPassword;
        this.port = port;
        this.useSSL = useSSL;
        this.local_ips = ConverStringToIPList(local_ips);
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.songCacheNumber = songCacheNumber;
        this.loginRefresh = loginRefresh;
        this.webDavPort = webDavPort;
        mDateModified = modifiedTime;
        this.enableQsync = enableQsync;
        mPhotoAutoUploadPath = photoAutoUploadPath;
        mNASUid = nasUid;
        mFWversion = fwVersion;
        mMAC0 = mac0;
        mInternalHttpPort = internalHttpPort;
        mInternalHttpsPort = internalHttpsPort;
        mExternalHttpPort = externalHttpPort;
        mExternalHttpsPort = externalHttpsPort;
        mLastConnectAddr = lastConnectAddr;
        mLastConnectPort = lastConnectPort;
        mAlreadyTryAddressList = ConverStringToIPList(alreadytrylist);
        mConnectAddressList = ConverStringToIPArrayList(connectlist);
        mLastConnectType = lastConnectType;
        mRememberLoginFirstPriority = rememberLoginFirstPriority;
        mLoginFirstPriority = loginFirstPriority;
     }

    /**
     * The parameter order differs from the constructor above: doRememberPassword, port and useSSL
     * come before password. songCacheNumber and enableQsync are not taken, so they stay 500 and
     * false.
     */
    public Server(String ID, String name, String host, String username, String doRememberPassword, String port, String useSSL, String password,
 		  String local_ips, String mycloudnas, String ddns, String external_ip, String loginRefresh, String webDavPort, String modifiedTime,
 		  String photoAutoUploadPath, String nasUid, String fwVersion, String mac0, int internalHttpPort, int internalHttpsPort, int externalHttpPort,
 		  int externalHttpsPort, String lastConnectAddr, String lastConnectPort, String alreadyTryList, String connectlist, int lastConnectType,
 		  boolean rememberLoginFirstPriority, int loginFirstPriority){
        this.ID = ID;
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
        this.port = port;
        this.doRememberPassword = doRememberPassword;
        this.useSSL = useSSL;
        this.local_ips = ConverStringToIPList(local_ips);
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.loginRefresh = loginRefresh;
        this.webDavPort = webDavPort;
        mDateModified = modifiedTime;
        mPhotoAutoUploadPath = photoAutoUploadPath;
        mNASUid = nasUid;
        mFWversion = fwVersion;
        mMAC0 = mac0;
        mInternalHttpPort = internalHttpPort;
        mInternalHttpsPort = internalHttpsPort;
        mExternalHttpPort = externalHttpPort;
        mExternalHttpsPort = externalHttpsPort;
        mLastConnectAddr = lastConnectAddr;
        mLastConnectPort = lastConnectPort;
        mAlreadyTryAddressList = ConverStringToIPList(alreadyTryList);
        mConnectAddressList = ConverStringToIPArrayList(connectlist);
        mLastConnectType = lastConnectType;
        mRememberLoginFirstPriority = rememberLoginFirstPriority;
        mLoginFirstPriority = loginFirstPriority;
    }

    /**
     * portKeyInByUser is set to the same port, so the value the user typed starts equal to the
     * port in use.
     */
    public Server(String name, String host, boolean isConfigured, String port, String preamble){
        UUID guid = UUID.randomUUID();
        ID = guid.toString();
        this.name = name;
        this.host = host;
        this.isConfigured = isConfigured;
        this.port = port;
        portKeyInByUser = port;
        mPreamble = preamble;
    }

    /**
     * The chained assignments make port equal defaultPort and webDavPort equal defaultWebPort from
     * the start; the SSL variants go only into defaultPortSSL and defaultWebPortSSL.
     */
    public Server(String name, String host, boolean isConfigured, String port, String portSSL, String webPort, String webPortSSL, String preamble, String modelName){
        UUID guid = UUID.randomUUID();
        ID = guid.toString();
        this.name = name;
        this.host = host;
        this.isConfigured = isConfigured;
        this.port = this.defaultPort = port;
        this.defaultPortSSL = portSSL;
        this.webDavPort = this.defaultWebPort = webPort;
        this.defaultWebPortSSL = webPortSSL;
        this.portKeyInByUser = port;
        mPreamble = preamble;
        this.modelName = modelName;
    }

    /**
     * Leaves ID, webDavPort, songCacheNumber, isConfigured and mPreamble unchanged. The maps and
     * list are stored by reference, so later changes through the caller's objects show up here.
     * Unlike setLocalIP, a null or empty local_ips map is stored as given.
     */
    public void setServerInfo(String name, String host, String username, String password, String doRememberPassword, String port, String useSSL,
			            	  HashMap<String, String> local_ips, String mycloudnas, String ddns, String external_ip, String loginRefresh,
			            	  boolean enableQsync, String photoAutoUploadPath, String nasUid, String fwVersion, String mac0, int internalHttpPort,
	    			          int internalHttpsPort, int externalHttpPort, int externalHttpsPort, String lastConnectAddr, String lastConnectPort,
	    			          HashMap<String, String> alreadyTryAddressList, ArrayList<String> connectList, int lastConnectType, boolean sslCertificatePass){
        this.name = name;
        this.host = host;
        this.username = username;
        this.password = password;
        this.doRememberPassword = doRememberPassword;
        this.port = port;
        this.useSSL = useSSL;
        this.local_ips = local_ips;
        this.mycloudnas = mycloudnas;
        this.ddns = ddns;
        this.external_ip = external_ip;
        this.loginRefresh = loginRefresh;
        this.enableQsync = enableQsync;
        mPhotoAutoUploadPath = photoAutoUploadPath;
        mNASUid = nasUid;
        mFWversion = fwVersion;
        mMAC0 = mac0;
        mInternalHttpPort = internalHttpPort;
        mInternalHttpsPort = internalHttpsPort;
        mExternalHttpPort = externalHttpPort;
        mExternalHttpsPort = externalHttpsPort;
        mLastConnectAddr = lastConnectAddr;
        mLastConnectPort = lastConnectPort;
        mAlreadyTryAddressList = alreadyTryAddressList;
        mConnectAddressList = connectList;
        mLastConnectType = lastConnectType;
        this.sslCertificatePass = sslCertificatePass;
    }

    public String getID(){
        return ID;
    }

    public void setID(String id){
        ID = id;
    }

	public String getName() {
		return name;
	}

    public void setName(String name){
        this.name = name;
    }

	public String getPort() {
		return port;
	}

    public void setPort(String port){
        this.port = port;
    }

	public String getSSL() {
		return useSSL;
	}

    public void setSSL(String useSSL){
        this.useSSL = useSSL;
    }

    public void setDoRememberPassword(String remember){
        this.doRememberPassword = remember;
    }

	public String getDoRememberPassword() {
		return doRememberPassword;
	}

    public void setRememberPassword(String doRememberPassword){
        this.doRememberPassword = doRememberPassword;
    }

	public String getHost() {
		return host;
	}

    public void setHost(String host){
        this.host = host;

    }

	public String getUsername() {
		return username;
	}

    public void setUsername(String username){
        this.username = username;
    }

	public String getPassword() {
		return password;
	}

    public void setPassword(String password){
        this.password = password;
    }

    public HashMap<String, String> getLocalIP(){
        return  local_ips;
    }

    /**
     * Produces the comma-terminated form, for example "a,b," for two addresses, the same string
     * writeToParcel writes for local_ips.
     */
    public String getLocalIPstring(){
        return ConverIPListToString(getLocalIP());
    }

	/**
	 * A fixed path; getQsyncDefaultCameraUploadPath returns a folder under it, and
	 * getDisplayPhotoAutoUploadPath rewrites this prefix for display.
	 */
	public String getQsyncPath(){
		return "/home/.Qsync/";
	}
	
	public String getPhotoAutoUploadPath(){
		return mPhotoAutoUploadPath;
	}
	
	public String getNASUid(){
		return mNASUid;
	}
	
	public String getFWversion(){
		return mFWversion;
	}
	
	public String getLastConnectAddr(){
		return mLastConnectAddr;
	}
	
	public int getLastConnectType(){
		return mLastConnectType;
	}
	
	public String getLastConnectPort(){
		return mLastConnectPort;
	}
	
	public String getMAC0(){
		return mMAC0;
	}
	
	public int getInternalHttpPort(){
		return mInternalHttpPort;
	}
	
	public int getInternalHttpsPort(){
		return mInternalHttpsPort;
	}
	
	public int getExternalHttpPort(){
		return mExternalHttpPort;
	}
	
	public int getExternalHttpsPort(){
		return mExternalHttpsPort;
	}
	
	public String getDisplayPhotoAutoUploadPath(){
		// String.replace changes every occurrence, so "/home/.Qsync/Camera Uploads" displays as
		// "/Qsync/Camera Uploads", and a path without the prefix is returned unchanged.
		String displayPath = mPhotoAutoUploadPath.replace("/home/.Qsync", "/Qsync");	
		return displayPath;
	}
	
	public void setPhotoAutoUploadPath(String path){
		mPhotoAutoUploadPath = path;
	}
	
	public void setNASUid(String Uid){
		mNASUid = Uid;
	}
	
	public void setFWversoin(String version){
		mFWversion = version;
	}
	
	public void setLastConnectAddr(String addr){
		mLastConnectAddr = addr;
	}
	
	public void setLastConnectType(int type){
		mLastConnectType = type;
	}
	
	public void setLastConnectPort(String port){
		mLastConnectPort = port;
	}
	
	public void setMAC0(String Mac0){
		mMAC0 = Mac0;
	}
	
	public void setInternalHttpPort(int InternalHttpPort){
		mInternalHttpPort = InternalHttpPort;
	}
	
	public void setInternalHttpsPort(int InternalHttpsPort){
		mInternalHttpsPort = InternalHttpsPort;
	}
	
	public void setExternalHttpPort(int ExternalHttpPort){
		mExternalHttpPort = ExternalHttpPort;
	}
	
	public void setExternalHttpsPort(int ExternalHttpsPort){
		mExternalHttpsPort = ExternalHttpsPort;
	}

	public String getQsyncDefaultCameraUploadPath(){
		return "/home/.Qsync/Camera Uploads";
	}

	public boolean getEnableQsync(){
		return enableQsync;
	}
	
	public String getVlinkId(){
		return vlinkId;
	}
	
	public void setVlinkId(String id){
		vlinkId = new String(id);
	}
	
	public int getMappedLocalPort(){
		return mappedLocalPort;
	}
	
	public void setMappedLocalPort(int port){
		mappedLocalPort = port;
	}

    public void setEnableQsync(boolean enableQsync){
        this.enableQsync = enableQsync;
    }

    /**
     * A null or empty map is ignored and the previous addresses stay, so this cannot be used to
     * clear local_ips.
     */
    public void setLocalIP(HashMap<String, String> local_ips){
        if( local_ips != null && local_ips.size() > 0){
            this.local_ips = local_ips;
        }
    }

    public String getMycloudnas() {
        return mycloudnas;
    }

    /**
     * Null is ignored so the field keeps a non-null value, which hasDuplicateHostInfo needs
     * because it passes mycloudnas to compareToIgnoreCase. setDDNS and setExternalIP follow the
     * same rule.
     */
    public void setMycloudnas(String mycloudnas) {
        if( mycloudnas != null){
            this.mycloudnas = mycloudnas;
        }
    }

    public String getDDNS() {
        return ddns;
    }

    public void setDDNS(String ddns) {
        if( ddns != null){
            this.ddns = ddns;
        }
    }

    public String getExternalIP() {
        return external_ip;
    }

    public void setExternalIP(String external_ip) {
        if( external_ip != null) {
            this.external_ip = external_ip;
        }
    }

    public String getLoginRefresh() {
        return loginRefresh;
    }

    public void setLoginRefresh(String loginRefresh) {
        this.loginRefresh = loginRefresh;
    }

    public void setSongCacheNumber(int songCacheNumber){
        this.songCacheNumber = songCacheNumber;
    }

    public int getSongCacheNumber(){
        return songCacheNumber;
    }

    public void setWebDavPort(String webDavPort){
        this.webDavPort = webDavPort;
    }

    public String getWebDavPort(){
        return webDavPort;
    }

    /**
     * Stamps the current time as "yyyy/MM/dd HH:mm:ss" (24-hour clock) in the device's default
     * time zone; getModifiedTime returns that text, which is parceled as it is.
     */
    public void updateModifiedTime(){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		mDateModified = sdf.format(date);
    }

    public String getModifiedTime(){
    	return mDateModified;
    }

    public void setIsConfigured(boolean isConfigured){
        this.isConfigured = isConfigured;
    }

    public boolean getIsConfigured(){
        return this.isConfigured;
    }
    
    public void setPreamble(String preamble){
    	mPreamble = preamble;
    }
    
    public String getPreamble(){
    	return mPreamble;
    }

    /**
     * Stores the caller's list itself, not a copy. CleanConnectList then clears that same list
     * object in place.
     */
    public void SetConnectList(ArrayList<String> list){
    	mConnectAddressList = list;
    }
    
    public ArrayList<String> GetConnectList(){
    	return mConnectAddressList;
    }
    
    public void CleanConnectList(){
    	mConnectAddressList.clear();
    }
    
    public void SetAlreadyTryAddress(HashMap<String, String> list){
    	mAlreadyTryAddressList = list;
    }
    
    /**
     * Key and value are both the address, so adding the same address twice leaves a single entry.
     */
    public void AddAlreadyTryAddress(String addr){
    	mAlreadyTryAddressList.put(addr, addr);
    }
    
    public void CleanAlreadyConnectList(){
    	mAlreadyTryAddressList.clear();
    }
    
    public HashMap<String, String> GetAlreadytryList(){
    	return mAlreadyTryAddressList;
    }
    
    /**
     * Scans the map's values one by one with equals; entries added through AddAlreadyTryAddress
     * have equal key and value, so this matches them by address.
     */
    public boolean IsAlreadyTry(String addr){
    	for(Map.Entry<String, String> entry : mAlreadyTryAddressList.entrySet()) {
    		if ( entry.getValue().equals(addr)){
    			return true;
    		}    			
    	}
    	
    	return false;
    }
    
    /**
     * Each value is followed by ",", so {a, b} becomes "a,b," (the form ConverStringToIPList
     * reads) and an empty map becomes "". The order follows HashMap iteration, not insertion order.
     */
    public String ConverIPListToString(HashMap<String, String> list){
    	
    	String convertString ="";
    	for(Map.Entry<String, String> entry : list.entrySet()) {
			convertString += entry.getValue()+",";    			
		}

    	return convertString;
    }
    
    /**
     * Each element is followed by ";" and list order is kept, so ["a","b"] becomes "a;b;" and an
     * empty list becomes "". Java picks this overload over the HashMap one by the argument's
     * static type, as writeToParcel does for mConnectAddressList.
     */
    public String ConverIPListToString(ArrayList<String> list){
    	
    	String convertString ="";
    	for(String ip : list) {
			convertString +=ip+";";    			
		}
    	return convertString;
    }
    
    /**
     * Splits on ",", and String.split drops trailing empty pieces, so "a,b," gives the two keys a
     * and b with values equal to their keys. Duplicates collapse, so "a,a," gives one entry.
     */
    public HashMap<String, String> ConverStringToIPList(String ipString){
    	
    	HashMap<String, String> listNew = new HashMap<String, String>();
    	
    	// Calls isEmpty on the argument, so ipString must not be null; "" returns an empty map.
    	if( !ipString.isEmpty()){
    		String[] iplist;
    		iplist = ipString.split(",");
    		for(int i = 0; i < iplist.length; i++){
    			listNew.put(iplist[i], iplist[i]);
    		}
    		
    		// split returns no pieces only when the string is made of commas alone; then the whole
    		// string becomes the single entry, so "," yields the map {",": ","}.
    		if( listNew.size() == 0){
    			listNew.put(ipString, ipString);
    		}
    	}
    	
    	return listNew;
    }
    
    /**
     * Mirrors ConverStringToIPList with ";" and a list, keeping order and duplicates: "a;b;a;"
     * gives [a, b, a], and "" gives an empty list.
     */
    public ArrayList<String> ConverStringToIPArrayList(String ipString){
    	
    	ArrayList<String> listNew = new ArrayList<String>();
    	
    	if( !ipString.isEmpty()){
    		String[] iplist;
    		iplist = ipString.split(";");
    		for(int i = 0; i < iplist.length; i++){
    			listNew.add(iplist[i]);
    		}
    		
    		// As with the map version, a string of only semicolons such as ";" gives no pieces and
    		// is kept whole as the single element.
    		if( listNew.size() == 0){
    			listNew.add(ipString);
    		}
    	}
    	
    	return listNew;
    }

    public boolean isRememberLoginFirstPriority(){
    	return mRememberLoginFirstPriority;
    }
    
    public void setRememberLoginFirstPriority(boolean remember){
    	mRememberLoginFirstPriority = remember; 
    }
    
    public int getLoginFirstPriority(){
    	return mLoginFirstPriority;
    }
    
    public void setLoginFirstPriority(int method){
    	mLoginFirstPriority = method;
    }

	@Override
	public int describeContents() {
		// Zero tells Android the parcel holds no special objects such as file descriptors.
		return 0;
	}
	
    /**
     * The write order must stay in step with Server(Parcel). Booleans go out as 1 or 0, and the
     * reader treats anything but 1 as false. The maps and list are flattened with
     * ConverIPListToString, so each element is followed by "," (maps) or ";" (list).
     */
    @Override
    public void writeToParcel(Parcel dest, int intFlags){

        dest.writeString(ID);
        dest.writeString(name);
        dest.writeString(host);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(port);
        dest.writeString(webDavPort);
        dest.writeString(doRememberPassword);
        dest.writeString(useSSL);
        dest.writeString(ConverIPListToString(local_ips));
        dest.writeString(mycloudnas);
        dest.writeString(ddns);
        dest.writeString(external_ip);
        dest.writeString(loginRefresh);
        dest.writeInt(enableQsync ? 1 : 0);
        dest.writeInt(songCacheNumber);
        dest.writeString(mDateModified);
        dest.writeString(mPhotoAutoUploadPath);
        dest.writeInt(isConfigured ? 1 : 0);
        dest.writeString(vlinkId);
        dest.writeInt(mappedLocalPort);
        dest.writeString(mPreamble);
        dest.writeString(mNASUid);
        dest.writeString(mFWversion);
        dest.writeString(mMAC0);
        dest.writeInt(mInternalHttpPort);
        dest.writeInt(mInternalHttpsPort);
        dest.writeInt(mExternalHttpPort);
        dest.writeInt(mExternalHttpsPort);
        dest.writeString(mLastConnectAddr);
        dest.writeString(mLastConnectPort);
        dest.writeString(ConverIPListToString(mAlreadyTryAddressList));
        // The static type ArrayList selects the ";" overload here, which Server(Parcel) undoes
        // with ConverStringToIPArrayList.
        dest.writeString(ConverIPListToString(mConnectAddressList));
        dest.writeInt(mLastConnectType);
        dest.writeInt(mRememberLoginFirstPriority ? 1 : 0);
        dest.writeInt(mLoginFirstPriority);
        // This is the last value written and matches the last read in Server(Parcel); a new
        // parceled field must be added at the same position in both.
        dest.writeInt(sslCertificatePass ? 1 : 0);
    }
    
    /**
     * Two servers match when ID, host, username, password, port and useSSL are equal; name and all
     * other fields are ignored. hashCode mixes the same six fields, so equal servers hash alike in
     * HashMap or HashSet.
     */
    @Override
	public boolean equals(Object o){
		Server server = (Server)o;
		if( server != null ){
			boolean equalRet = ID.equals(server.ID) &&
								host.equals(server.host) &&
								username.equals(server.username) &&
								password.equals(server.password)&&
								port.equals(server.port) &&
								useSSL.equals(server.useSSL);
			return equalRet;
		}else{
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		// Starts at 17 and folds each field in with 31 * h + fieldHash; a null field adds 0, so a
		// server built with null strings can still be hashed.
		int h = 17;
		h = 31 * h + (ID == null ? 0 : ID.hashCode());
		h = 31 * h + (host == null ? 0 : host.hashCode());
		h = 31 * h + (username == null ? 0 : username.hashCode());
		h = 31 * h + (password == null ? 0 : password.hashCode());
		h = 31 * h + (port == null ? 0 : port.hashCode());
		h = 31 * h + (useSSL == null ? 0 : useSSL.hashCode());
		return h;
	}
	
	/**
	 * Java chooses this overload when the argument's static type is Server, and the equals(Object)
	 * override otherwise; both compare the same six fields.
	 */
	public boolean equals(Server server){
		if( server != null){
			if( ID.equals(server.ID) &&
				host.equals(server.host) &&
				username.equals(server.username) &&
				password.equals(server.password) &&
				port.equals(server.port) &&
				useSSL.equals(server.useSSL)){
				return true;
			}
		}else{
			return false;
		}
		
		return false;
	}

	public void setNasAuthSid(String id){
		nasAuthSid = id;
	}
	
	public String getNasAuthSid(){
		return nasAuthSid;
	}

	public void setPortKeyInByUser(String port){
		portKeyInByUser = port;
	}
	
	public String getPortKeyInByUser(){
		return portKeyInByUser;
	}

	public void setWebPortKeyInByUser(String port){
		webPortKeyInByUser = port;
	}
	
	public String getWebPortKeyInByUser(){
		return webPortKeyInByUser;
	}
	
	public void setHappyGetList(String list){
		mHappyGetList = list;
	}
	
	public String getHappyGetList(){
		return mHappyGetList;
	}
	
	public void setDsAuthSid(String id){
		dsAuthSid = id;
	}
	
	public String getDsAuthSid(){
		return dsAuthSid;
	}
	
	public void setIsTrialVersion(boolean isTrialVersion){
		this.isTrialVersion = isTrialVersion;
	}
	
	public boolean getIsTrialVersion(){
		return isTrialVersion;
	}
	
	public void setSettingID(int id){
		mSettingID = id;
	}
	
	public int getSettingID(){
		return mSettingID;
	}

	/**
	 * Unlike the longer setServerInfo, this one also overwrites ID and touches only these eight
	 * fields.
	 */
	public void setServerInfo(String serverId, String nasName, String host, String userName, String pwd, String ssl, String port, String remPwd){
        this.ID = serverId;
        this.name = nasName;
        this.host = host;
        this.username = userName;
        this.password = pwd;
        this.useSSL = ssl;
        this.port = port;
        this.doRememberPassword = remPwd;
    }
	
	/**
	 * True when host equals one of the local IP values exactly, or equals mycloudnas or ddns
	 * ignoring case, or equals external_ip with case counted.
	 */
	public boolean hasDuplicateHostInfo(){
		//Check all local host
		for(Map.Entry<String, String> entry : getLocalIP().entrySet()) {
			if ( entry.getValue().equals(host)){
				return true;
			}    			
		}
		
        // The nested ternaries stop at the first match: mycloudnas first, then ddns ignoring case,
        // then external_ip with case counted.
        return host.compareToIgnoreCase(mycloudnas) == 0 ? true : host.compareToIgnoreCase(ddns) == 0 ? true : host.compareTo(external_ip) == 0;
	}
	
	/**
	 * Returns 1 for a local IP match, then 3 for mycloudnas, 7 for ddns, 2 for external_ip, and 0
	 * for none, checked in that order. For example, a host equal to both ddns and external_ip
	 * returns 7, and a host that matches a local IP returns 1 before the other fields are checked.
	 */
	public int getDuplicateHostInfoType(){
		//Check all local host
		for(Map.Entry<String, String> entry : getLocalIP().entrySet()) {
			if ( entry.getValue().compareTo(host) == 0){
				return 1;
			}    			
		}

        return host.compareToIgnoreCase(mycloudnas) == 0 ? 3 : host.compareToIgnoreCase(ddns) == 0 ? 7 : host.compareTo(external_ip) == 0 ? 2 : 0;
	}
	
	public void setDefaultPort(String port) {
		defaultPort = port;
	}

	public void setDefaultPortSSL(String port) {
		defaultPortSSL = port;
	}
	public String getDefaultPort() {
		return defaultPort;
	}

	public String getDefaultPortSSL() {
		return defaultPortSSL;
	}
	
	public void setDefaultWebPort(String port) {
		defaultWebPort = port;
	}

	public void setDefaultWebPortSSL(String port) {
		defaultWebPortSSL = port;
	}
	
	public String getDefaultWebPort() {
		return defaultWebPort;
	}

	public String getDefaultWebPortSSL() {
		return defaultWebPortSSL;
	}

    public boolean isSslCertificatePass() {
        return sslCertificatePass;
    }

    public void setSslCertificatePass(boolean sslCertificatePass) {
        this.sslCertificatePass = sslCertificatePass;
    }

    public void setModelName(String name){
        this.modelName = name;
    }

    public String getModelName(){
        return modelName;
    }
    
    /**
     * Expected to be DETECT_PORT_MANUAL or DETECT_PORT_AUTO; any int is stored as given.
     */
    public void setDetectPortAuto(int detectPortAuto) {
        this.detectPortAuto = detectPortAuto;
    }

    public int getDetectPortAuto() {
        return this.detectPortAuto;
    }

    public String getInternalPort() {
        return internalPort;
    }

    public void setInternalPort(String internalPort) {
        this.internalPort = internalPort;
    }

    public String getExternalPort() {
        return externalPort;
    }

    public void setExternalPort(String externalPort) {
        this.externalPort = externalPort;
    }

    public int getHostUsedPortType() {
        return hostUsedPortType;
    }

    public void setHostUsedPortType(int hostUsedPortType) {
        this.hostUsedPortType = hostUsedPortType;
    }
}
