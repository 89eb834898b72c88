/*
 * Lets the user add a server entry or edit a stored one. The form covers name, host, user name,
 * password, SSL and remember-password flags, plus a port block with auto, single-port and
 * LAN/internet modes. Callers first pass an existing entry to setModifyServerInformation, or a
 * discovered UPnP host to setServerInformation; these fill static fields that onCreate reads,
 * together with the serverID extra, to prefill the form. On Done, getServerEditText validates the
 * fields, and settingTask then writes them through mCvalueToDbForEditServer off the UI thread and
 * ends the activity with the settings id. Delete and back also end it, each with its own result
 * code.
 */
package com.zendavel.login.servermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.CommonFunctions;
import com.zendavel.login.common.LogFlag;
import com.zendavel.login.interfaces.CvalueToDbForEditServer;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForEditServer;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.tablet.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EditServer extends CommonActivity
{	
	/**
	 * Flag values stored for the SSL and remember-password switches, and compared against the
	 * stored entry's flags in onCreate.
	 */
	private static final String requestON = "1";
	private static final String requestOFF = "0";
	/**
	 * Static state survives between launches and is shared by every instance, so the static
	 * setters must run before the activity starts, for onCreate to see them.
	 */
	private static String upnpServerName = "";
	private static String upnpServerHost = "";
	
	private static String oriServerName = "";
	private static String oriServerHost = "";
	private static String oriUsername = "";
	private static String oriPort = "";
    /**
     * Port shown for plain connections. It is replaced by the entry's own default in
     * setModifyServerInformation and reset to "8080" when adding a server.
     */
    private static String defaultPort = "8080";
    private static String defaultPortSSL = "443";
	private static String oriUseSSL = "";
	private static String oriRememberPwd = "";
	private static HashMap<String, String> oriLocalIP = new HashMap<String, String>();
	private static String oriDDNS = "";
	private static String oriMycloudNas = "";
	private static String oriExternalIP = "";
	private static String oriServerModelName = "";
	private static int oriDetectPortAuto = 1;
	private static String oriLanPort = "";
	private static String oriInternetPort = "";
	private static int oriHostUsedPort = 0;
	/**
	 * Id of the stored settings row; -1 means no row yet. onCreate overwrites it from the
	 * "settingId" extra, and the save task replaces it with the id returned by
	 * insertUpdateSettings.
	 */
	private static int settingId = -1;
	
	/**
	 * Ports that the SSL checkbox and auto-port mode write into the port field. onCreate copies
	 * them from defaultPortSSL and defaultPort on every path.
	 */
	private String SSLON = "443";
	private String SSLOFF = "8080";
	
	// member variables
    Context currentContext = null;
    EditText serverNameEditText = null;
    EditText serverHostEditText = null;
    EditText userNameEditText = null;
    EditText userPasswordEditText = null;
    LinearLayout domainLinearLayout =  null;
    TextView serverLocalEditText = null;
    TextView serverMycloudEditText = null;
    TextView serverDDNSEditText = null;
    TextView serverExternalEditText = null;
    CheckBox rememberPasswordBox = null;
    CheckBox useSSLBox = null;
    Button btnDone = null;
    Button btnDeleteServer = null;
    ToggleButton btnPwdShow = null;
    public ProgressDialog loginDialog = null;
    
    private String serverHostOrig = "";	
    /**
     * Returned by getServerEditText on success.
     */
    private Server mServer = new Server();
	/**
	 * Chooses the result code in onPostExecute: RESULT_OK for an edit, RESULT_FIRST_USER for an
	 * add. The save task overwrites it with the value reported by mCvalueToDbForEditServer.
	 */
	private boolean mAddServer = false;
	
	/**
	 * Cleared by any failed check in getServerEditText; the save starts only while it stays true.
	 */
	boolean checkFlag = true;
	/**
	 * Field values collected by getServerEditText and read later by settingTask on its background
	 * thread.
	 */
	String serverName = "";
	String serverHost = "";
	String userName = "";
    String playListName = "HappyGet";	
	String userPassword = "";
	String rememberPassword = "";
	String port = "";
	String useSSL = "";
	HashMap<String, String> local_ips = new HashMap<String, String>();
	String mycloudnas = "";
	String ddns = "";
	String external_ip = "";
	String loginRefresh = "";	
	String lanPort = "";
	String internetPort = "";
		
	private String ServerId = null;
	
    boolean enableQsync = false;
    
    boolean oldServerHost = true;
    
	GlobalSettingsApplication m_settings = null;	
	
	/**
	 * Keeps only the name and host of a UPnP-discovered server. onCreate uses them when the
	 * serverID extra is "UPNP".
	 */
	public static void setServerInformation(Server server){
		upnpServerName = server.getName();
		upnpServerHost = server.getHost();
	}
	
	/**
	 * Copies a stored entry into the static fields that onCreate uses to prefill the edit form. A
	 * null default port or SSL port falls back to "8080" or "443", so the SSL toggle always has a
	 * port to write.
	 */
	public static void setModifyServerInformation( Server server ){
		oriServerName = server.getName();
		oriServerHost = server.getHost();
		oriUsername = server.getUsername();      
		oriPort = server.getPort();		
		if (server.getDefaultPort()!=null) {
			defaultPort = server.getDefaultPort();
		}
		else
			defaultPort = "8080";
		if (server.getDefaultPortSSL()!=null) {
			defaultPortSSL = server.getDefaultPortSSL();
		}
		else
			defaultPortSSL = "443";
		oriUseSSL = server.getSSL();
		oriRememberPwd = server.getDoRememberPassword();
		oriLocalIP = server.getLocalIP();
		oriDDNS = server.getDDNS();
		oriMycloudNas = server.getMycloudnas();
		oriExternalIP = server.getExternalIP();
		settingId = server.getSettingID();
		oriServerModelName = server.getModelName();
		oriDetectPortAuto = server.getDetectPortAuto();
		oriLanPort = server.getInternalPort();
		oriInternetPort = server.getExternalPort();
		oriHostUsedPort = server.getHostUsedPortType();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qnap_login_server_info);
		m_settings = (GlobalSettingsApplication)getApplication();
		
        mCvalueToDbForEditServer=new CvalueToDbForEditServer();
        mCvalueToDbForEditServer.register(new WriteToDBMachineForEditServer(this, m_settings));
		
		findView();

		// Initial value
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// String.valueOf turns a missing extra into the text "null", which is neither "" nor
		// "UPNP" and so takes the edit branch.
		String serverID = String.valueOf( bundle.getString( "serverID" ) );
		String password = String.valueOf( bundle.getString( "password" ) );
		// This runs after any call to setModifyServerInformation, so the intent extra decides the
		// id, and a missing extra gives -1.
		settingId = bundle.getInt( "settingId" , -1 );
		
		// An empty serverID means a new server. "UPNP" means a discovered server to be saved as
		// new. Any other value edits the entry loaded by setModifyServerInformation.
		if( !serverID.equals( "" ) ){			
			// The SSL toggle uses the entry's own defaults. For example, a stored defaultPortSSL
			// of "8443" makes ticking SSL write "8443" into the port field.
			SSLOFF = defaultPort;
			SSLON = defaultPortSSL;
			if( !serverID.equals( "UPNP" ) ){
				mAddServer = false;
				btnDone.setOnClickListener( doAddEvent );
				serverNameEditText.setText( oriServerName );
				serverHostEditText.setText( oriServerHost );
				userNameEditText.setText( oriUsername );
				userPasswordEditText.setText( password );
				// The password watcher is not yet registered, so setting the text above did not
				// enable the show-password toggle.
				btnPwdShow.setEnabled(false);
				
				// Checking the box fires portChange, which writes SSLON into the port field. The
				// stored port is set later in this branch, so it wins.
				if( oriUseSSL.equals( requestON ) ){
					useSSLBox.setChecked( true );
				}
				
				// When the password was not remembered, the prefilled password is dropped, and
				// isFirstModifyPwd further down comes out false.
				if(oriRememberPwd.equals(requestOFF)){
					rememberPasswordBox.setChecked(false);
					userPasswordEditText.setText("");
				}
				editPort.setText(oriPort);
				
				// Shows the discovered-address panel only if at least one of the four address
				// sources has content.
				if(oriLocalIP.size() != 0 || oriMycloudNas.length() != 0 || oriDDNS.length() != 0 || oriExternalIP.length() != 0){
					domainLinearLayout.setVisibility(LinearLayout.VISIBLE);
					String temp = "";
					for(Map.Entry<String, String> entry : oriLocalIP.entrySet()){
	                    if(!entry.getValue().isEmpty()){
	                    	temp = temp + entry.getValue() + "," ;
	                    }
					}
					serverLocalEditText.setText(temp);					
					serverMycloudEditText.setText(oriMycloudNas);
					serverDDNSEditText.setText(oriDDNS);
					serverExternalEditText.setText(oriExternalIP);
				}
				else{
					domainLinearLayout.setVisibility(LinearLayout.GONE);
				}
					
				// In auto mode both detail fields show the single stored port. Otherwise they show
				// the separately stored LAN and internet ports.
				if (oriDetectPortAuto==1){
					auto_port_checkbox.setChecked(true);
					lan_port_edit.setText(oriPort);
					internet_port_edit.setText(oriPort);
				}else{
					auto_port_checkbox.setChecked(false);
					lan_port_edit.setText(oriLanPort);
					internet_port_edit.setText(oriInternetPort);
				}		
				// Equal LAN and internet ports fit the single-port row. Different ones need the
				// detail row, where both can be seen.
				if(oriLanPort.equals(oriInternetPort)){
					port_layout.setVisibility(View.VISIBLE);
					port_detail_layout.setVisibility(View.GONE);
				}
				else{
					port_layout.setVisibility(View.GONE);
					port_detail_layout.setVisibility(View.VISIBLE);
				}
				// The spinner position is the stored port-usage type, so the item order built in
				// findView must match the stored values.
				spinner.setSelection(oriHostUsedPort);
				// Edits open with the advanced block expanded and its toggle hidden.
				setting_advence_layout.setVisibility(View.VISIBLE);
				btn_setting_advence.setVisibility(View.GONE);		
				
			}
			else{ //UPNP modify access information
				// A discovered server is saved as a new entry. The original name, host, user and
				// id are cleared so that nothing is matched to an earlier entry.
				mAddServer = true;
				btnDone.setOnClickListener( doAddEvent );
				serverNameEditText.setText(upnpServerName);
				serverHostEditText.setText(upnpServerHost);
				userNameEditText.setText("admin");
				rememberPasswordBox.setChecked(true);
				useSSLBox.setChecked(false);
				editPort.setText(oriPort);
				lan_port_edit.setText(oriPort);
				internet_port_edit.setText(oriPort);
				// Nothing is stored yet for this server, so there is nothing to delete.
				btnDeleteServer.setVisibility(Button.GONE); // Hide the delete button
				LogFlag.i("UPNP Server for edit", upnpServerHost);
				oriServerName = "";
				oriServerHost = "";
				oriUsername = "";
				settingId = -1;
			}
		}
		else{	
			// Resets the static defaults so that values left from an earlier edit do not leak into
			// the SSL toggle of a new server.
			defaultPort = "8080";
			defaultPortSSL = "443";
			SSLOFF = defaultPort;
			SSLON = defaultPortSSL;
			mAddServer = true;
			btnDone.setOnClickListener( doAddEvent );
			userNameEditText.setText("admin");
			btnDeleteServer.setVisibility(Button.GONE);
			setting_advence_layout.setVisibility(View.GONE);
			oriServerName = "";
			oriServerHost = "";
			oriUsername = "";
			settingId = -1;
			oriServerModelName = "";
			
		}
		// Listeners are attached only after prefilling, so the setText calls above do not trigger
		// them.
		userPasswordEditText.addTextChangedListener(pwdEditTextWatcher);
		userPasswordEditText.setOnKeyListener(pwdEditTextKeyListener);
		// A prefilled password is replaced as a whole by the first keystroke or cleared by the
		// first delete, rather than edited character by character.
		isFirstModifyPwd = !TextUtils.isEmpty( userPasswordEditText.getText().toString() );
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Added last because its watcher copies the port field into both detail fields. Attached
		// earlier, it would overwrite manually stored ports. For example, LAN "8081" and internet
		// "9091" would both become the single port.
		editPort.addTextChangedListener(portEditTextWatcher); 
    }
    
    /**
     * Binds the views, wires the listeners, and sets the defaults for a new server: remember
     * password on, auto port on, detail inputs disabled, and every port field set to "8080". It
     * must run before onCreate prefills the form.
     */
    public void findView(){
        serverNameEditText = (EditText) findViewById( R.id.server_name_edit );
        serverHostEditText = (EditText) findViewById( R.id.server_host_edit );
        userNameEditText = (EditText) findViewById( R.id.user_name_edit );
        userPasswordEditText = (EditText) findViewById( R.id.user_password_edit );
        btnPwdShow=(ToggleButton)findViewById(R.id.btn_pwd_show);
        btnPwdShow.setEnabled(false);
        btnPwdShow.setChecked(false);
        btnPwdShow.setOnCheckedChangeListener(showPwdCheckedChangeListener);
        rememberPasswordBox = (CheckBox) findViewById( R.id.remember_password_checkbox );
        useSSLBox = (CheckBox) findViewById( R.id.safe_connection_checkbox );
        useSSLBox.setOnCheckedChangeListener(portChange);
        
        domainLinearLayout =  (LinearLayout) findViewById(R.id.linearlayout_domain);
        domainLinearLayout.setVisibility(LinearLayout.GONE);
        
        serverLocalEditText = (TextView)findViewById(R.id.localEdit);
        serverMycloudEditText = (TextView)findViewById(R.id.mycloudEdit);
        serverDDNSEditText = (TextView)findViewById(R.id.ddnsEdit);
        serverExternalEditText = (TextView)findViewById(R.id.externalEdit);
        serverLocalEditText.setSelected(true); 
        serverMycloudEditText.setSelected(true); 
        serverDDNSEditText.setSelected(true); 
        currentContext = this;
        
        findViewById( R.id.backButton ).setOnClickListener( backEvent );
        btnDeleteServer = (Button) findViewById( R.id.button_DeleteServer );
        btnDeleteServer.setOnTouchListener( buttonOnTouch );
        btnDeleteServer.setOnClickListener( deleteEvent);
        
        btnDeleteServer.setLongClickable( false );
        btnDone = (Button) findViewById( R.id.doneButton );
        btnDone.setOnTouchListener( buttonOnTouch );
        rememberPasswordBox.setChecked( true );
        
        btn_setting_advence = (ToggleButton) findViewById(R.id.btn_setting_advence);
        btn_setting_advence.setVisibility(View.VISIBLE);
        setting_advence_layout = (LinearLayout) findViewById(R.id.setting_advence_layout);
        setting_advence_layout.setVisibility(View.GONE);
        auto_port_checkbox = (CheckBox)findViewById(R.id.auto_port_checkbox);
        auto_port_checkbox.setChecked(true);
        port_layout = (LinearLayout) findViewById(R.id.port_layout);
        btn_port_more = (Button) findViewById(R.id.btn_port_more);
        editPort = (EditText) findViewById(R.id.port_edit);
        port_detail_layout = (LinearLayout) findViewById(R.id.port_detail_layout);
        lan_port_edit = (EditText) findViewById(R.id.lan_port_edit);
        internet_port_edit = (EditText) findViewById(R.id.internet_port_edit);
        spinner = (Spinner)findViewById(R.id.spinner_port);
        // The item order here is the value stored as host_used_port_type: 0 LAN first, 1 internet
        // first, 2 LAN only, 3 internet only.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.lan_port_first));
        list.add(getString(R.string.internet_port_first));
        list.add(getString(R.string.lan_port_only));
        list.add(getString(R.string.internet_port_only));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(0);
        btn_setting_advence.setOnCheckedChangeListener(settingMoreChangeListener);
        auto_port_checkbox.setOnCheckedChangeListener(autoPortChangeListener);
        btn_port_more.setOnClickListener(portMoreClickListener);
        setPortDetailEnable(false);
        port_detail_layout.setVisibility(View.GONE);
        
        // The port watcher is not attached yet, so each port field is set on its own.
        editPort.setText("8080");
        lan_port_edit.setText("8080");
        internet_port_edit.setText("8080");
    }
    CheckBox auto_port_checkbox;
    LinearLayout setting_advence_layout;
    ToggleButton btn_setting_advence;
    LinearLayout port_layout;
    Button btn_port_more;
    LinearLayout port_detail_layout;
    EditText editPort;
    EditText lan_port_edit;
    EditText internet_port_edit;
    Spinner spinner;
    
    public CompoundButton.OnCheckedChangeListener settingMoreChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if(isChecked){
                setting_advence_layout.setVisibility(View.VISIBLE);
            }else{
                setting_advence_layout.setVisibility(View.GONE);
            }
        }
    };
    
    /**
     * Auto mode locks the port inputs. Turning it on also resets all three port fields to the
     * SSL-dependent default, for example "443" when SSL is ticked. Turning it off keeps the
     * current values and only unlocks them.
     */
    public CompoundButton.OnCheckedChangeListener autoPortChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setPortDetailEnable(!isChecked);
            if (isChecked) {
                if(useSSLBox.isChecked()){
                    editPort.setText(SSLON);
                    lan_port_edit.setText(SSLON);
                    internet_port_edit.setText(SSLON);
                }
                else{
                    editPort.setText(SSLOFF);
                    lan_port_edit.setText(SSLOFF);
                    internet_port_edit.setText(SSLOFF);
                }
            }
        }
    };
    
    /**
     * Enables or disables the port inputs together with their labels, so the block looks inactive
     * while auto mode is on.
     */
    public void setPortDetailEnable(boolean enble){
        editPort.setEnabled(enble);
        btn_port_more.setEnabled(enble);
        lan_port_edit.setEnabled(enble);
        internet_port_edit.setEnabled(enble);
        spinner.setEnabled(enble);
        findViewById(R.id.port).setEnabled(enble);
        findViewById(R.id.lan_port).setEnabled(enble);
        findViewById(R.id.lan_port_detail).setEnabled(enble);
        findViewById(R.id.internet_port).setEnabled(enble);
        findViewById(R.id.internet_port_detail).setEnabled(enble);
        findViewById(R.id.port_used).setEnabled(enble);
        findViewById(R.id.port_used_detail).setEnabled(enble);
    }
    
	/**
	 * Swaps the single-port row for the separate LAN and internet rows. Nothing in this activity
	 * swaps them back.
	 */
	public View.OnClickListener portMoreClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		    port_detail_layout.setVisibility(View.VISIBLE);
			port_layout.setVisibility(View.GONE);
		}
	};
	
	private TextWatcher portEditTextWatcher = new TextWatcher() {
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
            
	    }
        
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
        
	    }
        
	    // Keeps both detail ports equal to the single port. Any edit of the port field, including
	    // the one from the SSL toggle, overwrites manually entered LAN and internet ports.
	    public void afterTextChanged(Editable s) {
	        lan_port_edit.setText(s);
   		    internet_port_edit.setText(s);
	    }
	};
	
    private View.OnClickListener deleteEvent = new View.OnClickListener() 
	{
		public void onClick(View v){	
            deleteServerConfirm();
		}         	
	};   	
	
    /**
     * True while the field still holds the prefilled password and it has not yet been touched.
     */
    private boolean isFirstModifyPwd=false;
    String mTempPassword="";
    private TextWatcher pwdEditTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        	// The flag is cleared before setText. The re-entrant callback therefore skips this
        	// branch and does not loop.
        	if(isFirstModifyPwd){
        		isFirstModifyPwd=false;
        		String frstChar="";
        		// Keeps only the text from the change position on. For example, prefilled "secret"
        		// plus a typed "x" gives s="secretx" and start=6, so the field becomes "x".
        		if(start<s.length())
        			frstChar=s.toString().substring(start);
        		userPasswordEditText.setText(frstChar);
        		userPasswordEditText.setSelection(userPasswordEditText.getText().toString().length());
        	}
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        // The show-password toggle is only usable while there is text to reveal.
        public void afterTextChanged(Editable s) {
            if (userPasswordEditText.length() > 0) {
                btnPwdShow.setEnabled(true);
            } else {
                Log.d("12", "length == 0");
                btnPwdShow.setEnabled(false);
            }
            
        }
    };
    
    private View.OnKeyListener pwdEditTextKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The first delete on a prefilled password clears it entirely. Returning false lets
			// the key event carry on normally.
			if(isFirstModifyPwd && keyCode == android.view.KeyEvent.KEYCODE_DEL){
				isFirstModifyPwd=false;
				userPasswordEditText.setText("");
			}
			return false;
		}
    };
    
    private View.OnClickListener doAddEvent = new View.OnClickListener() 
   	{
   		public void onClick(View v)
   		{	
   			getServerEditText();
   		}         	
   	};
    
    private View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
           Button touchedButton = (Button) v.findViewById(v.getId());
               switch (event.getAction()) {
                   case MotionEvent.ACTION_DOWN:
                   case MotionEvent.ACTION_MOVE:
                       touchedButton.setTextColor( Color.DKGRAY );
                   	break;
                   	default:
                   	    touchedButton.setTextColor( Color.DKGRAY );
                   break;
                   }
           		// Returning false leaves the event unconsumed, so the click listeners still fire.
           		return false;
           	}
    };
    
    private View.OnClickListener backEvent = new View.OnClickListener() 
	{
		// Leaves without saving and reports RESULT_CANCELED.
		public void onClick(View v)
		{
	        EditServer.this.setResult(Activity.RESULT_CANCELED);
	        EditServer.this.finish();
		}         	
	};
	
	private CompoundButton.OnCheckedChangeListener showPwdCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() 
   	{
   		@Override
   		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   		{
   			btnPwdShow.setChecked(isChecked);
   			// Switches between plain and masked text, then moves the cursor back to the end of the
   			// password.
   			if(userPasswordEditText!=null && userPasswordEditText.getText().length() > 0 ){
   				if(isChecked)
   					userPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
   				else
   					userPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
   					
   				userPasswordEditText.setSelection((userPasswordEditText.getText().toString().length()));
   			}
   		}
   	};
	
    /**
     * Ticking SSL writes SSLON into the port field and unticking writes SSLOFF. The port watcher
     * then copies the value to both detail fields.
     */
    private CompoundButton.OnCheckedChangeListener portChange = new CompoundButton.OnCheckedChangeListener() 
    {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(isChecked){
				editPort.setText(SSLON);
			}else{
				editPort.setText(SSLOFF);
			}
		}
	};
	

	/**
	 * Checks every required field, reading each into its member string. Each failure appends one
	 * line to the message, so the user sees all problems in a single dialog. If every check passes
	 * it starts the save; otherwise it shows the dialog and returns null.
	 */
	private Server getServerEditText(){		
		String errorMessage = "";
		checkFlag = true;
		
		if( serverNameEditText != null && String.valueOf( serverNameEditText.getText() ).length() > 0 ){	
			serverName = String.valueOf( serverNameEditText.getText() );
			LogFlag.i("serverName", serverName);
		}
		else{
			errorMessage = errorMessage + getString(R.string.noServerName) + "\n";
			LogFlag.i("Create faild", "No server name");
			checkFlag = false;
		}
		
		if( serverHostEditText != null && String.valueOf( serverHostEditText.getText() ).length() > 0 ){		
			serverHost = String.valueOf( serverHostEditText.getText() );
			// Spaces are removed anywhere in the host. For example, "nas .local" becomes
			// "nas.local".
			serverHost = serverHost.replaceAll(" ", "");
			LogFlag.i("serverHost", serverHost);
		}
		else{
			errorMessage = errorMessage + getString(R.string.noServerHost) + "\n";
			LogFlag.i("Create faild", "No serverHost");
			checkFlag = false;
		}
		
		if( userNameEditText != null && String.valueOf( userNameEditText.getText() ).length() > 0 ){		
			userName = String.valueOf( userNameEditText.getText() );
			LogFlag.i("userName", userName);
		}
		else{
			errorMessage = errorMessage + getString(R.string.noUsername) + "\n";
			LogFlag.i("Create faild", "No userName");
			checkFlag = false;
		}
		
		// An empty password is accepted. Only a missing view counts as an error.
		if( rememberPasswordBox != null ){
			boolean flag = rememberPasswordBox.isChecked();
			if( flag )	rememberPassword = requestON;
			else		rememberPassword = requestOFF;
		}
		if( userPasswordEditText != null ){
            if( String.valueOf( userPasswordEditText.getText() ).length() > 0 ){		
                userPassword = String.valueOf( userPasswordEditText.getText() );
            }else{
                userPassword = "";
            }
        }
		else{
			errorMessage = errorMessage + getString(R.string.noPassword) + "\n";
			LogFlag.i("Create faild", "No userPassword");
			checkFlag = false;
		}
		
		if( useSSLBox != null ){
			boolean flag = useSSLBox.isChecked();
			if( flag )		useSSL = requestON;
			else			useSSL = requestOFF;
		}					
		
		if( String.valueOf(serverHostEditText.getText()) == serverHostOrig )
			oldServerHost = true;
		else
			oldServerHost = false;
		
		
		if( serverLocalEditText != null && String.valueOf( serverLocalEditText.getText() ).length() > 0 && oldServerHost){								
			local_ips.clear();
			local_ips.put(String.valueOf( serverLocalEditText.getText()), String.valueOf( serverLocalEditText.getText()));
		}	
		
		if( serverMycloudEditText != null && String.valueOf( serverMycloudEditText.getText() ).length() > 0 && oldServerHost){								
			mycloudnas = String.valueOf( serverMycloudEditText.getText());
		}
		
		if( serverDDNSEditText != null && String.valueOf( serverDDNSEditText.getText() ).length() > 0  && oldServerHost){								
			ddns = String.valueOf( serverDDNSEditText.getText());
		}
		
		if( serverExternalEditText != null && String.valueOf( serverExternalEditText.getText() ).length() > 0 && oldServerHost){								
			external_ip = String.valueOf( serverExternalEditText.getText());
		}
		
		if( lan_port_edit != null && String.valueOf( lan_port_edit.getText() ).length() > 0 ){
			lanPort = String.valueOf(lan_port_edit.getText());
		}
		else{
			errorMessage = errorMessage + getString(R.string.no_lanPort) + "\n";
			checkFlag = false;
		}
		
		if( internet_port_edit != null && String.valueOf( internet_port_edit.getText() ).length() > 0 ){
			internetPort = String.valueOf(internet_port_edit.getText());
		}
		else{
			errorMessage = errorMessage + getString(R.string.no_internetPort) + "\n";
			checkFlag = false;
		}
		
		// An empty port field is allowed only while the detail row is shown. The port then falls
		// back to the default for the SSL state, for example "443" when SSL is ticked.
		if( editPort != null && String.valueOf( editPort.getText() ).length() > 0 ){	
			port = String.valueOf( editPort.getText() );
		}else if (port_layout.getVisibility()==View.GONE){
			if(useSSLBox.isChecked()){
				port=defaultPortSSL;
			}else{
				port=defaultPort;
			}
		}
		else{
			errorMessage = errorMessage + getString(R.string.noPort) + "\n";
			LogFlag.i("Create faild", "No userPort");
			checkFlag = false;
		}
		
				

		// loginRefresh is set to "" or "1" from oldServerHost before the save starts.
		if( checkFlag ){			
			if(oldServerHost)
				loginRefresh = "";
			else
				loginRefresh = "1";
				
			onDone();
		}
		else{										
			// Resets the Done button's text color before reporting the errors.
			btnDone.setTextColor(getResources().getColor( R.color.notebook_title ) );
			alarm( errorMessage, getCurrentFocus());
			return null;
		}															
				
		return mServer;
	}
	
	/**
	 * Hides the keyboard, gives the save a fresh random ServerId, and runs the write off the UI
	 * thread.
	 */
	private void onDone()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(serverNameEditText.getWindowToken(), 0);

		ServerId = UUID.randomUUID().toString();

	    new settingTask().execute();		
	}
	
	/**
	 * Compares the given id with the one saved in the "qfile_preferences" preferences. On a change
	 * it saves the new id and deletes each entry directly inside the cache directory.
	 */
	public void checkServer( String serverID ){
        String compare = getSharedPreferences("qfile_preferences",Context.MODE_PRIVATE).getString("serverID", "");
        if( !serverID.toString().equals(compare.toString()) ){        	
        	getSharedPreferences("qfile_preferences",Context.MODE_PRIVATE).edit().putString("serverID", serverID).commit();
	        File[] files = getCacheDir().listFiles();
	        for (File f : files) {
	        	f.delete();
	        }
        }
	}
   	
	@Override
	protected void onResume(){
	    super.onResume();    
	    // The wake lock is taken on resume and released on pause, so it is held only while this
	    // screen is in the foreground.
	    CommonFunctions.acquireWakeLock(EditServer.this);
	}

	@Override
	protected void onPause(){
	    super.onPause();    
	    CommonFunctions.releaseWakeLock();
	}

    /**
     * Shows a dialog that cannot be cancelled, titled with the app name, with a single OK button
     * that only dismisses it.
     */
    private void alarm( String str, View v )
    {
    	new AlertDialog.Builder( EditServer.this )
    	.setCancelable( false )
    	.setTitle( getResources().getString(com.zendavel.common.R.string.app_name) )
    	.setMessage( str )
    	.setPositiveButton( getResources().getString( R.string.str_ok ), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick( DialogInterface dialog, int which ) {
    			dialog.dismiss();    			    		
    		}
    	} )
    	.create()
    	.show();
    }
    
    /**
     * Saves the form in the background, then finishes the activity with the resulting settings id.
     */
    public class settingTask extends AsyncTask<Integer, Integer, Integer> {
		ProgressDialog mDialog = null;
		@Override
		protected void onPreExecute() {
		    
		    mDialog = new ProgressDialog(EditServer.this);
		    mDialog.setMessage(getResources().getString(R.string.Processing));     
		    // Cancelling the dialog only dismisses it. The task keeps running and still finishes
		    // the activity.
		    mDialog.setCancelable(true);
		    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    if (mDialog != null &&!EditServer.this.isFinishing()) 
		    {
		        mDialog.show();
		    }
		}

		@Override
		protected Integer doInBackground(Integer... urls) {			
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formattedDate = df.format(c.getTime());
			
			// The map keys are the names the writer reads. The "ori" values let it find the entry
			// being edited, and they are empty for new and UPnP servers.
			HashMap<String,String> data = new HashMap<String, String>();
			data.put("oriServerName", oriServerName);
			data.put("oriServerHost", oriServerHost);
			data.put("oriUsername", oriUsername);
			data.put("serverName", serverName);
			data.put("serverHost", serverHost);
			data.put("userName", userName);
			data.put("port", port);
			data.put("userPassword", userPassword);
			data.put("useSSL", useSSL);
			data.put("rememberPassword", rememberPassword);			
			data.put("formattedDate", formattedDate);
			data.put("ServerId", ServerId);
			data.put("webPort", port);
			data.put("defaultPort", defaultPort);
			data.put("defaultPortSSL", defaultPortSSL);
			data.put("defaultWebPort", defaultPort);
			data.put("defaultWebPortSSL", defaultPortSSL);
			data.put("ServerModelName",oriServerModelName);
			data.put("lan_port",lanPort);
			data.put("internet_port",internetPort);
			data.put("host_used_port_type",String.valueOf(spinner.getSelectedItemPosition()));
			
			// In manual mode, a hidden detail row means the single port applies to both LAN and
			// internet. Equal detail ports become the main and web port, so LAN and internet
			// "8081" save port "8081". Different detail ports leave port as the single field's
			// text.
			if (auto_port_checkbox.isChecked()){
			    data.put("auto_port_checkbox","1");
            }else{
                data.put("auto_port_checkbox","0");
                
                if (port_detail_layout.getVisibility()==View.GONE){
                    data.put("lan_port",port);
                    data.put("internet_port",port);
                }else if (lanPort.equals(internetPort)){
                    data.put("port",lanPort);
                    data.put("webPort",lanPort);
                }
            }


			// Inserts or updates a row and returns its id, which the result extra carries back to
			// the caller.
			settingId = mCvalueToDbForEditServer.insertUpdateSettings(settingId, data);
			mAddServer = mCvalueToDbForEditServer.getmAddServer();
			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Returns RESULT_OK for an edit and RESULT_FIRST_USER for an add, both with
		 * FIELD_SETTINGS_ID.
		 */
		protected void onPostExecute(Integer result) {	
			if (mDialog != null && !isFinishing()) {
				mDialog.dismiss();
			}
			Bundle b = new Bundle();
			b.putInt( "FIELD_SETTINGS_ID", settingId );	
			Intent intent = new Intent();			
			intent.putExtras(b);
			if(!mAddServer)
				setResult(Activity.RESULT_OK, intent);
			else
				setResult(Activity.RESULT_FIRST_USER, intent);
			EditServer.this.finish();
					
	    	}
	}
    
	/**
	 * Generic dialog with only an OK button that dismisses it.
	 */
	private void showMessageAlarm( String title, String message, View view ) {
		new AlertDialog.Builder( EditServer.this ).setCancelable( false ).setTitle( title ).setMessage( message )
				.setPositiveButton( getResources().getString( R.string.str_ok ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				} ).create().show();
	}
	
	private void deleteServerConfirm(){
	    showDeleteServerConfirmAlarm();
	}
	
    /**
     * Created and given its database writer in onCreate. It must exist before any save or delete
     * runs.
     */
    private CvalueToDbForEditServer mCvalueToDbForEditServer;
	/**
	 * Asks for confirmation under the entry's name. OK deletes the settingId row, shows a toast,
	 * and finishes with RESULT_OK and no extras. The delete button is hidden for new and UPnP
	 * servers, so this only runs for a stored entry.
	 */
	private void showDeleteServerConfirmAlarm() {
		new AlertDialog.Builder( EditServer.this ).setCancelable( false ).setTitle( oriServerName )
		.setMessage( getResources().getString( R.string.confrimDelete ) )
		.setPositiveButton( getString( R.string.str_ok ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
                mCvalueToDbForEditServer.deleteSettings(settingId);
				Toast.makeText( EditServer.this, getResources().getString( R.string.deleteDone ), Toast.LENGTH_LONG ).show();
				dialog.dismiss();
				EditServer.this.setResult( Activity.RESULT_OK );
				EditServer.this.finish();
			}
		} ).setNegativeButton( getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		} ).create().show();
	}

}
