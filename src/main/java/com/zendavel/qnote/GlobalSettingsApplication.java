/*
 * Holds the login and connection state for the whole process as the Application object, which
 * activities reach through getApplication() and fill from the stored settings. Most members are
 * plain setters and getters. A few setters write two fields at once, so the server address and
 * port that getHost uses can be changed together or separately. getHost builds the base server URL
 * from the SSL flag, the address, the web-server port and a fixed path.
 */
package com.zendavel.qnote;

import android.app.Application;
import android.text.TextUtils;

import com.zendavel.qnote.api.model.User;

public class GlobalSettingsApplication extends Application{
    private static final String requestOFF = "0";
    /**
     * SSL flag value meaning on; any other useSSL string selects plain http.
     */
    private static final String requestON = "1";
    private String userName = null;
    private String passwd = null;
    private String nasUrl = null;
    private String NasName = null;
    private String portNum = null;
    private String useSSL = null;
    /**
     * Scheme prefix used by getHost, overwritten by every setHttpStr call.
     */
    private String httpProtocol = "http://";
    private String httpsStr = "https://";
    private String httpStr = "http://";
    private String qnote = "/qnote/";
    private String vlinkId = null;
    private User mUser = null;
    private String rememberPwd = null;
    private String mDeviceId="deviceID001";
    /**
     * -1 means no settings are loaded yet; DummyActivity reads the database only while this is
     * below 0.
     */
    private int settingID = -1;
    private String nasIP = null;
	private String webServerPort = null;
	private String nasSid = null;
	private boolean isTrialVersion = false;
	private String serverId = null;
	private int cpid = -1;
	private boolean allupload= false;
	private int widgetPageId = -1;
	private int widgetType = -1;
	
	public boolean isAllupload() {
		return allupload;
	}
	public void setAllupload(boolean allupload) {
		this.allupload = allupload;
	}
    public void setDeviceId(String deviceID){
    	mDeviceId = deviceID;
    }
    /**
     * Sets both portNum and webServerPort; a later setWebServerPort call changes only the port
     * getHost uses and leaves getPortNum unchanged.
     */
    public void setportNum(String port){
    	portNum = port;
    	webServerPort = port;
    }
	public void setNasName(String NasNameStr) {
		this.NasName = NasNameStr;
	}
    public void setUserName(String userNameStr) {
       this.userName = userNameStr;
    }	
    public String getUserName(){
    	return userName;
    }
	public void setPasswd(String password) {
		this.passwd = password;
	}
	public void setUser(User user) {
		mUser = user;
	}
	public String getPasswd(){
		return passwd;
	}
	public void setNasUrl(String Url){
		this.nasUrl = Url;
	}
	public String getNasUrl() {
		return nasUrl;
	}
	public String getNasName(){
		return NasName;
	}
    public String getPortNum(){
    	return portNum;
    }
	
    public User getUser_2(){
    	return mUser;
    }
    
	public String getUseSSL() {
        return useSSL;
    }
	public String getHost(){
		setHttpStr();
		return httpProtocol + nasUrl + ":" + webServerPort+qnote;
	}
	public String getDeviceID(){
		return mDeviceId;
	}
	public void setSettingID(int id){
		this.settingID= id;
	}
	
	public void setVlikId(String id){
		vlinkId = id;
    }
    public String getVlikId(){
		return vlinkId;
    }
    public void setUseSSL(String usessl) {
        this.useSSL = usessl;
    }
    
    public void setRememberPwd(String remember) {
        this.rememberPwd = remember;
    }
    public String getRememberPwd() {
        return rememberPwd;
    }
    
    public int getSettingID() {
        return settingID;
    }
    /**
     * Also sets nasUrl, so getHost follows this IP unless setNasUrl is called afterwards.
     */
    public void setNasIP(String ip){
    	this.nasIP = ip;
    	this.nasUrl = ip;
    }
    /**
     * useSSL must be non-null here, because equals is called on it directly.
     */
    public void setHttpStr(){
    	if(useSSL.equals(requestON)){
    		httpProtocol = httpsStr;
    	}else{
    		httpProtocol = httpStr;
    	}
    	
    }
    public String getHttpProtocol(){
    	// Unlike setHttpStr, this treats a null or empty flag as off, and it returns the scheme
    	// with a colon but no slashes.
    	if(!TextUtils.isEmpty(useSSL) && useSSL.equals(requestON)){
    		return "https:";
    	}else{
    		return "http:";
    	}
    }
    public void setWidgetPageId(int id){
    	this.widgetPageId = id;
    }
    public void setWidgetType(int type){
    	this.widgetType = type;
    }
    public String getNasIP(){
    	return nasIP;
    }
	public void setWebServerPort(String port) {
		webServerPort = port;
	}
	public String getWebServerPort(){
		return webServerPort;
	}
	
	public void setNasSid(String sid) {
		nasSid = sid;
	}
	public String getNasSid() {
		return nasSid;
	}
	public void setIsTrialVersion(boolean isTrialVersion){
		this.isTrialVersion = isTrialVersion;
	}
	public boolean getIsTrialVersion(){
		return isTrialVersion;
	}
	
	public void setServerId(String id){
		this.serverId = id;
	}
	public String getServerId(){
		return serverId;
	}
	public void setPageId(int cpid){
		this.cpid = cpid;
	}
	public int getPageId(){
		return cpid;
	}
	private void initializeGa(){
	}
	@Override
	public void onCreate() {
		super.onCreate();
		initializeGa();
	};
	public int getWidgetPageId() {
		return widgetPageId;
	}
	public int getWidgetType() {
		return widgetType;
	}
}
