/*
 * Runs the steps that follow a login made to bind the trial notebook to a NAS. On success it
 * totals the pending attachment bytes on unsynced trial pages, and above ten megabytes it asks
 * whether to upload everything or only pages; either way it then starts BindNasAsyncTask. The task
 * reports back through loginNoteStationHandler, where codes 0 and 1 lead to bindSuccess and any
 * other code to bindFail. Confirming success starts the sync service, makes the bound settings row
 * the current user, queues a metadata dump and reopens the main activity, while cancel or failure
 * calls recoverTrilaSetting to point the shared settings back at the trial row. m_context must be
 * an Activity, because it is cast for runOnUiThread and for dialogs.
 */
package com.zendavel.login.onlyappmaintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendavel.login.common.component.NASLoginHandle;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.AfterLoginNasInterface;
import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.trial.BindNasAsyncTask;

import java.io.File;
import java.util.ArrayList;
import com.zendavel.qnote.sync.SyncParameter;

public class AfterBindNasMachine implements AfterLoginNasInterface
{
	private Context m_context;
	private GlobalSettingsApplication settings;
	private AppApplication mAppApplication;
	/**
	 * Threshold of 10,485,760 bytes, compared strictly, so exactly 10 MB of pending attachments
	 * does not trigger the warning.
	 */
	private long TEN_MB_IN_BYTE = 1024 * 1024 * 10;
	
	/**
	 * The settings used everywhere come from the AppApplication after an AppApplicationMachine for
	 * this context is registered. Later reads and writes go to that object.
	 */
	public AfterBindNasMachine(Context context,GlobalSettingsApplication setting)
	{
		this.m_context = context;
		this.mAppApplication = new AppApplication();
		this.mAppApplication.register(new AppApplicationMachine(m_context));
		this.settings =this.mAppApplication.getApplication();
	}
	
	
	/**
	 * BindNasAsyncTask sends its result code here. The trial row's Settings_TargetBindNasID is
	 * written before the code is checked, so it is recorded even when the bind fails.
	 */
	private Handler loginNoteStationHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Cursor trialCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
			int trialSettingID = DBUtilityAP.getFieldID(trialCur, "Settings_ID");
			trialCur.close();
			
			ContentValues cv = new ContentValues();
			cv.put("Settings_TargetBindNasID", settings.getSettingID());
			DBUtilityAP.updateSettings(m_context,trialSettingID, cv);
			
