/*
 * Shows the servers saved in the settings table as a list and starts a login when one is tapped,
 * or when a local search returns a newly saved server. Each refresh goes through showServerList,
 * which rebuilds Server objects row by row with getServer and wires the adapter to three handlers
 * for tap, long press and the edit button. A long press stores the chosen server in
 * serverLongClick, which the action dialog and the delete confirmation then read, so that field
 * must be set before either dialog opens. Deletion runs as a background task and refreshes the
 * list when done.
 */
package com.zendavel.qnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zendavel.common.connectivity.TutkTunnelWrapper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.debug.DebugToast;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.LogFlag;
import com.zendavel.login.common.LoginNas;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.servermanager.EditServer;
import com.zendavel.login.servermanager.SearchLocalServerList;
import com.zendavel.login.servermanager.ServerListAdapter;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.about.AboutQNotes;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.trial.LoginTrial;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends CommonActivity  {

	/**
	 * Set once in onCreate through setLoginNas; both login paths in this activity call it.
	 */
	private LoginNas mLoginNas;  
	
	// Dialog Option
	public static final int ITEM_REMOVE = 0;
	/**
	 * These values match the positions of the delete, edit and cancel labels in the items array of
	 * showFunctionConfirmDialog, so changing the order of either breaks the mapping.
	 */
	public static final int ITEM_EDIT = 1;
	public static final int ITEM_CANCEL = 2;
final public static int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0; 
/**
 * Request code for the local search screen; onActivityResult acts only on results that carry this
 * code.
 */
final public static int AUTO_SEARCH = 10; 

	public final int SERVER_DELETE_CONTENT = 0;
	public final int SERVER_EDIT_CONTENT = 1;
	
	/**
	 * Replaced with a fresh list from the database on every showServerList call.
	 */
	private ArrayList<Server> serverList=null;
	private ServerListAdapter mServerListAdapter;
	private ListView mServerListView;
	private Context m_context=null;
	private RelativeLayout	infoButton=null;
	
	/**
	 * Static, so one value is shared by all instances; volatile, so a write on one thread is seen
	 * by others.
	 */
	public static volatile boolean useAutoLogin = false;

	/**
	 * Server picked by the last long press; read later by the action dialog, the delete
	 * confirmation and the ServerDelete task.
	 */
	private Server serverLongClick;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qnap_login_layout_server_login);

        m_context = this;
        
        // Both the row and its button are wired to the same listener, so either tap opens the
        // local search.
        final RelativeLayout addServer = (RelativeLayout) findViewById(R.id.addServer_layout);
        addServer.setOnClickListener(autoSearchServerEvent);
        
        final ImageButton addServerButton = (ImageButton)findViewById(R.id.addServer);
        addServerButton.setOnClickListener(autoSearchServerEvent);
        
        final RelativeLayout getTrialLayout = (RelativeLayout) findViewById(R.id.trail_layout);
        getTrialLayout.setOnClickListener(getTrialEvent);
        
        final ImageButton trailButton = (ImageButton)findViewById(R.id.trialButton);
        trailButton.setOnClickListener(getTrialEvent);
        
        infoButton = (RelativeLayout)findViewById(R.id.loginInfo);
        infoButton.setOnClickListener(infoClickListener);
        
        mServerListView = (ListView)findViewById(R.id.realServerListView);
        // mServerListView must be assigned before this call, because showServerList sets its
        // adapter.
        showServerList();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Logging and debug toasts are switched on only for builds marked debuggable.
        DebugLog.setEnable((this.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        DebugToast.setEnable((this.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // LoginNas gets refreshServerListHandler so it can make this screen reload the list by
        // sending it a message.
        setLoginNas(new LoginNas(m_context, SelServer, refreshServerListHandler));
        
        // keep exactly one reference on the tunnel singleton
        for(int i=TutkTunnelWrapper.getmReferenceCount();i<=0;i=i+1)
        	TutkTunnelWrapper.acquireSingletonObject();
        // The loop above runs while i is at most zero, so a count of 0 gives one acquire and a
        // count of -1 gives two. This loop reads the count again and releases down to one, so a
        // count of 3 gives two releases.
        for(int i=TutkTunnelWrapper.getmReferenceCount();i>1;i=i-1)
        	TutkTunnelWrapper.releaseSingletonObject();
    }

    @Override
	protected void onDestroy()
	{   
		// Pushes the server list to the shared controller before the activity is torn down.
		CommonResource.getServerController().updateServerList();
		super.onDestroy();
		DebugLog.log("onDestroy");
	}
    
    @Override
    protected void onResume(){
    	super.onResume();
    	
    	// Joining the parent and the name yields the storage directory itself, so the targets are
    	// Qnotes/thumb and Qnotes/temp under it.
    	File SDCard = Environment.getExternalStorageDirectory();
	   	File thumbPath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/" + "thumb");
	   	File tempPath = new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/" + "temp");
	   	FileUtility.deleteFile(thumbPath);
	   	FileUtility.deleteFile(tempPath);
	   	
	   	// Each return to this screen discards the thumbnail and temp folders, non-uploaded data
	   	// and sync metadata, and stops SyncService2 before the list is reloaded.
	   	DBUtilityAP.deleteNonUploadData(m_context);
	   	DBUtilityAP.deleteAllSyncMeta(m_context);
	   	
		Intent srevice_intent = new Intent(m_context, SyncService2.class);
		stopService(srevice_intent);
		
		showServerList();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is reloaded first, so a server just saved by the search screen is already in
		// the list view when it is looked up below.
		showServerList();
		
		// Only result code 1 from the search screen leads to a login; any other result only
		// refreshes the list.
		if(requestCode == AUTO_SEARCH && resultCode == 1)
		{
			int   mSettingsID=-1;
			Server server;
			Bundle extras = data.getExtras();
		    mSettingsID  = extras.getInt("FIELD_SETTINGS_ID");
		    
		    // Matches by settings ID, not by position. Every row whose ID matches is logged in
		    // with true as the second argument, while a tap passes false.
		    for(int i=0;i<mServerListView.getCount();i++){
		    	server = (Server) mServerListView.getItemAtPosition(i);
		    	if( server.getSettingID() == mSettingsID )
		    	{
		    		mLoginNas.login(server, true);
		    	}
		    }
		}
	}
	
	protected void setLoginNas(LoginNas loginNas) {  
		mLoginNas = loginNas;  
	}  
	
	/**
	 * Any message posted here reloads the list, and its content is ignored.
	 */
	public Handler refreshServerListHandler = new Handler(){
		public void handleMessage(Message msg) {
			showServerList();
			Log.v("refreshServerListHandler","refreshServerListHandler");
		}
	};
	
	//get servers from database
    public ArrayList<Server> getServerList(){
    	ArrayList<Server> mList=new ArrayList<Server>();
    	Server newServer;
    	// Cursor over all settings rows; an empty table yields an empty list, which showServerList
    	// handles by hiding the view.
    	Cursor settingCur = DBUtilityAP.queryAllSettingsCursor(this);
    	
    	if (settingCur.getCount() > 0) {
			int i;
			// Each pass reads the current row and then advances, so a cursor with n rows becomes n
			// Server objects in cursor order.
			settingCur.moveToFirst();
			for (i = 0; i < settingCur.getCount(); i++) {
				
				newServer = new Server();
				newServer = getServer(settingCur,newServer);
				
				mList.add(newServer);
				settingCur.moveToNext();
			}
		}
    	
    	settingCur.close();
    	return mList;
    }
    
    //assign settings data into server
    public Server getServer(Cursor settingCur,Server newServer){
    	// Fills the given Server in place from the cursor's current row and returns that same
    	// object.
    	newServer.setName(settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
		newServer.setHost(settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
		newServer.setUsername(settingCur.getString(settingCur.getColumnIndex("Settings_User_Name")));
		// The stored password is passed through DBUtilityAP.pwdDecode before it is set.
		newServer.setPassword(DBUtilityAP.pwdDecode(settingCur.getString(settingCur.getColumnIndex("Settings_PWD"))));
		newServer.setPort(settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
		newServer.setSettingID(settingCur.getInt(settingCur.getColumnIndex("Settings_ID")));
		newServer.setRememberPassword(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
		newServer.setSSL(settingCur.getString(settingCur.getColumnIndex("Settings_UseSSL")));
		newServer.setID(settingCur.getString(settingCur.getColumnIndex("Settings_Server_ID")));
		newServer.setWebDavPort(settingCur.getString(settingCur.getColumnIndex("Settings_WebPort")));
		newServer.setNasAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));
		
		// Local IPs are parsed into a map only when the column is not null; otherwise the server
		// keeps whatever local IPs it already had.
		String lanIP = settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
		if(lanIP!=null){
			HashMap<String, String> nIPlist = newServer.ConverStringToIPList(lanIP);
			newServer.setLocalIP(nIPlist);
		}
		
		newServer.setMycloudnas(settingCur.getString(settingCur.getColumnIndex("Settings_MyCloudNas")));
		newServer.setDDNS(settingCur.getString(settingCur.getColumnIndex("Settings_DDNS")));
		newServer.setExternalIP(settingCur.getString(settingCur.getColumnIndex("Settings_External_IP")));
		newServer.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
		newServer.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
		// Only a stored 1 marks a trial server; 0 or any other value reads as false.
		newServer.setIsTrialVersion(settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion")) == 1 ? true : false);
		
		// Any nonzero value counts as true here, unlike the trial flag above.
		if(settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst")) == 0)
			newServer.setRememberLoginFirstPriority(false);
		else
			newServer.setRememberLoginFirstPriority(true);
		
		// An empty stored value is filled in: the current port is written back to the row and also
		// set on the server, so the next read finds it non-empty.
		if(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")).equals(""))
		{
			updatePortKeyInByUser(newServer);
			newServer.setPortKeyInByUser(newServer.getPort());
		}
		else
		{
			newServer.setPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")));
		}
		newServer.setDefaultPort(settingCur.getString(settingCur.getColumnIndex("Settings_Default_PORT")));
		newServer.setDefaultPortSSL(settingCur.getString(settingCur.getColumnIndex("Settings_Default_PORT_SSL")));
		
		// The web port value is checked for null first, and when it is null the field is left
		// untouched. An empty value is backfilled from the WebDAV port, the same way as the port
		// above.
		if(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser"))!=null) {
			if(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser")).equals(""))
			{
				updateWebPortKeyInByUser(newServer);
				newServer.setWebPortKeyInByUser(newServer.getWebDavPort());
			}
			else
			{
				newServer.setWebPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser")));
			}
		}
		
		newServer.setDefaultWebPort(settingCur.getString(settingCur.getColumnIndex("Settings_Default_WEBPORT")));
		newServer.setDefaultWebPortSSL(settingCur.getString(settingCur.getColumnIndex("Settings_Default_WEBPORT_SSL")));
		newServer.setModelName(settingCur.getString(settingCur.getColumnIndex("Settings_Nas_ModelName")));
		newServer.setDetectPortAuto(settingCur.getInt(settingCur.getColumnIndex("Settings_Detect_Port_Auto")));
		
		newServer.setInternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_Internal_Port")));
		newServer.setExternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_External_Port")));
		newServer.setHostUsedPortType(settingCur.getInt(settingCur.getColumnIndex("Settings_Used_Port_ByHost")));
		newServer.setLastConnectAddr(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectAddr")));
		newServer.setLastConnectPort(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectPort")));
		
		return newServer;
    }
    
    //query specific server settings data from database, return server
    public Server queryServerNewData(Server server){
    	// Reloads one row by settings ID and overwrites the passed server with it, so the returned
    	// object is the argument itself.
    	Cursor settingCur = DBUtilityAP.querySettingsCursor(m_context, server.getSettingID());
    	Server server1 = getServer(settingCur,server);
    	settingCur.close();
    	return server1;
    }
 
    private void showServerList(){
    	 serverList = getServerList();

         // A new adapter is built on each call and given the three handlers. With no servers the
         // view is only hidden, and the previous adapter stays attached.
         if (serverList.size()>0)
         {
         	mServerListAdapter = new ServerListAdapter(this, serverList);
         	mServerListAdapter.setServerMoreEditNotifyHandler(serverMoreEditHandler);
         	mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
         	mServerListAdapter.setLongClickItemNotifyHandler(longClickServerItemHandler);
         	mServerListView.setAdapter(mServerListAdapter);
         	mServerListView.setVisibility(View.VISIBLE);
         	mServerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         }
         else
         {
        	 if(mServerListView!=null)	mServerListView.setVisibility(View.GONE);
         }
    }
    
    public Handler clickServerItemHandler = new Handler(){
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			// arg1 carries the list position; positions at or past the current count, such as from
			// a list that has shrunk, are ignored.
			int position = msg.arg1;
			if (position < mServerListView.getCount()) {
	            	Server serverData = (Server)mServerListView.getItemAtPosition(position);
	            	// The server is reloaded from the database before login, so edits saved since
	            	// the list was built are used.
	            	serverData = queryServerNewData(serverData);
	    			mLoginNas.login(serverData,false);
            }
		}
	};
	
	public Handler serverMoreEditHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			int position = msg.arg1;
			if (position < mServerListView.getCount()) {
				Server server = ((Server)mServerListView.getItemAtPosition(position));
				if (server != null) {
					editServer(server);
				}
			}
		}
	};
	
	public Handler longClickServerItemHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			int position = msg.arg1;
			if (position < mServerListView.getCount()) {
            		// Stored for the dialogs, which run after this handler returns.
            		serverLongClick = ((Server)mServerListView.getItemAtPosition(position));
            		showFunctionConfirmDialog();
            }
			// The list is reloaded whether or not the position was in range.
			showServerList();
		}
	};
	
    public void updatePortKeyInByUser(Server server){
    	ContentValues settingsCV = new ContentValues();
    	settingsCV.put("Settings_PORT_KeyInByUser", server.getPort());
    	// The settings ID is joined into the selection, so the update touches only rows with that
    	// ID.
    	String selection = "Settings_ID = " + server.getSettingID();
       	m_context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
    }
    
    public void updateWebPortKeyInByUser(Server server){
    	ContentValues settingsCV = new ContentValues();
    	settingsCV.put("Settings_WEBPORT_KeyInByUser", server.getWebDavPort());
    	// Same row match as updatePortKeyInByUser, writing the WebDAV port instead.
    	String selection = "Settings_ID = " + server.getSettingID();
       	m_context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
    }
	
	public void editServer(Server server){
		LogFlag.d("Update server name:", server.getName());
		LogFlag.d("Update server ID:", server.getID());
		
		// The server is refreshed from the database and then given to EditServer in two ways:
		// through its static setter, and as bundle extras for ID, user name, password and settings
		// ID.
		Server server1 =  queryServerNewData(server);
		EditServer.setModifyServerInformation(server1);
        Intent intent = new Intent();
        intent.setClass(this, EditServer.class);
        intent.putExtra("server", SelServer); 
        Bundle bundle = new Bundle(); 
        bundle.putString("serverID", server1.getID());
        bundle.putString("userName", server1.getUsername());
        bundle.putString("password", server1.getPassword());
        bundle.putInt("settingId", server1.getSettingID());
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
	public void showFunctionConfirmDialog()
	{	
		// The order of these labels defines the item indices compared in the switch below.
		CharSequence[] items = {getResources().getString(R.string.delete),getResources().getString(R.string.edit),getResources().getString(R.string.cancel)};
		 
		// Alert
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		try
		{
			// If serverLongClick is null, the exception is caught and printed, and the dialog is
			// shown without a title.
			builder.setTitle(serverLongClick.getName());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	 	builder.setItems(items, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int item) {
	    	switch (item) {
	    		case ITEM_REMOVE:
	    			// Remove closes this dialog first and then opens the delete confirmation,
	    			// which reads serverLongClick again.
	    			dialog.dismiss();
	    			showServerRemoveConfirmDialog();
	    			break;
	    		case ITEM_EDIT:
	    			editServer(serverLongClick);
	    			break;
	    		case ITEM_CANCEL:
	    			dialog.cancel();
	    			break;
	    		}
	    	}
		});
	    builder.setCancelable(true);
	    Dialog dialog = builder.create();
	    dialog.show();

	}
	
	
	public void showServerRemoveConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(serverLongClick.getName())
		       .setMessage(getResources().getString(R.string.confrimDelete))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {  
		        	   // serverLongClick is read when OK is pressed and captured by the task, so a
		        	   // later long press does not change which server gets deleted.
		        	   new ServerDelete(serverLongClick).execute();
		           }
		       })
		       .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		Dialog dialog = builder.create();
	    dialog.show();
	}
    
	/**
	 * The Integer parameters and the result are not used; the settings ID of the captured server
	 * selects the row.
	 */
	public class ServerDelete extends AsyncTask<Integer, Integer, Integer> {
		private Server m_server;
		public ServerDelete(Server server){
			m_server = server;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Integer... urls) { 
			String filter = "Settings_ID = " + m_server.getSettingID();
			
			// The row is deleted only if this query finds it; a server that is already gone is
			// skipped.
			Cursor settingCur = getContentResolver().query(QNoteProvider.uriSettings, null, filter, null, null);
			if(settingCur.getCount() > 0)
				DBUtilityAP.deleteServerSetting(m_context, m_server.getSettingID());
			settingCur.close();
			
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Integer result) {		
			// Runs on the UI thread after the delete, so the list view can be rebuilt here.
			showServerList();
			
			Toast.makeText(LoginActivity.this,getResources().getString(R.string.deleteDone),Toast.LENGTH_LONG).show();
		}
	}
	
	private View.OnClickListener infoClickListener = new View.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(m_context, AboutQNotes.class);
			// REORDER_TO_FRONT brings an existing about screen to the front instead of stacking a
			// second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			m_context.startActivity(intent);
		}
	};
	
	// search local server
	private View.OnClickListener autoSearchServerEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent();
			intent.putExtra("server", SelServer);
            intent.setClass(LoginActivity.this, SearchLocalServerList.class);
        	// AUTO_SEARCH lets onActivityResult recognise the result and log into the chosen
        	// server.
        	startActivityForResult(intent,AUTO_SEARCH);
		}
    	
    };
    
    final private View.OnClickListener getTrialEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The trial server carries only a name and user name from resources plus the trial
			// flag; LoginTrial takes it from there.
			Server server = new Server();
			server.setName(m_context.getResources().getString(R.string.trial_nas_name));
			server.setUsername(m_context.getResources().getString(R.string.trial_user_name));
			server.setIsTrialVersion(true);
			
			LoginTrial loginTrial = new LoginTrial(m_context);
			loginTrial.doLoginTrial(server);
		}
    	
    };
}
