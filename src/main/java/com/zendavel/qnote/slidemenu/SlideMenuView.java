/*
 * Builds the app's slide-out navigation menu from a layout and wires each entry to the hosting
 * activity. Entries either call TabletMainActivity directly or relaunch it, and new-page entries
 * open the page editor in a default book and note. handleDefaultSettings chooses that default,
 * fills the recent-pages pager with its indicator buttons and sets up the sync or bind block, so
 * the host calls it before those entries are useful. The host also pairs registerSyncReceiver with
 * unregisterSyncReceiver to follow sync broadcasts and tag changes, and mutex guards the sync
 * views they share with the broadcast receiver. In trial mode a bind block reads the bound NAS row
 * from the settings table into a Server and logs in to it.
 */
package com.zendavel.qnote.slidemenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.login.common.LoginNas;
import com.zendavel.login.onlyappmaintain.AfterBindNasMachine;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginNoteStationForCookieAsync;
import com.zendavel.qnote.Logout;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.bookview.MenuAdapter;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.trial.BindActivity;
import com.zendavel.qnote.trial.UnBindAsyncTask;
import com.zendavel.qnote.utility.ModelUtility;
import com.zendavel.qnote.utility.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import com.zendavel.qnote.sync.SyncParameter;

public class SlideMenuView
{
	public static final int TOGGLE_WAIT_MILISEC = 500;
	/**
	 * Static, so it is shared by every menu instance; setLanguage compares the current default
	 * Locale against it and replaces it.
	 */
	private static Locale mLocale = null;
    //define BIND NAS
    private final int BIND_NAS = 10;
	/**
	 * Must be an Activity whose application is GlobalSettingsApplication; click handlers also cast
	 * it to SlidingFragmentActivity to close the menu.
	 */
	private Context m_context = null;
	private GlobalSettingsApplication loginInfo = null;
	private RelativeLayout slideMenuLayout = null;
	private Button slideMenuNewPage = null;
	private Button slideMenuAddPhoto = null;
	private Button slideMenuAddVoice = null;
	private Button slideMenuAttachment = null;
	private RelativeLayout slideMenuTag = null;
	private RelativeLayout slideMenuTemplate = null;
	private RelativeLayout slideMenuCalendar = null;
	private RelativeLayout slideMenuAllBooks = null;
	private RelativeLayout slideMenuTodoList = null;
	private RelativeLayout slideMenuFileList = null;
	private RelativeLayout slideMenuLogout = null;
	private RelativeLayout slideMenuLogout2 = null;
	private ViewPager slideMenuRecentViewPager = null;
	private TextView slideMenuSyncText = null;
	private TextView slideMenuNasName = null;
	private TextView slideMenuUserName = null;
	private TextView slideLineB = null;
	private TextView slideMenuTagCount = null;
	private TextView slideMenuBookCount = null;
	private RelativeLayout slideMenuSyncLayout = null;
	private RelativeLayout slideMenuBondLayout = null;
	private RelativeLayout slideMenuInstantBind = null;
	private Button btnSync = null;
	private ProgressBar syncProgressBar = null;
	private ImageView uploadImg = null;
	private Button btnBind = null;
	private RelativeLayout bindSetting = null;
	private TextView slideMenuBindText = null;
	/**
	 * Screen density factor, read in the constructor and used by getThumbPixel; stays -1 until
	 * then.
	 */
	private float density = -1;
	/**
	 * Width handed to every RecentPagerAdapter, computed in the constructor as six slide-button
	 * sizes in pixels.
	 */
	private int mWidth = -1;
	/**
	 * Recent pages shown in the pager; null until handleDefaultSettings loads it, so
	 * recoverRecentView should not run before that.
	 */
	private List<RecentMeta> list = null;
	/**
	 * Stays null until recoverRecentView first runs; updateRecentRead does nothing while it is
	 * null.
	 */
	private RecentPagerAdapter adapter = null;
	private RadioGroup radioGroup = null;
	private SyncBroadCastReceiver receiver = null;
	/**
	 * Guards receiver registration and the sync views, so register, unregister and onReceive never
	 * interleave their view updates.
	 */
	private Object mutex = new Object();
	/**
	 * Language at construction time; syncBlockProcess compares the sync service's language with it
	 * to decide whether to reset the status text.
	 */
	private String curLan = "";
	/**
	 * These action strings are matched literally in SyncBroadCastReceiver.onReceive, so the two
	 * places must stay identical.
	 */
	private IntentFilter syncStartFilter = new IntentFilter("sync_start_broadcast");
	private IntentFilter syncDoneFilter = new IntentFilter("sync_done_broadcast");
	private IntentFilter syncUpdateFilter = new IntentFilter("sync_update_broadcast");
	private IntentFilter syncReloginStartFilter = new IntentFilter("sync_relogin_start_broadcast");
	private IntentFilter syncReloginDoneFilter = new IntentFilter("sync_relogin_done_broadcast");
	private TagCountObserver tagCountObserver = null;
	/**
	 * -1 means no default note or book; doSlideAction and the template entry act only when both
	 * ids are zero or more.
	 */
	private int defaultNoteID;
	private int defaultBookID;
	private RelativeLayout photoBlock;
	private RelativeLayout voiceBlock;
	/**
	 * Throws ClassCastException if c is not an Activity or its application is not
	 * GlobalSettingsApplication.
	 */
	public SlideMenuView(Context c)
	{
		Log.d("DevTag","MODEL:"+ Build.MODEL);
		m_context = c;
		loginInfo = (GlobalSettingsApplication)((Activity)c).getApplication();
		defaultNoteID = -1;
		defaultBookID = -1;
		// Inflated without a parent; the host attaches the result returned by getView.
		slideMenuLayout = (RelativeLayout) ((Activity) m_context).getLayoutInflater().inflate(R.layout.slidemenu_layout, null);
		slideMenuNewPage = (Button)slideMenuLayout.findViewById(R.id.btn_new_page);
		slideMenuAddPhoto = (Button) slideMenuLayout.findViewById(R.id.btn_new_photo);
		slideMenuAddVoice = (Button)slideMenuLayout.findViewById(R.id.btn_new_voice);
		slideMenuAttachment = (Button) slideMenuLayout.findViewById(R.id.btn_attachment);
		slideMenuTag = (RelativeLayout)slideMenuLayout.findViewById(R.id.tag_block);
		slideMenuTemplate = (RelativeLayout)slideMenuLayout.findViewById(R.id.template_block);
		slideLineB = (TextView)slideMenuLayout.findViewById(R.id.slide_lineb);
		slideMenuCalendar = (RelativeLayout)slideMenuLayout.findViewById(R.id.calendar);
		slideMenuAllBooks = (RelativeLayout)slideMenuLayout.findViewById(R.id.all_books);
		slideMenuTodoList = (RelativeLayout)slideMenuLayout.findViewById(R.id.todoList);
		// On models where isTAS is true the photo and voice blocks are hidden; on other models
		// photoBlock and voiceBlock stay null.
		if(ModelUtility.isTAS())
		{
			photoBlock = (RelativeLayout)   slideMenuLayout.findViewById(R.id.photo_block);
			voiceBlock = (RelativeLayout)   slideMenuLayout.findViewById(R.id.voice_block);
			photoBlock.setVisibility(View.GONE);
			voiceBlock.setVisibility(View.GONE);
		}
		slideMenuFileList = (RelativeLayout)slideMenuLayout.findViewById(R.id.fileList);
		slideMenuLogout = (RelativeLayout)slideMenuLayout.findViewById(R.id.logout);
		slideMenuLogout2 = (RelativeLayout)slideMenuLayout.findViewById(R.id.logout2);
		slideMenuRecentViewPager = (ViewPager)slideMenuLayout.findViewById(R.id.recent_viewpager);
		radioGroup = (RadioGroup) slideMenuLayout.findViewById(R.id.recent_page_indicator_group);
		slideMenuSyncText = (TextView)slideMenuLayout.findViewById(R.id.slide_sync_text);
		slideMenuNasName = (TextView)slideMenuLayout.findViewById(R.id.nas_name);
		slideMenuUserName = (TextView)slideMenuLayout.findViewById(R.id.user_name);
		slideMenuTagCount = (TextView)slideMenuLayout.findViewById(R.id.tag_count);
		slideMenuBookCount = (TextView)slideMenuLayout.findViewById(R.id.book_count);
		slideMenuSyncLayout = (RelativeLayout)slideMenuLayout.findViewById(R.id.sidebar_sync_layout);
		slideMenuBondLayout = (RelativeLayout)slideMenuLayout.findViewById(R.id.sidebar_bind_layout);
		slideMenuInstantBind = (RelativeLayout)slideMenuLayout.findViewById(R.id.instant_bind);
		bindSetting = (RelativeLayout)slideMenuLayout.findViewById(R.id.slide_bind_setting);
		slideMenuBindText = (TextView) slideMenuLayout.findViewById(R.id.slide_binding_text);
		btnBind = (Button)slideMenuLayout.findViewById(R.id.btn_slide_binding);
		btnSync = (Button)slideMenuLayout.findViewById(R.id.btn_slide_sync);
		syncProgressBar = (ProgressBar)slideMenuLayout.findViewById(R.id.sync_progress);
		uploadImg = (ImageView)slideMenuLayout.findViewById(R.id.slide_upload);
		// The upload background is later cast to AnimationDrawable in registerSyncReceiver and
		// onReceive, so this resource must remain an animation list.
		uploadImg.setBackgroundResource(R.anim.upload);
		curLan = Locale.getDefault().getLanguage();
		if(loginInfo != null)
		{
			slideMenuNasName.setText(loginInfo.getNasName());
			slideMenuUserName.setText(loginInfo.getUserName());
			// The first tag count is the raw number of tag rows; updateTagCount later counts only
			// tags that have pages, so the number can drop once it runs.
			Cursor tagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());
			Cursor bookCur = DBUtilityAP.queryAllBooksCursor(m_context, loginInfo.getSettingID());
			slideMenuTagCount.setText(String.valueOf(tagCur.getCount()));
			// Trial mode shows the full row count, otherwise one less: 5 book rows show as 5 in
			// trial and 4 otherwise.
			if(loginInfo.getIsTrialVersion())
				slideMenuBookCount.setText(String.valueOf(bookCur.getCount()));
			else
				slideMenuBookCount.setText(String.valueOf(bookCur.getCount()-1));
			tagCur.close();
			bookCur.close();
		}
		
