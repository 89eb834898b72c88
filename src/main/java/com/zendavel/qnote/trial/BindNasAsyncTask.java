/*
 * Runs the trial-to-NAS bind in the background behind a non-cancelable spinner. It logs in,
 * unbinds first when the current setting ID differs from the stored target, then uploads the trial
 * setting's unsynced books, notes and pages in that order. Finally it requests a metadata dump
 * when no sync time is recorded. The outcome is sent to the handler as the message code: -1 on
 * failure, 1 when a page upload returned 208, and 0 otherwise.
 */
package com.zendavel.qnote.trial;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.tablet.R;

public class BindNasAsyncTask extends AsyncTask<Object, Object, Object>{
	
	private ProgressDialog mDialog = null;
    private GlobalSettingsApplication m_settings = null;
    private Context m_context = null;
    public ProgressDialog m_loginDialog = null;
    /**
     * Optional; when null, the outcome is dropped after the dialog closes.
     */
    public Handler bindHandler = null;
    public BindNasAsyncTask (GlobalSettingsApplication setting, Context context,Handler bindHandler){
    	m_settings = setting;
        m_context = context;
        this.bindHandler=bindHandler;
    }

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(m_context);
		mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
	}

	@Override
	protected Object doInBackground(Object... urls) {
		int result;
		result = QNoteSyncMachine2.loginUser(m_context);
		// Any nonzero login result aborts before the local database is read.
		if (result != 0) {
            return -1;
        }else{
        	//check have bind other nas
        	Cursor trialCur=DBUtilityAP.queryTrialSettingsCursor(m_context);
        	int trialSettingID = DBUtilityAP.getFieldID(trialCur, "Settings_ID");
        	int trialTargetBindNasID = DBUtilityAP.getFieldID(trialCur, "Settings_TargetBindNasID");
        	trialCur.close();
        	// A setting ID of -1 skips the unbind check. Any other value that differs from the
        	// trial row's target bind ID runs UnBindProcess.unBindNas before uploading.
        	if (m_settings.getSettingID() !=-1) {
        		if (m_settings.getSettingID()!=trialTargetBindNasID) {
        			UnBindProcess.unBindNas(m_context);
				}
			}
        	
        	{//book
        		//get all book no sync
        		Cursor triakBookCur = DBUtilityAP.queryNonSyncBook(m_context, trialSettingID);
        		triakBookCur.moveToFirst();
        		while(!triakBookCur.isAfterLast()){
        			result = QNoteSyncMachine2.addBookOnly(m_context, triakBookCur.getInt(triakBookCur.getColumnIndex("cb_id")), null);
        			if (result != 0 && result != 101) {
						triakBookCur.close();
						return -1;
        			}
        			triakBookCur.moveToNext();
        		}
        		triakBookCur.close();
				
			}
        	
			{//note
				//get all note no sync
				Cursor trialNoteCur = DBUtilityAP.queryNonSyncNote(m_context, trialSettingID);
				trialNoteCur.moveToFirst();
				while(!trialNoteCur.isAfterLast()){
					result = QNoteSyncMachine2.addNoteOnly(m_context, trialNoteCur.getInt(trialNoteCur.getColumnIndex("cn_id")), null);
					if (result != 0 && result!=101) {
						trialNoteCur.close();
						return -1;
					}
					trialNoteCur.moveToNext();
				}
				trialNoteCur.close();
				
			}

			boolean isCollisionHappen = false;
			{//page
				Cursor triakPageCur = DBUtilityAP.queryNonSyncPage(m_context, trialSettingID);
				triakPageCur.moveToFirst();
				while(!triakPageCur.isAfterLast()){
					int cpid = triakPageCur.getInt(triakPageCur.getColumnIndex("cp_id"));
					String encrypted_code = triakPageCur.getString(triakPageCur.getColumnIndex("p_encrypt_code"));
					SyncParameter.AddPageMeta addPageMeta = new SyncParameter.AddPageMeta(cpid, encrypted_code);
					result =QNoteSyncMachine2.addPage(m_context, addPageMeta, null);
					// Code 208 does not stop the loop; it only marks that the task should end with
					// 1 instead of 0, so later pages are still uploaded.
					if (result != 0 && result!=101 && result!=208) {
						triakPageCur.close();
						return -1;
					}else if (result == 208) {
						isCollisionHappen = true;
					}
					triakPageCur.moveToNext();
				}
				triakPageCur.close();
			}
			
			{//dump
				long last_sync_time;
				last_sync_time = DBUtilityAP.queryLastSyncTime(m_context, m_settings.getSettingID());
				// A stored time of 0 or less leads to loginDumpMeta; a positive time skips the
				// dump, and the task returns the page result.
				if (last_sync_time <= 0) {
					result =QNoteSyncMachine2.loginDumpMeta(m_context, null);
					if (result != 0 && result!=101) {
						return -1;
					}
				}
			}
			
			return isCollisionHappen ? 1 : 0;
        }
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		
	}

	@Override
	protected void onPostExecute(Object result) {
		mDialog.dismiss();
		if (bindHandler!=null) {
			// The boxed Integer from doInBackground (-1, 0 or 1) becomes the message's what field.
			bindHandler.sendEmptyMessage((Integer)result);
		}
	}

}
