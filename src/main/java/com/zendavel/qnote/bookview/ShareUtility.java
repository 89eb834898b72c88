/*
 * Shows a dialog for changing each co-author's permission on one book and saves what changed. It
 * reads the book's sb_id and creator, loads the book's share members for the current setting,
 * skips the creator and the signed-in user, and maps each stored share type to a position from 0
 * to 3 kept in both oriPos and newPos. ShareAdapter then edits newPos. On OK, each member whose
 * position changed is inserted, deleted or updated, and a share-book sync action is queued when
 * sb_id is positive.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;

import java.util.ArrayList;
import java.util.List;
import com.zendavel.qnote.sync.SyncParameter;

/**
 * Used by share utility function.
 *
 */
public class ShareUtility {

	public static void shareBook(final Context context, int curSelectBookCID)	{
		// A negative id means no book is selected, so no dialog is shown.
		if(curSelectBookCID < 0) {
			return;
		}
		
		Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, curSelectBookCID);
		// Read now because the cursor is closed at once; the OK handler uses it to decide whether
		// to queue a sync.
		int sbid = DBUtilityAP.getFieldID(bkCur, "sb_id");
		String bkCretaor = DBUtilityAP.getFieldText(bkCur, "book_creator");
		bkCur.close();
		// The cast means the caller must pass an Activity as the context.
		final GlobalSettingsApplication settingInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
		final ShareAdapter shareAdapter;
		LayoutInflater inflater = LayoutInflater.from(context);
		RelativeLayout dialogContent = (RelativeLayout) inflater.inflate(R.layout.share_dialog_content, null);
		ListView listView = (ListView) dialogContent.findViewById(R.id.share_member_listview);
		
		Cursor cur = DBUtilityAP.queryAllShareMemberByBookID(context, curSelectBookCID, settingInfo.getSettingID());
		final List<ShareMember> shareList = new ArrayList<ShareMember>();

		for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()){
			ShareMember member = new ShareMember();
			member.memberName = cur.getString(cur.getColumnIndex("share_member_name"));
			//Add filter for exclude book creator and logo user.
			if(member.memberName.equals(bkCretaor) || member.memberName.equals(settingInfo.getUserName())) {
				continue;
			}
			
			member.uid =  cur.getInt(cur.getColumnIndex("share_uid"));
			int shareType = cur.getInt(cur.getColumnIndex("coAuthor_share_type"));
			
			//Check wich position should be set.
			Authority.AuthSetting setting = Authority.getAuthSetting(shareType);
			// The highest flag wins. A type with bEdit set and bShare clear maps to 2 whatever
			// bRead holds.
			if(setting.bShare) {
				member.newPos = 3;
				member.oriPos = 3;
			} else if(setting.bEdit) {
				member.newPos = 2;
				member.oriPos = 2;
			} else if(setting.bRead) {
				member.newPos = 1;
				member.oriPos = 1;
			} else {
				member.newPos = 0;
				member.oriPos = 0;
			}
								
			shareList.add(member);
		}
		cur.close();
		
		shareAdapter = new ShareAdapter(context, R.layout.share_list_item, shareList);
		listView.setAdapter(shareAdapter);
		
		//Display share setting dialog.
		AlertDialog.Builder shareBookDialog =  new AlertDialog.Builder(context);
		shareBookDialog.setTitle(context.getResources().getString(R.string.share_title));
		shareBookDialog.setView(dialogContent);	
		shareBookDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("ShareDialog", "dialog onClick");
				//Update the differece between list.
				for(int i = 0; i < shareList.size(); i++) {
					// Unchanged members are skipped, so pressing OK without edits writes nothing
					// to the database.
					if(shareList.get(i).oriPos != shareList.get(i).newPos) {
						Authority.AuthSetting setting = new Authority.AuthSetting();
						setting.bOwner = false;
						// Each level includes the ones below it, so Edit (2) also sets read and
						// Share (3) sets all three.
						switch(shareList.get(i).newPos) {
							case 0:
								setting.bRead = false;
								setting.bEdit = false;
								setting.bShare = false;
								break;
							case 1:
								setting.bRead = true;
								setting.bEdit = false;
								setting.bShare = false;
								break;
							case 2:
								setting.bRead = true;
								setting.bEdit = true;
								setting.bShare = false;
								break;
							case 3:
								setting.bRead = true;
								setting.bEdit = true;
								setting.bShare = true;
								break;
							default:
								//Impossible case.
								break;
						}
						
						int shareType = Authority.getClientAuth(setting);
						// An original position of 0 sends the member to insert, for example 0 to 2
						// inserts with the edit type. A new position of 0 deletes the member, for
						// example 2 to 0. Any other change, such as 1 to 3, updates the member.
						if(shareList.get(i).oriPos == 0) {
							//Insert
							DBUtilityAP.insertCoAuthor(context, curSelectBookCID, shareList.get(i).uid, shareType);
						} else if(shareList.get(i).newPos == 0) {
							//Delete
							DBUtilityAP.deleteCoAuthor(context, curSelectBookCID, shareList.get(i).uid);
						} else {
							//Update
							DBUtilityAP.updateCoAuthor(context, curSelectBookCID, shareList.get(i).uid, shareType);
						}
					}
				}				
				// Runs after the loop for every OK press, changed or not, but only when the book's
				// sb_id is positive.
				if(sbid > 0) {
					QNoteSyncMachine2.addSyncAction(context, String.valueOf(sbid),"-1", SyncParameter.SYNC_ACTION_SHARE_BOOK, -1, -1);
				}
			}});	
		shareBookDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){

			// Cancel writes nothing, and the newPos edits are dropped along with the list.
			public void onClick(DialogInterface dialog, int which) {
				
			}}); 
		shareBookDialog.show();
	}
	
}