			if(msg.what == 0 || msg.what ==1)
			{
				// Code 1 first shows a collision notice, and bindSuccess runs only after the user
				// presses OK.
				if(msg.what ==1)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(R.string.collision_title);
					dialog.setMessage(R.string.collision_msg_bind);
					dialog.setPositiveButton(R.string.str_ok,new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	bindSuccess();
	                    }
	                });
					dialog.show();
				}
				else
				{
					bindSuccess();
				}
			}
			else
			{
				bindFail();
				
			}
		}
	};
	
	
	@Override
	public void processAfterLoginNas(final int event,final Session session)
	{
		
		((Activity)m_context).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				
				// Trial mode is set before branching, so the dialogs and the bind task run as
				// trial until the success dialog is confirmed.
				settings.setIsTrialVersion(true);
				if(event == NASLoginHandle.LOGIN_SUCCESS)
				{
					// The choice dialog appears only when the pending attachments exceed the
					// threshold. Otherwise the else branch uploads everything without asking.
					boolean shouldWarnning = getIsAttachFileLengthMoreTenMB();
					
					if(shouldWarnning)
					{
						LayoutInflater inflater = LayoutInflater.from(m_context);
						AlertDialog.Builder warnningDialog = new AlertDialog.Builder(m_context);
						View view = inflater.inflate(R.layout.handle_attachment_dialog, null);
						RadioGroup handleBlock = (RadioGroup) view.findViewById(R.id.handle_select);
						TextView message = (TextView) view.findViewById(R.id.message);
						message.setText(m_context.getResources().getString(R.string.attach_more_than_tenMB_message));
						// Rows are added in the same order as handleList, so index 0 is the "all
						// upload" row, which is checked by default below.
						final ArrayList<View> itemList = new ArrayList<View>();
						ArrayList<String> handleList = new ArrayList<String>();
						handleList.add(m_context.getResources().getString(R.string.all_upload));
						handleList.add(m_context.getResources().getString(R.string.only_page));
						//set title
						warnningDialog.setTitle(m_context.getResources().getString(R.string.notice));
						//set listener for "confirm" button
						warnningDialog.setPositiveButton(m_context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Each radio button's tag is its label string (set in the loop
								// below), so the checked option is matched against the same
								// resource strings.
								String option = null;
								for(int i = 0 ; i < itemList.size() ; i ++)
								{
									RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
									if(btn.isChecked())
									{
										option = (String) btn.getTag();
										break;
									}
								}
								if(option.equals(m_context.getResources().getString(R.string.all_upload)))
								{
									// Only the "all upload" choice raises the allupload flag.
									// "Only page" starts the same task without setting it.
									settings.setAllupload(true);
									new BindNasAsyncTask(settings,m_context,loginNoteStationHandler).execute();
									
								}
								else if(option.equals(m_context.getResources().getString(R.string.only_page)))
								{
									new BindNasAsyncTask(settings,m_context,loginNoteStationHandler).execute();
								}	
							}
						});
						
						//set listener for "cancel" button
						warnningDialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
							// Cancel starts no task, so the session stays in trial mode.
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								
							}
						});
		
						//set listener for radio button
						CompoundButton.OnCheckedChangeListener onChangeListener = new CompoundButton.OnCheckedChangeListener(){
			
							// Keeps the choice exclusive by hand: every other row's button is
							// unchecked and its label deselected, and the clicked row's label is
							// selected.
							@Override
							public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
							{
								for(int i = 0 ; i < itemList.size() ; i ++)
								{
									RadioButton btn = (RadioButton) itemList.get(i).findViewById(R.id.public_link_radio_btn);
									TextView text = (TextView) itemList.get(i).findViewById(R.id.public_link_text);
									if(btn!=buttonView)
									{
										// The listener is detached while unchecking so that
										// setChecked(false) does not re-enter this callback, and
										// it is reattached afterwards.
										btn.setOnCheckedChangeListener(null); 	
										btn.setChecked(false);
										btn.setOnCheckedChangeListener(this);
										
										text.setSelected(false);
									}
									else
									{
										
										text.setSelected(true);
									}
								}
							}
						};
			
						for(int i = 0 ; i < handleList.size() ; i ++)
						{
							View item = inflater.inflate(R.layout.public_link_item, null);
							String link = handleList.get(i);
							TextView linkText = (TextView) item.findViewById(R.id.public_link_text);
							linkText.setText(link);	
							
							TextView line = (TextView) item.findViewById(R.id.line);
							line.setVisibility(View.GONE);	
							RadioButton radioBtn = (RadioButton) item.findViewById(R.id.public_link_radio_btn);
							radioBtn.setTag(link);
							itemList.add(item);
							
							// The listener is attached before item 0 is checked, so the default
							// choice also highlights its label.
							radioBtn.setOnCheckedChangeListener(onChangeListener);
							
							handleBlock.addView(item);
						}
										
						((RadioButton) itemList.get(0).findViewById(R.id.public_link_radio_btn)).setChecked(true);
						
						warnningDialog.setView(view);
			
						warnningDialog.show();
						
					}
					else
					{
						settings.setAllupload(true);
						new BindNasAsyncTask(settings,m_context,loginNoteStationHandler).execute();
					}
					

				}	
				else
				{		
					bindFail();			
				}	
			}	
		});
	}
	
	/**
	 * Walks every non-synced page of the trial settings row and each attachment on it, and sums
	 * the file sizes of attachments flagged for update that have no server ID. For example, 6 MB +
	 * 5 MB = 11,534,336 bytes exceeds 10,485,760, so it returns true.
	 */
	private boolean getIsAttachFileLengthMoreTenMB()
	{
		boolean shouldwarnning = false;

	    Cursor trialCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
        int trialSettingID = DBUtilityAP.getFieldID(trialCur, "Settings_ID");
        trialCur.close();
        
        long totalsize = 0;//bytes
        //trial page
	    Cursor triakPageCur = DBUtilityAP.queryNonSyncPage(m_context, trialSettingID);
        
        triakPageCur.moveToFirst();
        while (!triakPageCur.isAfterLast()) 
	    {
        	int cpid = triakPageCur.getInt(triakPageCur .getColumnIndex("cp_id"));
        	
        	Cursor attachCur = DBUtilityAP.queryAllAttachByPageCID(m_context, cpid);
        	attachCur.moveToFirst();
    		while(!attachCur.isAfterLast())
    		{		
    			String serverId = attachCur.getString(attachCur.getColumnIndex("sa_id"));
    			boolean bUploaded = false;
				// A non-blank sa_id means the attachment is already on the server, so it is not
				// counted.
				if(serverId != null && !serverId.trim().equals(""))		
				{
					bUploaded = true;
				}
				boolean bNeedUpdate = attachCur.getInt(attachCur.getColumnIndex("file_check_update")) > 0;
				String filePath = attachCur.getString(attachCur.getColumnIndex("file_url"));
				
				if(bNeedUpdate  && !bUploaded )
				{
					File file = new File(filePath);
					// A flagged file that no longer exists on disk adds nothing to the total.
					if(file.exists())
						totalsize += file.length();
					Log.d("attach upload","length: "+totalsize+" id:"+cpid+"");
				} 			
    			attachCur.moveToNext();
    		}
    		attachCur.close();
    		triakPageCur.moveToNext();
        }
        triakPageCur.close();
        
        if(totalsize > TEN_MB_IN_BYTE)
        {
        	shouldwarnning = true;
        }
        
		return shouldwarnning;
	}
	
	
	/**
	 * Clears the allupload flag on the application object, reached through the Activity or, if
	 * that cast fails, through the Service. It then asks the user to confirm the bind.
	 */
	private void bindSuccess()
	{		
		 GlobalSettingsApplication loginInfo = null;
        try
        {
        	loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
        } catch (ClassCastException e) {
        	loginInfo = (GlobalSettingsApplication) ((Service) m_context).getApplication();
        }
        loginInfo.setAllupload(false);
        
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(R.string.bind_success_title);
		dialog.setMessage(R.string.bind_success_message);
		dialog.setPositiveButton(R.string.str_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	// Confirming leaves trial mode. clearCurrentSettings runs before the bound row is
            	// flagged, so that row becomes the current user.
            	Intent srevice_intent = new Intent(m_context,SyncService2.class);
    			m_context.startService(srevice_intent);
    			
                settings.setIsTrialVersion(false);
                DBUtilityAP.clearCurrentSettings(m_context);
                ContentValues cv = new ContentValues();
				cv.put("Settings_Current_User", 1);
				DBUtilityAP.updateSettings(m_context,settings.getSettingID(),cv);	
				// Queues a metadata dump with -1 for the IDs and numeric arguments.
				QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
				
    			Intent intent = new Intent(m_context,TabletMainActivity.class);
    			// FLAG_ACTIVITY_CLEAR_TOP brings back the main activity, clearing any activities
    			// above it.
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			m_context.startActivity(intent);
            }
        });
		dialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
            {
				// Cancelling restores the trial settings, and the screen is closed only when the
				// context's class name is the bind activity.
				recoverTrilaSetting();
				//if at BindActivity,then finish the Activity;
				if(((Activity)m_context).getClass().getName().equals("com.zendavel.qnote.trial.BindActivity"))
				{
					((Activity)m_context).finish();
				}
            }
		});
        
		dialog.show();
	}
	
	/**
	 * Restores the trial settings first, so the shared state is back on the trial row before the
	 * failure notice is shown.
	 */
	private void bindFail()
	{
		recoverTrilaSetting();
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(R.string.bind_fail_title);
		dialog.setMessage(R.string.bind_fail_message);
		dialog.setPositiveButton(R.string.str_ok,null);
		dialog.show();

	}
	
	/**
	 * Builds a trial Server from the trial name and user strings and hands it to mAppApplication.
	 * It then reads the trial row's Settings_ID and sets it on the shared settings, marking them
	 * as trial.
	 */
	private void recoverTrilaSetting()
	{
		Server server = new Server();
		server.setName(m_context.getResources().getString(R.string.trial_nas_name));
		server.setUsername(m_context.getResources().getString(R.string.trial_user_name));
		server.setIsTrialVersion(true);
		
		mAppApplication.setSettings(server);
		
		Cursor cur = DBUtilityAP.queryTrialSettingsCursor(m_context);
	
		int settingID = DBUtilityAP.getFieldID(cur, "Settings_ID");
		cur.close();
		
		settings.setIsTrialVersion(true);
		settings.setSettingID(settingID);
	}
}
