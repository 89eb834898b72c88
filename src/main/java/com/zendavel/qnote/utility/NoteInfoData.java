/*
 * Carries one note record between a database row and the code that reads or edits it. The cursor
 * constructor reads every column through DBUtilityAP, turning the three flag columns into
 * booleans, while the no-argument constructor gives the values for a note that has no row yet. The
 * setters then change single fields. No setter exists for the client id or the creator, so those
 * keep whatever the constructor gave them: -1 and null for a new note, the row's values otherwise.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

/**
 * Holds one note's fields, filled either from defaults or from the first row of a note query.
 */
public class NoteInfoData {
	/**
	 * Client-side id of the note; -1 means the note has not been read from a row.
	 */
	private int mNoteCID;
	/**
	 * Server-side id; stays -1 until a setter or a row supplies one.
	 */
	private int mNoteSID;
	private String mNoteName;
	private String mNoteCreator;
	private String mNoteCreateTime;
	private String mNoteUpdateTime;
	private int mBookID;
	private int mSettingID;
	private int mNoteType;
	private int mNoteDefaultPageType;
	private String mColor;
	private int mNoteSort;
	private int mNoteVer;
	/**
	 * The three flags are stored in the database as integers and read back as booleans.
	 */
	private boolean mIsDefault;
	private boolean mUpdateCheck;
	private boolean mSyncDone;

	/**
	 * Numeric fields start at -1 and text fields at null, except that a new note is an ordinary
	 * note (type 30001) of ordinary pages (10001) with a colour, since note_color cannot be NULL.
	 * The update-check flag starts true, the default and sync-done flags false.
	 */
	public NoteInfoData()
	{
		mNoteCID=-1;
		mNoteSID=-1;
		mNoteName=null;
		mNoteCreator=null;
		mNoteCreateTime=null;
		mNoteUpdateTime=null;
		mBookID=-1;
		mSettingID=-1;
		mNoteType=30001;
		mNoteDefaultPageType=10001;
		mColor="#018ec4";
		mNoteSort=-1;
		mNoteVer=-1;
		mIsDefault=false;
		mUpdateCheck=true;
		mSyncDone=false;
	}

	/**
	 * The cursor must hold at least one row, because the result of moveToFirst is not checked. The
	 * cursor stays open and at its first row; closing it is left to the caller.
	 */
	public NoteInfoData(Cursor cur)
	{
		// Moves to the first row, so the reads below see that row whatever position the cursor had
		// before.
		cur.moveToFirst();
		mNoteCID=DBUtilityAP.getFieldID(cur,"cn_id");
		mNoteSID=DBUtilityAP.getFieldID(cur,"sn_id");
		mNoteName=DBUtilityAP.getFieldText(cur,"note_name");
		mNoteCreator=DBUtilityAP.getFieldText(cur,"creator");
		mNoteCreateTime=DBUtilityAP.getFieldText(cur,"create_time");
		mNoteUpdateTime=DBUtilityAP.getFieldText(cur,"update_time");
		mBookID=DBUtilityAP.getFieldID(cur,"n_bookid");
		mSettingID=DBUtilityAP.getFieldID(cur,"n_settingID");
		mNoteType=DBUtilityAP.getFieldID(cur,"note_type");
		mNoteDefaultPageType=DBUtilityAP.getFieldID(cur,"note_default_page_type");
		mColor=DBUtilityAP.getFieldText(cur,"note_color");
		mNoteSort=DBUtilityAP.getFieldID(cur,"note_sort");
		mNoteVer=DBUtilityAP.getFieldID(cur,"note_ver");
		// Any value above zero counts as set: 1 gives true, while 0 or a negative value gives
		// false.
		mIsDefault=DBUtilityAP.getFieldID(cur,"note_is_default") > 0;
		mUpdateCheck=DBUtilityAP.getFieldID(cur,"note_update_check") > 0;
		mSyncDone=DBUtilityAP.getFieldID(cur,"note_sync_done") > 0;
	}

	public void setNoteSID(int sid){ mNoteSID=sid; }

	public void setNoteName(String name){ mNoteName=name; }

	public void setNoteCreateTime(String createTime){ mNoteCreateTime=createTime; }

	public void setNoteUpdateTime(String updateTime){ mNoteUpdateTime=updateTime; }

	public void setBookID(int bookID){ mBookID=bookID; }

	public void setSettingID(int id){ mSettingID=id; }

	public void setNoteType(int type){ mNoteType=type; }

	public void setNoteDefaultPageType(int type){ mNoteDefaultPageType=type; }

	public void setColor(String color){ mColor=color; }

	public void setNoteSort(int sort){ mNoteSort=sort; }

	public void setNoteVer(int ver){ mNoteVer=ver; }

	public void setIsDefault(boolean isDefault){ mIsDefault=isDefault; }

	public void setUpdateCheck(boolean check){ mUpdateCheck=check; }

	public void setSyncDone(boolean done){ mSyncDone=done; }

	public int getNoteCID(){ return mNoteCID; }

	public int getNoteSID(){ return mNoteSID; }

	public String getNoteName(){ return mNoteName; }

	public String getNoteCreator(){ return mNoteCreator; }

	public String getNoteCreateTime(){ return mNoteCreateTime; }

	public String getNoteUpdateTime(){ return mNoteUpdateTime; }

	public int getBookID(){ return mBookID; }

	public int getSettingID(){ return mSettingID; }

	public int getNoteType(){ return mNoteType; }

	public int getNoteDefaultPageType(){ return mNoteDefaultPageType; }

	public String getColor(){ return mColor; }

	public int getNoteSort(){ return mNoteSort; }

	public int getNoteVer(){ return mNoteVer; }

	public boolean getIsDefault(){ return mIsDefault; }

	public boolean getUpdateCheck(){ return mUpdateCheck; }

	public boolean getSyncDone(){ return mSyncDone; }
}
