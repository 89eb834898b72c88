/*
 * Carries one book row between the database and the code that creates or syncs books. The
 * no-argument constructor gives blank values for a new book, which the setters then fill; the
 * cursor constructor copies a stored row's columns. Setters only assign, and nothing here writes
 * back to the database. The local id has no setter, so it stays -1 unless it came from a cursor.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

/**
 * Holds one book's fields, filled either from defaults or from the first row of a book query.
 */
public class BookInfoData {
	private int mBookCID;
	/**
	 * Server id from sb_id. UnBindProcess writes -1 there to mark a book as not uploaded, the same
	 * value the no-argument constructor starts with.
	 */
	private int mBookSID;
	private String mBookName;
	private String mBookCreator;
	private String mBookCreateTime;
	private String mBookUpdateTime;
	private int mAuthority;
	/**
	 * The setting row this book belongs to, read from the column spelled book_setingID;
	 * UnBindProcess filters on that same column.
	 */
	private int mSettingID;
	private int mBookType;
	private int mBookSort;
	private int mBookVer;
	private boolean mIsDefault;
	private boolean mUpdateCheck;
	private boolean mSyncDone;

	/**
	 * Numeric fields start at -1 and text fields at null. The update-check flag starts true, the
	 * default and sync-done flags false.
	 */
	public BookInfoData()
	{
		mBookCID=-1;
		mBookSID=-1;
		mBookName=null;
		mBookCreator=null;
		mBookCreateTime=null;
		mBookUpdateTime=null;
		mAuthority=-1;
		mSettingID=-1;
		mBookType=-1;
		mBookSort=-1;
		mBookVer=-1;
		mIsDefault=false;
		mUpdateCheck=true;
		mSyncDone=false;
	}

	/**
	 * Reads only the first row, whatever the cursor's position was, and leaves the cursor moved
	 * there.
	 */
	public BookInfoData(Cursor cur)
	{
		// The cursor must hold at least one row, since the boolean that moveToFirst returns is
		// ignored.
		cur.moveToFirst();
		mBookCID=DBUtilityAP.getFieldID(cur,"cb_id");
		mBookSID=DBUtilityAP.getFieldID(cur,"sb_id");
		mBookName=DBUtilityAP.getFieldText(cur,"book_name");
		mBookCreator=DBUtilityAP.getFieldText(cur,"book_creator");
		mBookCreateTime=DBUtilityAP.getFieldText(cur,"create_time");
		mBookUpdateTime=DBUtilityAP.getFieldText(cur,"update_time");
		mAuthority=DBUtilityAP.getFieldID(cur,"book_authority");
		mSettingID=DBUtilityAP.getFieldID(cur,"book_setingID");
		mBookType=DBUtilityAP.getFieldID(cur,"book_type");
		mBookSort=DBUtilityAP.getFieldID(cur,"book_sort");
		mBookVer=DBUtilityAP.getFieldID(cur,"book_ver");
		// These three flags are stored as integers. Any value above 0 reads true (1 or 2 give
		// true), while 0 or a negative reads false.
		mIsDefault=DBUtilityAP.getFieldID(cur,"book_is_default") > 0;
		mUpdateCheck=DBUtilityAP.getFieldID(cur,"book_update_check") > 0;
		mSyncDone=DBUtilityAP.getFieldID(cur,"bk_sync_done") > 0;
	}

	public void setBookSID(int sid){ mBookSID=sid; }

	public void setBookName(String name){ mBookName=name; }

	public void setBookCreator(String creator){ mBookCreator=creator; }

	public void setBookCreateTime(String createTime){ mBookCreateTime=createTime; }

	public void setBookUpdateTime(String updateTime){ mBookUpdateTime=updateTime; }

	public void setAuthority(int authority){ mAuthority=authority; }

	public void setSettingID(int id){ mSettingID=id; }

	public void setBookType(int type){ mBookType=type; }

	public void setBookSort(int sort){ mBookSort=sort; }

	public void setVer(int ver){ mBookVer=ver; }

	public void setIsDefault(boolean isDefault){ mIsDefault=isDefault; }

	public void setUpdateCheck(boolean check){ mUpdateCheck=check; }

	public void setSyncDone(boolean done){ mSyncDone=done; }

	public int getBookCID(){ return mBookCID; }

	public int getBookSID(){ return mBookSID; }

	public String getBookName(){ return mBookName; }

	public String getBookCreator(){ return mBookCreator; }

	public String getBookCreateTime(){ return mBookCreateTime; }

	public String getBookUpdateTime(){ return mBookUpdateTime; }

	public int getAuthority(){ return mAuthority; }

	public int getSettingID(){ return mSettingID; }

	public int getBookType(){ return mBookType; }

	public int getBookSort(){ return mBookSort; }

	public int getVer(){ return mBookVer; }

	public boolean getIsDefault(){ return mIsDefault; }

	public boolean getUpdateCheck(){ return mUpdateCheck; }

	public boolean getSyncDone(){ return mSyncDone; }
}
