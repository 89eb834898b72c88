package com.zendavel.qnote.trial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;

/**
 * Undoes a bind of the trial data to a NAS. Binding stores the NAS's setting id in the trial
 * row's Settings_TargetBindNasID and gives the uploaded trial books, notes, pages and attachments
 * server ids with their sync-done flags set. Unbinding clears the target and puts every trial row
 * back to "not uploaded" (server id -1 or empty, sync-done 0), so a later bind uploads all of it
 * again to whichever NAS is chosen. The trial data itself stays.
 */
public class UnBindProcess {

	public static void unBindNas(Context context) {
		Cursor trialCur = DBUtilityAP.queryTrialSettingsCursor(context);
		int trialSettingID = DBUtilityAP.getFieldID(trialCur, "Settings_ID");
		trialCur.close();
		if (trialSettingID < 0) {
			return;
		}
		DebugLog.log("UnBindProcess: unbind trial setting " + trialSettingID);

		ContentValues settingCV = new ContentValues();
		settingCV.put("Settings_TargetBindNasID", -1);
		DBUtilityAP.updateSettings(context, trialSettingID, settingCV);

		String[] args = new String[] { String.valueOf(trialSettingID) };

		ContentValues bookCV = new ContentValues();
		bookCV.put("sb_id", -1);
		bookCV.put("bk_sync_done", 0);
		context.getContentResolver().update(QNoteProvider.uriBookTable_NoNotify, bookCV, "book_setingID = ?", args);

		ContentValues noteCV = new ContentValues();
		noteCV.put("sn_id", -1);
		noteCV.put("note_sync_done", 0);
		context.getContentResolver().update(QNoteProvider.uriNoteTable_NoNotify, noteCV, "n_settingID = ?", args);

		ContentValues attachCV = new ContentValues();
		attachCV.put("sa_id", "");
		context.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, attachCV,
				"page_id IN (SELECT cp_id from PageTable where p_settingID = ?)", args);

		ContentValues pageCV = new ContentValues();
		pageCV.put("sp_id", -1);
		pageCV.put("p_sync_done", 0);
		context.getContentResolver().update(QNoteProvider.uriPageTable_NoNotify, pageCV, "p_settingID = ?", args);
	}
}
