/*
 * Finds servers on the local network over UDP, lists each distinct responder, and lets the user
 * open one in EditServer or add one by hand. UDPControllPoint hands each received packet to
 * mPacketReceivedEvent, which stamps it with the current mScanId and queues it on a background
 * HandlerThread. That thread parses discovery replies into Server entries in serverList, then
 * pings updateServerListHandler on the main thread to rebuild the rows. A ten-second
 * waitResultRunnable shows the warning layout and stops the listener if nothing was found. reScan
 * bumps mScanId and flushes queued work so that late packets from an earlier scan are dropped.
 */
package com.zendavel.login.servermanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.CommonFunctions;
import com.zendavel.login.common.LogFlag;
import com.zendavel.login.mediacenter.component.AutoScanAdapter;
import com.zendavel.login.servermanager.component.PacketReceivedEvent;
import com.zendavel.login.servermanager.component.PacketReceivedEventParam;
import com.zendavel.login.servermanager.component.UDPControllPoint;
import com.zendavel.login.udp.util.Protocols;
import com.zendavel.login.vo.Server;
import com.zendavel.login.vo.ServerDeviceItem;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.cybergarage.upnp.UPnP;

public class SearchLocalServerList extends CommonActivity 
{  
	/**
	 * Request code used by both paths that open EditServer; onActivityResult acts only on results
	 * carrying it.
	 */
	public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
	
	private Handler handler = new Handler();	
	
	/**
	 * Id of the only dialog onCreateDialog builds; any other id yields a null dialog.
	 */
	public static final int DIALOG_CONFIRM_GOTOCONFIGURE = 1;	
	
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static Context m_context=null;
	
	/**
	 * Servers found in the current scan. It stays null until the parse thread creates it on the
	 * first reply. It is written on the parse thread and read on the main thread, and its
	 * iterations and mutations lock the list itself.
	 */
	private ArrayList<Server> serverList = null;
	/**
	 * Row maps bound to the adapter. The same list instance is cleared and refilled on each
	 * update, so notifyDataSetChanged sees the new rows.
	 */
	ArrayList<HashMap<String, Object>> mFolderTitleList = null;
	
	/**
	 * Replaced with a new instance on every scan.
	 */
	UDPControllPoint udpControllPoint = null;		

	private ListView listView = null;
	
	AutoScanAdapter mServerListAdapter = null;
	
	private TextView emptyTextView = null;
		
	private RelativeLayout warningLayout = null;
	private RelativeLayout mProgressLayout;
	
	Handler createhandler = new Handler();
		    
	private HandlerThread mParsePacketHandlerThread = null;
	private Handler mParsePacketHandler = null;
	/**
	 * Incremented by reScan on the main thread and read on the parse thread, hence volatile; each
	 * queued packet carries the value it had when the packet arrived.
	 */
	private volatile int mScanId = 0;
	
	Server serverSelected = null;
	private String webURLString = "";
	
	/**
	 * Defaults substituted when a reply carries a non-positive port value.
	 */
	public static final int DEFAULT_ADMIN_WEB_PORT = 8080;
	public static final int DEFAULT_ADMIN_WEB_PORT_SSL = 443;
	public static final int DEFAULT_ADMIN_WEBSERVER_PORT = 80;
	public static final int DEFAULT_ADMIN_WEBSERVER_PORT_SSL = 8081;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        m_context = this;
        setContentView(R.layout.qnap_login_activity_search_local_server_list);
        // Limits UPnP to IPv4 addresses before any discovery starts.
        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
		RelativeLayout reflesh =(RelativeLayout)findViewById(R.id.btnReflesh_autoscan);		     
		reflesh.setOnClickListener(rescanServer);
        
        mProgressLayout = (RelativeLayout)findViewById(R.id.progressLayout);
        warningLayout = (RelativeLayout)findViewById(R.id.warningLayout);
        listView = (ListView) findViewById(R.id.AutoSearchedServerListView);

        listView.setLongClickable(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);
        
        // Blank selectable footer row placed after the server rows.
        emptyTextView =  new TextView(this);
		emptyTextView.setOnClickListener(null);
		emptyTextView.setText(" ");
		listView.addFooterView(emptyTextView, null, true);
        
        ImageButton addServerButton = (ImageButton)findViewById(R.id.manualAddServerButton);
        addServerButton.setOnClickListener(addServerEvent);
        RelativeLayout addServerLayout =(RelativeLayout)findViewById(R.id.addServer_layout);
		addServerLayout.setOnClickListener(addServerEvent);
		
