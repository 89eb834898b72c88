/*
 * Handles the result of an ordinary NAS login on the UI thread. It always sends message 0 to
 * refreshServerListHandler first. On success it stamps the settings row's modify time and starts
 * LoginNotesStationAsyncTask with the same Activity. On failure it shows a long toast. Any other
 * event code only triggers the refresh. m_context must be an Activity, because it is cast for
 * runOnUiThread and for the task.
 */
package com.zendavel.login.onlyappmaintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.login.common.component.NASLoginHandle;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.AfterLoginNasInterface;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginNotesStationAsyncTask;
import com.zendavel.qnote.tablet.R;

public class AfterLoginNasMachine implements AfterLoginNasInterface
{
	private Context m_context;
	private GlobalSettingsApplication settings;
	private Handler refreshServerListHandler;
	private long TEN_MB_IN_BYTE = 1024 * 1024 * 10;
	
	public AfterLoginNasMachine(Context context,GlobalSettingsApplication setting,Handler onUIhandler)
	{
		this.m_context = context;
		this.settings =setting;
		this.refreshServerListHandler = onUIhandler;
	}
	
	@Override
	public void processAfterLoginNas(final int event,final Session session)
	{
		((Activity)m_context).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// The refresh is sent before the event is checked, so the server list updates
				// whatever the login outcome.
				refreshServerListHandler.sendEmptyMessage(0);
				
				if(event == NASLoginHandle.LOGIN_SUCCESS)
				{
					//update last connection time
					DBUtilityAP.updateSettingsMotifyTime(m_context, settings.getSettingID());
					new LoginNotesStationAsyncTask(settings,m_context,(Activity)m_context).execute();
				}		
				else if(event == NASLoginHandle.LOGIN_FAIL)
				{
					showToast(m_context.getResources().getString(R.string.str_connection_failed));
				}	
			}
	
		});
	}
	
	/**
	 * Builds a dialog that cannot be cancelled, so it closes only through its OK button.
	 */
	private void showMessageAlarm(String title,String message)
	{
		AlertDialog dialog = new AlertDialog.Builder(m_context)  
	       .setCancelable(false)  
	       .setTitle(title)  
	       .setMessage(message)  
	       .setPositiveButton(m_context.getResources().getString(R.string.str_ok) , new DialogInterface.OnClickListener()  
	       {
	         public void onClick(DialogInterface dialog, int which)  
	         {  
	        	 dialog.dismiss();
	         }  
	       })
	       .create(); 
	     dialog.show();
	}
	
	/**
	 * Posts the toast through runOnUiThread, so it can be called from any thread.
	 */
	public void showToast(final String message)
    {
		((Activity)m_context).runOnUiThread(new Runnable()
   		{
   			@Override
   			public void run() 
   			{
   				
   			   Toast.makeText(m_context, message, Toast.LENGTH_LONG).show(); 
   			}
   		});
		
    }
}