		// Each of the four action buttons closes the menu first and then asks doSlideAction to
		// open the editor with its page type.
		slideMenuNewPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(Parameter.TYPE_NEW_PAGE);
			}
		});

		slideMenuAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(Parameter.TYPE_CAMERA_PAGE);
			}
		});

		slideMenuAddVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(Parameter.TYPE_VOICE_PAGE);
			}
		});

		slideMenuAttachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				doSlideAction(Parameter.TYPE_ATTACHMENT_PAGE);
			}
		});

		slideMenuTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				// With TabletMainActivity as host the tag list is shown in place; any other host
				// relaunches TabletMainActivity with CLEAR_TOP, which does not itself call
				// showTagList.
				if (m_context instanceof TabletMainActivity){
					((TabletMainActivity) m_context).showTagList();
				} else {
					Intent intent = new Intent(m_context, TabletMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a default book and note the menu stays open and a dialog whose button
				// only dismisses it is shown instead.
				if (defaultNoteID >= 0 && defaultBookID >= 0){
					((SlidingFragmentActivity) m_context).toggle();
					if (m_context instanceof TabletMainActivity){
						((TabletMainActivity) m_context).showTemplate(defaultBookID, defaultNoteID);
					} else {
						Intent intent = new Intent(m_context, TabletMainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						m_context.startActivity(intent);
					}
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(R.string.no_default_setting_title);
					dialog.setMessage(R.string.no_default_setting_message);
					dialog.setPositiveButton(R.string.no_default_setting_confirm, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
						
					});
					dialog.show();
				}
			}
		});
		
		slideMenuCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				if (m_context instanceof TabletMainActivity){
					((TabletMainActivity) m_context).showCalendar();
				} else {
					Intent intent = new Intent(m_context, TabletMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
				}
			}
		});
		
		slideMenuAllBooks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity) m_context).showBookList(true);
				} else {
					Intent intent = new Intent(m_context, TabletMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
				}
			}
		});
		slideMenuTodoList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				if (m_context instanceof TabletMainActivity) {
					((TabletMainActivity) m_context).showTodoList();
				} else {
					Intent intent = new Intent(m_context, TabletMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
				}
			}
		});
		slideMenuFileList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				((SlidingFragmentActivity) m_context).toggle();
				if (m_context instanceof TabletMainActivity){
					((TabletMainActivity) m_context).showFileList();
				} else {
					Intent intent = new Intent(m_context, TabletMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					m_context.startActivity(intent);
				}
			}
		});

		
		
		slideMenuLogout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending modified sync rows or an ongoing relogin switch the dialog to the
				// data-loss warning.
				Cursor cur = DBUtilityAP.queryAllModifiedSyncData(m_context);
				// The plain confirmation appears only when there are no modified rows and no
				// relogin is running; the cursor is closed on both branches after its count is
				// read.
				if (cur.getCount() <= 0 && !SyncService2.isRelogin()){
					cur.close();
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(m_context.getResources().getString(R.string.logout));
					dialog.setMessage(m_context.getResources().getString(R.string.confirm_logout_msg));
					dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm_logout),  new AlertDialog.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int which) {
				        	  Logout.backToLoginActivity(m_context);
				          }
				      });
					dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), 
			          new AlertDialog.OnClickListener() {
			          	@Override
			          	public void onClick(DialogInterface dialog, int which) {
			          		
			          	}
			          });
					dialog.show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(m_context.getResources().getString(R.string.logout_data_lose));
					dialog.setMessage(m_context.getResources().getString(R.string.logout_data_lose_content));
					dialog.setPositiveButton(m_context.getResources().getString(R.string.confirm_logout),  new AlertDialog.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int which) {
				        	  // Queued sync tasks are recovered first, and the logout is posted to
				        	  // a Handler so backToLoginActivity runs after this click callback
				        	  // returns.
				        	  SyncService2.recoverAllQueueTask();
				        	  Handler handler = new Handler();
				        	  handler.post(new Runnable(){
								@Override
								public void run() {
									Logout.backToLoginActivity(m_context);		        	  
								}
				        	  });
				          }
				      });
					cur.close();
					dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), 
			          new AlertDialog.OnClickListener() {
			          	@Override
			          	public void onClick(DialogInterface dialog, int which) {
			          		
			          	}
			          });
					dialog.show();
				}
			}
		});

		slideMenuRecentViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Keeps the indicator in step with the pager by checking the radio button at the
			// selected page index.
			@Override
			public void onPageSelected(int position) {
				((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
			}

		});

		btnSync.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				// With the sync service running, a relogin is requested and a dump-meta action is
				// queued with "-1" ids; the cookie login task below runs either way.
				if(SyncService2.isServiceRunning()){
					SyncService2.tryRelogin();
					QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META,-1,-1);	
				}
				new LoginNoteStationForCookieAsync(loginInfo, m_context, (Activity)m_context).execute();
			}
		});
		
		slideMenuInstantBind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A bound NAS id above zero means a binding exists, so the menu logs in to that
				// NAS directly; otherwise it opens BindActivity to choose one.
				Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
				int bindNasID = DBUtilityAP.getFieldID(settingCur, "Settings_TargetBindNasID");
				settingCur.close();
				if(bindNasID>0){
					LoginNas loginNas = new LoginNas(m_context,null,null);
					loginNas.setAfterLoginNas(new AfterBindNasMachine(m_context,loginInfo));
					loginNas.login(getBoundServer(),false);
				}
				else{
					Intent intent = new Intent();
					intent.setClass(m_context, BindActivity.class);
					((Activity)m_context).startActivityForResult(intent, BIND_NAS);
				}
			}
		});
		
		bindSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The menu items are string resource ids: three entries when a NAS is bound, and
				// only select_bind_nas when none is.
				final ListView menu = (ListView) LayoutInflater.from(m_context).inflate(R.layout.custom_menu, null); 
				List<Integer> list = new ArrayList<Integer>();
				Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
				int bindNasID = DBUtilityAP.getFieldID(settingCur, "Settings_TargetBindNasID");
				settingCur.close();
				if(bindNasID>0)
				{
					list.add(R.string.sync_bind_nas_2);
					list.add(R.string.select_bind_nas);
					list.add(R.string.cancel_bind);
				}
				else
				{
					list.add(R.string.select_bind_nas);
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context); 
				MenuAdapter adapter = new MenuAdapter(m_context, R.layout.custom_menu_item, R.id.item_text, list);
				menu.setAdapter(adapter);
				menu.setBackgroundResource(0);
				dialog.setTitle(R.string.bind_setting);
				dialog.setView(menu); 
				final AlertDialog alert = dialog.show();
				menu.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						// The item view's tag is cast to Integer and matched against the string
						// ids used to build the list, so MenuAdapter must tag each row with its
						// id.
						int action = (Integer)view.getTag();
						// The dialog is dismissed before the chosen action starts, so a new login
						// or bind screen does not open under it.
						alert.dismiss();
						switch(action)
						{
							case R.string.sync_bind_nas_2:
								LoginNas loginNas = new LoginNas(m_context,null,null);
								loginNas.setAfterLoginNas(new AfterBindNasMachine(m_context,loginInfo));
								loginNas.login(getBoundServer(),false);
								
								break;
							case R.string.select_bind_nas:
								Intent intent = new Intent();
								intent.setClass(m_context, BindActivity.class);
								((Activity)m_context).startActivityForResult(intent, BIND_NAS);
								break;
							case R.string.cancel_bind:
								// After UnBindAsyncTask finishes it signals this Handler, which
								// redraws the bind block to show the unbound state.
								unBindAlertDialog(new Handler(){
									@Override
									public void handleMessage(Message msg) {
										syncBlockProcess();
									}
								});							
								break;
						}
					}
				});
			}
		});

		// Five off-screen pages match the five indicator buttons, so every recent page stays
		// built.
		slideMenuRecentViewPager.setOffscreenPageLimit(5);
		density = m_context.getResources().getDisplayMetrics().density;
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		((Activity) m_context).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// For example, a slide_btn_size of 40 px gives a width of 240 px for each recent-page
		// adapter.
		mWidth = m_context.getResources().getDimensionPixelSize(R.dimen.slide_btn_size) * 6;
		
		// Registered here and again in registerSyncReceiver, which unregisters it first so it is
		// never registered twice.
		tagCountObserver = new TagCountObserver();
		m_context.getContentResolver().registerContentObserver(QNoteProvider.uriTag, true, tagCountObserver);
	}

	@Override
	protected void finalize() throws Throwable{
		super.finalize();
	}
	
	/**
	 * Reads the bound NAS id from the trial settings, then copies that settings row column by
	 * column into a Server used for LoginNas.login.
	 */
	private Server getBoundServer(){
		Cursor cur = DBUtilityAP.queryTrialSettingsCursor(m_context);
		int bindNasID = DBUtilityAP.getFieldID(cur, "Settings_TargetBindNasID");
		cur.close();
		Cursor settingCur = DBUtilityAP.querySettingsCursor(m_context,bindNasID);
		Server newServer = new Server();
		newServer.setName(settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
		newServer.setHost(settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
		newServer.setUsername(settingCur.getString(settingCur.getColumnIndex("Settings_User_Name")));
		// The stored password goes through DBUtilityAP.pwdDecode before it is put on the Server.
		newServer.setPassword(DBUtilityAP.pwdDecode(settingCur.getString(settingCur.getColumnIndex("Settings_PWD"))));
		newServer.setPort(settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
		newServer.setSettingID(settingCur.getInt(settingCur.getColumnIndex("Settings_ID")));
		newServer.setRememberPassword(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
		newServer.setSSL(settingCur.getString(settingCur.getColumnIndex("Settings_UseSSL")));
		newServer.setID(settingCur.getString(settingCur.getColumnIndex("Settings_Server_ID")));
		newServer.setWebDavPort(settingCur.getString(settingCur.getColumnIndex("Settings_WebPort")));
		newServer.setNasAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));
		String lanIP =  settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
		// The local IP list is converted and set only when the column is not null.
		if(lanIP!=null){
			HashMap<String,String> nIPlist = newServer.ConverStringToIPList(lanIP);
			newServer.setLocalIP(nIPlist);
		}
		newServer.setMycloudnas(settingCur.getString(settingCur.getColumnIndex("Settings_MyCloudNas")));
		newServer.setDDNS(settingCur.getString(settingCur.getColumnIndex("Settings_DDNS")));
		newServer.setExternalIP(settingCur.getString(settingCur.getColumnIndex("Settings_External_IP")));
		newServer.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
		newServer.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
		newServer.setIsTrialVersion(settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion")) == 1);	
		// Any nonzero value means true.
		if (settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst")) == 0) {
			newServer.setRememberLoginFirstPriority(false);
		} else {
			newServer.setRememberLoginFirstPriority(true);
		}
		
		String PORTKeyInByuser =settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser"));
		// An empty user-entered port is filled from Settings_PORT and written back to the same
		// row. For example, a stored port of 443 with an empty key-in field stores and uses 443
		// from now on.
		if (PORTKeyInByuser.equals(""))
		{
			ContentValues settingsCV = new ContentValues();
			settingsCV.put("Settings_PORT_KeyInByUser", newServer.getPort());
			// The selection is built by concatenating the integer setting id, so it matches
			// exactly one settings row.
			String selection = "Settings_ID" + " = " + newServer.getSettingID();
			m_context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
			newServer.setPortKeyInByUser(newServer.getPort());
		}
		else{
			newServer.setPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")));
		}
		String WEBPortKeyInByuser =settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser"));
		// The web port follows the same rule: an empty user-entered value is back-filled from
		// Settings_WebPort and saved.
		if ( WEBPortKeyInByuser.equals("") )
		{
			 ContentValues settingsCV = new ContentValues();
			 settingsCV.put( "Settings_WEBPORT_KeyInByUser", newServer.getWebDavPort() );
			 String selection = "Settings_ID" + " = " + newServer.getSettingID();
			 m_context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
			 newServer.setWebPortKeyInByUser(newServer.getWebDavPort());
		}
		else
		{
			newServer.setWebPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_WEBPORT_KeyInByUser")));
		}
		newServer.setModelName(settingCur.getString(settingCur.getColumnIndex("Settings_Nas_ModelName")));
		newServer.setDetectPortAuto(settingCur.getInt(settingCur.getColumnIndex("Settings_Detect_Port_Auto")));
		newServer.setInternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_Internal_Port")));
		newServer.setExternalPort(settingCur.getString(settingCur.getColumnIndex("Settings_External_Port")));
		newServer.setHostUsedPortType(settingCur.getInt(settingCur.getColumnIndex("Settings_Used_Port_ByHost")));
		newServer.setLastConnectAddr(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectAddr")));
		newServer.setLastConnectPort(settingCur.getString(settingCur.getColumnIndex("Settings_LastConnectPort")));
		settingCur.close();

		return newServer;
	}
	/**
	 * Returns the inflated root, which the host places as the sliding menu's content.
	 */
	public View getView() {
		return slideMenuLayout;
	}
	
	/**
	 * Opens QNoteEditorActivity for the default note and book with the given page type; the ids
	 * and type go both into the "pageEditorBundle" extra and into the top-level extras.
	 */
	private void doSlideAction(int type)
	{
		if (defaultNoteID >= 0 && defaultBookID >= 0){
			Intent intent = new Intent(m_context, QNoteEditorActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtra("pageEditorBundle", bundle);
			bundle.putInt("noteID", defaultNoteID);
			bundle.putInt("bookID", defaultBookID);
			bundle.putInt("pageType", type);
			intent.putExtras(bundle);
			m_context.startActivity(intent);

		} else {
			
			// Without a default the editor is not opened; the dialog's button only closes it.
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(R.string.no_default_setting_title);
			dialog.setMessage(R.string.no_default_setting_message);
			dialog.setPositiveButton(R.string.no_default_setting_confirm, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				
			});
			dialog.show();
		}
	}


	public void setDefaultBook(String bookName) 
	{
	}

	public void setDefaultNote(String noteName) 
	{
	}

	/**
	 * Each call creates a new receiver and overwrites the field, so calls must alternate with
	 * unregisterSyncReceiver or the older receiver can no longer be unregistered.
	 */
	public void registerSyncReceiver(){
		synchronized(mutex){
			// Unregistering before registering keeps exactly one observer registration, since the
			// constructor already registered it.
			m_context.getContentResolver().unregisterContentObserver(tagCountObserver);
			m_context.getContentResolver().registerContentObserver(QNoteProvider.uriTag, true, tagCountObserver);
			// Refreshes the tag count now, because changes made while the observer was
			// unregistered were missed.
			updateTagCount();
			receiver = new SyncBroadCastReceiver();
			((Activity)m_context).registerReceiver(receiver, syncStartFilter);
			((Activity)m_context).registerReceiver(receiver, syncDoneFilter);
			((Activity)m_context).registerReceiver(receiver, syncUpdateFilter);
			((Activity)m_context).registerReceiver(receiver, syncReloginStartFilter);
			((Activity)m_context).registerReceiver(receiver, syncReloginDoneFilter);
			// Restores the sync views from the service state: upload wins over syncing, then
			// relogin. When none applies, the views stay as unregisterSyncReceiver left them, with
			// the sync button showing.
			if( SyncService2.isUpload() ){
				AnimationDrawable mAnimationDrawable = (AnimationDrawable) uploadImg.getBackground();
		        mAnimationDrawable.start();
		        uploadImg.setVisibility(View.VISIBLE);
		        syncProgressBar.setVisibility(View.GONE);
		        btnSync.setVisibility(View.GONE);
			}else if( SyncService2.isSyncing() ){
				uploadImg.setVisibility(View.GONE);
		        syncProgressBar.setVisibility(View.VISIBLE);
		        btnSync.setVisibility(View.GONE);
			}else if( SyncService2.isRelogin() ){
				uploadImg.setVisibility(View.GONE);
		        syncProgressBar.setVisibility(View.VISIBLE);
				btnSync.setVisibility(View.GONE);
			}
			
			// The status text is replaced only when the service holds a non-blank status.
			if( !"".equals(SyncService2.getSyncStatus().trim()) ){
				slideMenuSyncText.setText(SyncService2.getSyncStatus());
			}
			// Notifies a QSlidingFragmentActivity host of the sync state, but only outside trial
			// mode; onReceive applies the same check.
			if( (Activity)m_context instanceof QSlidingFragmentActivity && !loginInfo.getIsTrialVersion() ){
				((QSlidingFragmentActivity)m_context).syncStatusChanged();
			}
		}
	}
	/**
	 * Resets the views to idle, with the sync button showing and the spinner and upload icon
	 * hidden, so a stale running state is not shown on return.
	 */
	public void unregisterSyncReceiver(){
		synchronized(mutex){
			((Activity)m_context).unregisterReceiver(receiver);
			m_context.getContentResolver().unregisterContentObserver(tagCountObserver);
			uploadImg.setVisibility(View.GONE);
	        syncProgressBar.setVisibility(View.GONE);
	        btnSync.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds the adapter from the current list and checks the first indicator; it needs list
	 * loaded by handleDefaultSettings.
	 */
	public void recoverRecentView(){
		if( slideMenuRecentViewPager != null ){
			((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
			adapter = new RecentPagerAdapter(m_context, list, mWidth, getThumbPixel());
			slideMenuRecentViewPager.setAdapter(adapter);
		}
	}
	/**
	 * Detaches the adapter; recoverRecentView builds a new one when the menu is shown again.
	 */
	public void cleanRecentView(){
		if( slideMenuRecentViewPager != null ){
			slideMenuRecentViewPager.setAdapter(null);
		}
	}
	/**
	 * Trial mode shows the bind block with the bound NAS, for example the sync_bind_nas text then
	 * " Office / admin"; otherwise it shows the sync block with the logged-in NAS and user.
	 */
	public void syncBlockProcess(){
		if( loginInfo != null ){
			if( loginInfo.getIsTrialVersion() ){
				slideMenuSyncLayout.setVisibility(View.GONE);
				slideMenuBondLayout.setVisibility(View.VISIBLE);
				slideMenuNasName.setText(R.string.trial_nas_name);
				slideMenuUserName.setText(R.string.trial_user_name);
				slideMenuUserName.setVisibility(View.GONE);
				Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
				// If the trial settings query returns no rows, the bind text keeps whatever it
				// showed before.
				if(settingCur.getCount() > 0){
					int bindNasID = DBUtilityAP.getFieldID(settingCur, "Settings_TargetBindNasID");
					if(bindNasID > 0 ){
						Cursor cur = DBUtilityAP.querySettingsCursor(m_context, bindNasID);
						if(cur.getCount() > 0){
							String nasName = DBUtilityAP.getFieldText(cur, "Settings_NAS_Name");
							String nasUser = DBUtilityAP.getFieldText(cur, "Settings_User_Name");
							String text = m_context.getResources().getString(R.string.sync_bind_nas) + " " + nasName + " / " + nasUser ;
							slideMenuBindText.setText(text);
						}else
							slideMenuBindText.setText(R.string.bind_nas);
						cur.close();
					}
					else
						slideMenuBindText.setText(R.string.bind_nas);
				}
				settingCur.close();
			}
			else{
				slideMenuSyncLayout.setVisibility(View.VISIBLE);
				slideMenuBondLayout.setVisibility(View.GONE);
				slideMenuNasName.setText(loginInfo.getNasName());
				slideMenuUserName.setText(loginInfo.getUserName());
				slideMenuUserName.setVisibility(View.VISIBLE);
				String lang = SyncService2.getCurLan();
				// When the service's recorded language is non-empty and differs from the language
				// at construction, the status is reset to press_to_sync and the service records
				// the new language.
				if ( !lang.equals("") && !lang.equals(curLan) ) {
					SyncService2.setSyncStatus( m_context.getResources().getString( R.string.press_to_sync ) );
					SyncService2.setCurLan();
					slideMenuSyncText.setText( m_context.getResources().getString( R.string.press_to_sync ) );
				}
			}
		}
	}
	/**
	 * Steps run in order: find the default book and note, fall back to the first usable book, load
	 * recent pages and indicators, rebuild the pager, set template visibility, then refresh the
	 * sync block.
	 */
	public void handleDefaultSettings(){
		defaultNoteID = -1;
		defaultBookID = -1;
		setDefaultBook("");
		setDefaultNote("");
		Cursor defaultBookCur = DBUtilityAP.queryDefaultBook(m_context, loginInfo.getSettingID());
		if (defaultBookCur.getCount() > 0){
			defaultBookID = DBUtilityAP.getFieldID(defaultBookCur, "cb_id");
			String bookName = DBUtilityAP.getFieldText(defaultBookCur, "book_name");
			setDefaultBook(bookName);
			Cursor defaultNoteCur = DBUtilityAP.queryDefaultNote(m_context, defaultBookID);
			if (defaultNoteCur.getCount() > 0){
				defaultNoteID = DBUtilityAP.getFieldID(defaultNoteCur, "cn_id");
				String noteName = DBUtilityAP.getFieldText(defaultNoteCur, "note_name");
				setDefaultNote(noteName);
			}
			defaultNoteCur.close();
		}
		defaultBookCur.close();
		
		// The fallback also runs when a default book exists but has no default note, and then it
		// replaces the book too.
		if (defaultBookID < 0 || defaultNoteID < 0){
			Cursor bkCur = DBUtilityAP.queryAllBooksCursor(m_context, loginInfo.getSettingID());
			bkCur.moveToFirst();
			while(!bkCur.isAfterLast()){
				// Books whose book_type equals 60001 are skipped.
				if (bkCur.getInt(bkCur.getColumnIndex("book_type")) == 60001){
					bkCur.moveToNext();
					continue;
				}
				// A book without notes still sets defaultBookID, and the loop moves on. With books
				// A (no notes) then B (with notes), the result is B and B's first note. If no book
				// has notes, the note stays -1 and the new-page entries show the no-default
				// dialog.
				defaultBookID = bkCur.getInt(bkCur.getColumnIndex("cb_id"));
				String bookName = bkCur.getString(bkCur.getColumnIndex("book_name"));
				setDefaultBook(bookName);
				Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(m_context, defaultBookID);	
				if( noteCur.getCount() > 0 ){
					defaultNoteID = DBUtilityAP.getFieldID(noteCur, "cn_id");
					String noteName = DBUtilityAP.getFieldText(noteCur, "note_name");
					setDefaultNote(noteName);
				}
				noteCur.close();
				if (defaultBookID >= 0 && defaultNoteID >= 0)
					break;
				bkCur.moveToNext();
			}
			bkCur.close();
		}
		
		list = RecentUtility.getRecentPageList(m_context, loginInfo.getSettingID());
		
		// The group holds five indicator buttons, one per recent page: three pages leave buttons 0
		// to 2 visible and 3 to 4 gone.
		for(int i = 0; i < 5; i++){
			if( i < list.size() )
				radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
			else
				radioGroup.getChildAt(i).setVisibility(View.GONE);
		}
		
		recoverRecentView();

		// The template entry and its divider line appear only when the device language is zh or
		// en.
		String language = Locale.getDefault().getLanguage();
		if ( !language.equalsIgnoreCase("zh") && !language.equalsIgnoreCase("en") ) {
			slideMenuTemplate.setVisibility(View.GONE);
			slideLineB.setVisibility(View.GONE);
		} else {
			slideMenuTemplate.setVisibility(View.VISIBLE);
			slideLineB.setVisibility(View.VISIBLE);
		}
		syncBlockProcess();
	}
	/**
	 * OK starts UnBindAsyncTask with the caller's handler; Cancel has no listener and only closes
	 * the dialog.
	 */
	private void unBindAlertDialog(final Handler handler){
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(R.string.unbind_title);
		dialog.setMessage(R.string.unbind_message);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new UnBindAsyncTask(m_context,handler).execute();
			}
		});
		dialog.setNegativeButton(R.string.cancel,null);
		dialog.show();
	}
	//for dynamic thumbnail
	public int getThumbPixel(){
		// Converts 130 dp to pixels: a density of 1.5 gives 195 and 2.0 gives 260.
		return (int)(130*density);
	}
	/**
	 * Reloads recent pages only after the pager already has an adapter, then resets the indicators
	 * and rebuilds the adapter from the first page.
	 */
	public void updateRecentRead(){
		if( adapter != null ){
			list = RecentUtility.getRecentPageList(m_context, loginInfo.getSettingID());
			for(int i = 0; i < 5; i++){
				if(i < list.size())
					radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
				else
					radioGroup.getChildAt(i).setVisibility(View.GONE);
			}
			if( slideMenuRecentViewPager != null && radioGroup.getChildCount() > 0){
				((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
				adapter = new RecentPagerAdapter(m_context, list, mWidth, getThumbPixel());
				slideMenuRecentViewPager.setAdapter(adapter);
			}
		}
	}
	/**
	 * Counts only tags with at least one page, running one page query per tag: 4 tags with one
	 * unused gives 3.
	 */
	public void updateTagCount(){
		int tagCount=0;
		Cursor allTagCur = DBUtilityAP.queryAllTags(m_context, loginInfo.getSettingID());
		allTagCur.moveToFirst();
		for (int i = 0; i < allTagCur.getCount(); i++) {
			int ctid = allTagCur.getInt(allTagCur.getColumnIndex("ct_id"));
			Cursor tagCur = DBUtilityAP.queryPageCursorByTagID(m_context, ctid);
			if (tagCur.getCount() > 0) {
				tagCount++;
			}
			tagCur.close();
			allTagCur.moveToNext();
		}
		allTagCur.close();
		slideMenuTagCount.setText(String.valueOf(tagCount));
	
	}
	
	/**
	 * Applies the same trial rule as the constructor: the full count in trial mode, otherwise one
	 * less.
	 */
	public void updateBookCount(){
		Cursor bookCur = DBUtilityAP.queryAllBooksCursor(m_context, loginInfo.getSettingID());
		if(loginInfo.getIsTrialVersion())
			slideMenuBookCount.setText(String.valueOf(bookCur.getCount()));
		else
			slideMenuBookCount.setText(String.valueOf((bookCur.getCount()-1)));

		bookCur.close();
	}
	
	/**
	 * Rebuilds the recent-page list and pager on content changes, in the same way as
	 * updateRecentRead.
	 */
	private class RecentObserver extends ContentObserver
	{
		public RecentObserver()
		{
			// The Handler binds to the constructing thread's looper, so onChange runs on that
			// thread and may touch views.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			refresh();
		}

		private void refresh()
		{
			if (adapter != null)
			{
				list = RecentUtility.getRecentPageList(m_context, loginInfo.getSettingID());
				for (int i = 0; i < 5; i++)
				{
					if (i < list.size())
						radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
					else
					{
						radioGroup.getChildAt(i).setVisibility(View.GONE);
					}
				}

				if (slideMenuRecentViewPager != null && radioGroup.getChildCount() > 0)
				{
					((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
					adapter = new RecentPagerAdapter(m_context, list, mWidth, getThumbPixel());
					slideMenuRecentViewPager.setAdapter(adapter);
				}
			}
		}
	}
	
	public void setLanguage(){
		// Records the default Locale and queues a set-language sync action when none is recorded
		// or the default Locale object is not the recorded one.
		if(mLocale == null || mLocale != Locale.getDefault()){
			mLocale = Locale.getDefault();
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_SET_LANG,-1, -1);
		}
	}

	/**
	 * Registered for the five sync actions; it takes mutex so its updates cannot interleave with
	 * register or unregister.
	 */
	class SyncBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized(mutex){
				String action = intent.getAction();
				if( (Activity)m_context instanceof QSlidingFragmentActivity && !loginInfo.getIsTrialVersion() ){
					((QSlidingFragmentActivity)m_context).syncStatusChanged();
				}
				if( action.equals("sync_start_broadcast") ){
			        btnSync.setVisibility(View.GONE);
			        // On sync start, an upload shows the animated icon, while any other sync stops
			        // the animation and shows the spinner.
			        if(SyncService2.isUpload()){
			        	uploadImg.setVisibility(View.VISIBLE);
			        	AnimationDrawable mAnimationDrawable = (AnimationDrawable) uploadImg.getBackground();
				        mAnimationDrawable.start();
				        syncProgressBar.setVisibility(View.GONE);
			        }else{
			        	AnimationDrawable mAnimationDrawable = (AnimationDrawable) uploadImg.getBackground();
			        	mAnimationDrawable.stop();
						uploadImg.setVisibility(View.GONE);
			            syncProgressBar.setVisibility(View.VISIBLE);
			        }
				}else if( action.equals("sync_done_broadcast") ){
					uploadImg.setVisibility(View.GONE);
			        syncProgressBar.setVisibility(View.GONE);
			        btnSync.setVisibility(View.VISIBLE);
				}else if( action.equals("sync_relogin_start_broadcast") ){
					btnSync.setVisibility(View.GONE);
					uploadImg.setVisibility(View.GONE);
			        syncProgressBar.setVisibility(View.VISIBLE);
				}else if( action.equals("sync_relogin_done_broadcast") ){
					uploadImg.setVisibility(View.GONE);
			        syncProgressBar.setVisibility(View.GONE);
			        btnSync.setVisibility(View.VISIBLE);
				}
				// Any of the actions may carry a "sync_status" extra; when present it replaces the
				// status text, including on update broadcasts that change no views.
				String updateString = intent.getStringExtra("sync_status");
				if (updateString != null) {
					slideMenuSyncText.setText(updateString);
				}
			}
		}
	}
	/**
	 * Registered with notifyForDescendants true, so a change under any tag URI recounts tags
	 * through updateTagCount.
	 */
	private class TagCountObserver extends ContentObserver
	{
		public TagCountObserver()
		{
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange){
			updateTagCount();
		}
	}
}
