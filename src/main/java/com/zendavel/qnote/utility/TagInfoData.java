/*
 * Carries one tag record read from a cursor row. Only the server id and the name can be changed
 * afterwards; the other fields keep the row's values.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

/**
 * Holds one tag's fields, read from the first row of a tag query.
 */
public class TagInfoData {
	private int mTagCID;
	private int mTagSID;
	private String mTagName;
	private int mTagPageNumber;
	private int mTagSettingID;
	private int mTagUserID;
	private boolean mUpdateCheck;

	/**
	 * Needs a cursor with at least one row; it reads the first row and leaves the cursor open for
	 * the caller.
	 */
	public TagInfoData(Cursor cur)
	{
		cur.moveToFirst();
		mTagCID=DBUtilityAP.getFieldID(cur,"ct_id");
		mTagSID=DBUtilityAP.getFieldID(cur,"st_id");
		mTagName=DBUtilityAP.getFieldText(cur,"tag_name");
		mTagPageNumber=DBUtilityAP.getFieldID(cur,"page_number");
		mTagSettingID=DBUtilityAP.getFieldID(cur,"tag_setting_id");
		mTagUserID=DBUtilityAP.getFieldID(cur,"tag_user_id");
		// The column is named tag_check_update; a stored value above zero becomes true.
		mUpdateCheck=DBUtilityAP.getFieldID(cur,"tag_check_update") > 0;
	}

	public void setTagSID(int sid){ mTagSID=sid; }

	public void setTagName(String name){ mTagName=name; }

	public int getTagCID(){ return mTagCID; }

	public int getTagSID(){ return mTagSID; }

	public String getTagName(){ return mTagName; }

	public int getTagPageNumber(){ return mTagPageNumber; }

	public int getTagSettingID(){ return mTagSettingID; }

	public int getTagUserID(){ return mTagUserID; }

	public boolean isUpdateCheck(){ return mUpdateCheck; }
}