		// Starts in the searching state: only the progress layout shows until a reply arrives or
		// the timeout runs.
		listView.setVisibility(View.GONE);		
		warningLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);        
                      		
        // Creates the parse thread at most once per instance; onDestroy quits its looper.
        if(mParsePacketHandlerThread == null && mParsePacketHandler == null )
		{
			mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");                                                                              
		    mParsePacketHandlerThread.start();
			
			// Runs on the background looper, so parsing never blocks the UI, and it posts to
			// updateServerListHandler instead of touching views.
			mParsePacketHandler =  new Handler(mParsePacketHandlerThread.getLooper()){
				
			@Override
            public void handleMessage(Message msg)
            {
               PacketReceivedEventParam PRE = (PacketReceivedEventParam)msg.obj;
               if(PRE != null)
               {
              	 byte[] buf = PRE.getByteArrayData();
              	 if(buf != null)
              	 {
              		byte[] tagBuf;
              		// Only discovery replies are parsed; packets with any other command id are
              		// ignored.
              		if(Protocols.getCmdHeaderCommandId(buf) == Protocols.CMD_DISCOVERY_REPLY)
             		{           				
             			String localAddress = PRE.getLocalAddress();
             			localAddress = localAddress.substring(localAddress.indexOf("/")+1,localAddress.length());
             			DebugLog.log("address: "+ localAddress);
             			
             			// A fresh 1024-byte buffer per tag keeps a shorter value from inheriting
             			// bytes of the previous one. The String spans all 1024 bytes, and trim()
             			// strips the trailing NUL padding because it removes every char up to
             			// U+0020.
             			tagBuf = new byte[1024];
             			Protocols.getTagData(buf, buf.length, Protocols.TAG_SERVER_NAME, tagBuf, tagBuf.length);

             			String serverName =  new String(tagBuf, 0, tagBuf.length);
             			DebugLog.log("Server name: " + serverName.trim());
             			
             			tagBuf = new byte[1024];
             			Protocols.getTagData(buf, buf.length, Protocols.TAG_DISPLAY_MODEL_NAME, tagBuf, tagBuf.length);
             			String modelName =  new String(tagBuf, 0, tagBuf.length);
             			DebugLog.log("DisplayModel Name: " + modelName.trim());
             			
             			// Fall back to the plain model name when no display model name is sent
             			if(modelName.trim().equals(""))
             			{
             				tagBuf = new byte[1024];
             				Protocols.getTagData(buf, buf.length, Protocols.TAG_MODEL_NAME, tagBuf, tagBuf.length);

             				modelName =  new String(tagBuf, 0, tagBuf.length);
                 			DebugLog.log("Model Name: " + modelName.trim());
             			}
             			

             			
             			// The header MAC value serves as the server's identity for duplicate
             			// detection below.
             			String preamble = Protocols.getCmdHeaderMacAddress(buf);
             			
             			int isConfigured = Protocols.getTagDataInt(buf, buf.length, Protocols.TAG_CONFIGURED);
             			DebugLog.log("Server is configured: " + isConfigured);
             			
             			for(int i =0; i < tagBuf.length ; i++)
             				tagBuf[i]=(byte) 0;
             			
             			// A non-positive result falls back to the default; for example, 0 becomes
             			// 8080. The other three ports follow the same rule with their own
             			// defaults.
             			int adminPortNumber = Protocols.getTagDataInt(buf, buf.length, Protocols.TAG_ADMIN_PORT);
             			if(adminPortNumber <= 0)
             				adminPortNumber = DEFAULT_ADMIN_WEB_PORT;
             			DebugLog.log("Server port: " + adminPortNumber);
             			             			
             			int adminPortNumberSSL = Protocols.getTagDataInt(buf, buf.length, Protocols.TAG_ADMIN_PORT_SSL);
             			if(adminPortNumberSSL <= 0)
             				adminPortNumberSSL = DEFAULT_ADMIN_WEB_PORT_SSL;
             			
             			int adminWebPortNumber = Protocols.getTagDataInt(buf, buf.length, Protocols.TAG_WEB_PORT);
             			if(adminWebPortNumber <= 0)
             				adminWebPortNumber = DEFAULT_ADMIN_WEBSERVER_PORT;
             			
             			int adminWebPortNumberSSL = Protocols.getTagDataInt(buf, buf.length, Protocols.TAG_WEB_PORT_SSL);
             			if(adminWebPortNumberSSL <= 0)
             				adminWebPortNumberSSL = DEFAULT_ADMIN_WEBSERVER_PORT_SSL;
             			             			             			
                        // A reply whose preamble matches any listed server is a repeat answer and
                        // is not added again.
                        boolean isSameDVS = false;   
       		         
             			// The list must exist before the synchronized block below, because it is
             			// also the lock object.
             			if(serverList == null)
             				serverList = new ArrayList<Server>();
             			else if(serverList.size() > 0)
             			{
             				synchronized(serverList)
             				{
		   	         			for(Server si : serverList)
		   	         			{	   	         		
		   	         				String serverPreamble = si.getPreamble(); 
		   	         				if(serverPreamble.equals(preamble))
		   		         				isSameDVS = true;
		   	         			}
             				}
	         			}
             			
             			ArrayList<byte[]> macList = Protocols.getMacAddressListInBytes(buf);
             			
             			if(!isSameDVS)
             			{
             				ServerDeviceItem SDI = new ServerDeviceItem(serverName.trim(), localAddress.toString(), isConfigured, adminPortNumber, adminPortNumberSSL, adminWebPortNumber, adminWebPortNumberSSL, macList, preamble, modelName.trim());
             				
	      	         	   // arg1 holds the scan id from when the packet arrived. If reScan ran
	      	         	   // since then, the entry is dropped: a packet tagged 0 that is parsed
	      	         	   // after mScanId became 1 is discarded.
	      	         	   synchronized(serverList)
		         	   	   {
		      	           	  if(msg.arg1 == mScanId)
		      	           	      serverList.add(new Server(SDI.getServerName(), SDI.getLocalAddress(), SDI.getIsConfigured(), Integer.toString(SDI.getAdminPortNumber()), Integer.toString(SDI.getAdminPortNumberSSL()), Integer.toString(SDI.getAdminWebPortNumber()), Integer.toString(SDI.getAdminWebPortNumberSSL()), SDI.getPreamble(), SDI.getModelName()));
		      	
		                   }                     
            		
             			}
	                    
             			// Sent even when nothing was added; the receiver does nothing while the
             			// list is empty.
             			updateServerListHandler.sendEmptyMessage(0);
             		}
              	 }
               }	
          }
		};	
	  }
                                           
       // Starts listening and arms the ten-second timeout. If startup throws, the listener is
       // stopped and the timeout runs at once, so the warning shows.
       try
       {
    	  udpControllPoint = new UDPControllPoint(); 	   
	   	  udpControllPoint.asyncStart(mPacketReceivedEvent);
	   	  handler.postDelayed(waitResultRunnable, 10*1000);
       }
       catch(Exception e)
       {
    	   e.printStackTrace();
    	   if(udpControllPoint != null)
    		   udpControllPoint.asyncStop();
    	   handler.post(waitResultRunnable);
       }
    }
    
    /**
     * Created on the main thread, so it may touch views. It leaves the searching state only once
     * at least one server exists.
     */
    private Handler updateServerListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            if(serverList != null && serverList.size() > 0)
            {
            
                mProgressLayout.setVisibility(View.GONE);
                warningLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                
            	updateUPNPServerListView();
            }
        }
    };

    @Override
    protected void onDestroy()
    {
	  	if(udpControllPoint != null)
	  	{
		  // The listener is stopped before the parse looper quits, so no further packets are
		  // queued.
		  udpControllPoint.asyncStop();
		  udpControllPoint = null;	  		
	  	}
	  	
	  	if(mParsePacketHandler != null && mParsePacketHandlerThread != null)
	  	{
		  mParsePacketHandler.removeCallbacks(mParsePacketHandlerThread);
		  // Clearing the field before quitting makes the guard in onCreate see no thread. Quitting
		  // the looper ends the parse thread and discards its queued packets.
		  HandlerThread destroyThread = mParsePacketHandlerThread;
		  mParsePacketHandlerThread = null;
		  destroyThread.getLooper().quit();         	  
	  	}
		
		super.onDestroy();
    }
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
        // The wake lock is held only while the activity is in the foreground and is released again
        // in onPause.
        CommonFunctions.acquireWakeLock(this);	    	
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();    
    	
        CommonFunctions.releaseWakeLock();
    	
        System.gc();
    }  
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// RESULT_OK and RESULT_FIRST_USER from EditServer are forwarded to this activity's caller
		// with their data, and this screen closes. Any other result code leaves the user on the
		// list.
		if ( requestCode == REQUESTCODE_ADDSERVERFROMSERVERSEARCH ) 
		{     
			if (resultCode == RESULT_OK) 
			{
				setResult(RESULT_OK, data);  
				finish();
			}	
			
			if (resultCode == RESULT_FIRST_USER) 
			{
				setResult(RESULT_FIRST_USER, data);  
				finish();
			}
		}
	}
	
	/**
	 * Stamps each packet with the scan id at receipt time, so the parse thread can tell whether a
	 * rescan happened before parsing.
	 */
	private PacketReceivedEvent mPacketReceivedEvent = new PacketReceivedEvent()
	{
	    @Override
	    public void fire(PacketReceivedEventParam param)
	    {
	 	   if(param != null)
	 	   {
	 	       Message msg = Message.obtain();
	 		   if(msg != null)
	 		   {
	 			   // what is 0 so that removeMessages(0) in reScan can flush queued packets.
	 			   msg.what = 0;
	 			   msg.arg1 = mScanId;
	 			   msg.obj =param;
	 			   if(mParsePacketHandler != null)
	 			   {
	 			   	DebugLog.log("mParsePacketHandler.sendMessage()");
	 				mParsePacketHandler.sendMessage(msg);
	 			   }
	 		   }
	 	   }
	    }
	};
	
	/**
	 * The timeout acts only when no server was found; otherwise the list stays and the listener
	 * keeps running.
	 */
	private Runnable waitResultRunnable = new Runnable() 
	{
        @Override
        public void run() {
        	
        	if(serverList == null || serverList.isEmpty())
        	{
        	
	        	listView.setVisibility(View.GONE);
	        	mProgressLayout.setVisibility(View.GONE);
	        	warningLayout.setVisibility(View.VISIBLE);	        	
	        	
	        	if(udpControllPoint != null)
	        		udpControllPoint.asyncStop();	        	
        	}    		
        }
    };
	
	/**
	 * The order matters: stop the listener, cancel the timeout, flush queued packets and UI
	 * updates, then bump mScanId before clearing. That way a packet already being parsed fails its
	 * id check instead of landing in the emptied list. A new listener and timeout are started
	 * last.
	 */
	private void reScan()
	{
		listView.setVisibility(View.GONE);  		
		warningLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);        
        
    	if(udpControllPoint != null)
			udpControllPoint.asyncStop();
    	
    	if(handler != null)
    	    handler.removeCallbacks(waitResultRunnable);
    	
		if(mParsePacketHandler != null)
			mParsePacketHandler.removeMessages(0);
		
		if(updateServerListHandler != null)
        	updateServerListHandler.removeMessages(0);
		
		mScanId++;
		
		// Locks only when the list exists and has entries, because a null list cannot be locked.
		if(serverList != null && serverList.size() > 0)
		{
     	   synchronized(serverList)
    	   {
      		 serverList.clear();
      	   }  		
		}		
        
		if(mFolderTitleList != null && mFolderTitleList.size() > 0)
        	mFolderTitleList.clear();
        
		// Refreshes the adapter after mFolderTitleList is emptied, so the old rows disappear at
		// once.
		if(mServerListAdapter != null)
            mServerListAdapter.notifyDataSetChanged();
		
		try
	       {
	    	  udpControllPoint = new UDPControllPoint(); 	   
		   	  udpControllPoint.asyncStart(mPacketReceivedEvent);
		   	  handler.postDelayed(waitResultRunnable, 10*1000);
	       }
	       catch(Exception e)
	       {
	    	   if(udpControllPoint != null)
	    		  udpControllPoint.asyncStop();
	   								
	   		   e.printStackTrace();
	   		   handler.post(waitResultRunnable);
	       }
			
	}
	
	/**
	 * Rebuilds every row from serverList in list order, so a row's position matches its index in
	 * serverList. The map keys must match the from-array given to the adapter. The adapter is
	 * created and attached only once; later calls just notify it.
	 */
	private void updateUPNPServerListView()
	{
		if(listView != null )
		{     	    	 
		   if(mFolderTitleList == null) 
		   {
			   mFolderTitleList = new ArrayList<HashMap<String, Object>>();
		   }
		   else
		   {
			   mFolderTitleList.clear();
		   }
		   
		   // The only caller first checks that serverList is non-null, which this lock requires.
		   synchronized(serverList)
		   {
			   for(Server si : serverList)
	      	   {
				   HashMap<String,Object> folderMap = new HashMap<String, Object>();
				   folderMap.put("ItemTitle", si.getName());
				   folderMap.put("ItemHost", si.getHost());
				   folderMap.put("ItemModel", si.getModelName());
				   mFolderTitleList.add(folderMap);
	      	   }
		   }
	   
		   if(mServerListAdapter == null)
		   {
			   mServerListAdapter = new AutoScanAdapter(this, 
					   mFolderTitleList,
	       			   R.layout.qnap_login_listview_item_autoscan,	       			   
	       			   new String[] { "ItemTitle", "ItemHost", "ItemModel" },       			   
	       			   new int[] { R.id.tv_name_autoscan, R.id.tv_hostip, R.id.iv_icon_autoscan } );  
			   
			   mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
			   
			   listView.setAdapter(mServerListAdapter);
		   }
		   else
		   {
			   mServerListAdapter.notifyDataSetChanged();
		   }
		}
	}
	    
	/**
	 * The adapter sends the clicked row position in arg1. Because rows mirror serverList order,
	 * the position indexes serverList directly, and it is bounds-checked first.
	 */
	public Handler clickServerItemHandler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        
    		int position = msg.arg1;  
        	DebugLog.log("position: " + position);
        	
        	if(serverList != null && position < serverList.size())
        	{
        		serverSelected = serverList.get(position);
        		if(serverSelected != null)
        		{
        			// The chosen server goes to EditServer through its static setters, and
        			// serverID "UPNP" marks it as found by the search; the manual add path passes
        			// an empty serverID.
        			EditServer.setServerInformation(serverSelected);
                    EditServer.setModifyServerInformation(serverSelected);
        			
                    Intent it = new Intent();
                    it.setClass(SearchLocalServerList.this, EditServer.class);
                    it.putExtra("server", SelServer);
                    
                    Bundle b = new Bundle();
                    b.putString("serverID", "UPNP");
        			it.putExtras(b);   
        			
        			startActivityForResult(it,REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
        		}
        	}
	    }
	};
	
    private View.OnClickListener addServerEvent = new View.OnClickListener()
	{
    	@Override
    	public void onClick(View v) 
    	{			
    		LogFlag.i("Status", "Add server");
			
            Intent it = new Intent();
		    it.setClass(SearchLocalServerList.this,  EditServer.class);
            it.putExtra("server", SelServer);

            Bundle b = new Bundle();
            b.putString("serverID","");
			it.putExtras(b);   
			
			startActivityForResult(it,REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
		};
	 };    
    
    private View.OnClickListener backEvent = new View.OnClickListener()
	{
    	@Override
    	public void onClick(View v) 
    	{
    		try
    		{    			
    			// Simulates the back key; if that throws a NullPointerException, the activity just
    			// finishes.
    			onKeyDown(KeyEvent.KEYCODE_BACK, null);
    		}
    		catch(NullPointerException e)
    		{
    			finish();
    		}
		};
	 };	
	 
	 private View.OnClickListener rescanServer = new View.OnClickListener()
	 {
		 @Override
		 public void onClick(View v)
		 {
			 reScan();
		 }
	 };

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
		return super.onKeyDown(keyCode, event);
	 }
	 
	@Override
	 protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	    	    	    
    	switch(id) 
    	{		                
    		case DIALOG_CONFIRM_GOTOCONFIGURE:
    			// The dialog is built only when a server has been selected; otherwise null is
    			// returned.
    			if(serverSelected != null)
    			{
    				alertDialog
	        		.setTitle(serverSelected.getName())
	        		.setMessage(getResources().getString(R.string.str_configure))
				    .setCancelable(false)
				    .setPositiveButton(R.string.str_ok,
				    	new DialogInterface.OnClickListener() 
						{                    						
			    		    @Override
			    		    public void onClick(DialogInterface dialog, int id) 
			    		    {
				                    // Opens webURLString with an ACTION_VIEW intent, then closes
				                    // this screen.
				                    Uri uri = Uri.parse(webURLString); 
				                    Intent it = new Intent(Intent.ACTION_VIEW, uri); 
				                    it.putExtra("server", SelServer); 
				                    startActivity(it); 
				                    finish();
			    	       }
			        })
				    .setNegativeButton(R.string.cancel,
				    	new DialogInterface.OnClickListener() 
					    {
					    		@Override
					    		public void onClick(DialogInterface dialog, int id) 
					    		{                    	    
					    			 dialog.cancel();
					        	}
					   });
					   dialog = alertDialog.create();
    			}
    		break;
    		default:
    			dialog = null;
    		break;
    	}
		return dialog;	

     }	
}
