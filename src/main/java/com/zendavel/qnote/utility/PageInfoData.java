/*
 * Holds one page's record in memory: the ids of its book, note and local and server copies, its
 * content, name, timestamps, flags and encryption fields. It is filled either field by field
 * through setters after the no-argument constructor seeds placeholder defaults, or in one step
 * from a database cursor whose first row supplies every column. The nested PageAttribute packs
 * three boolean markers into the integer kept in mPageAttribute and unpacks them again. Getters
 * and setters do no checking or conversion, so values pass through unchanged.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

public class PageInfoData {
	private int mBookID;
	private int mNoteID;
	private int mPageID;
	private int mServerPageID;
	private String mPageContent;
	private String mPageName;
	private String mPageCreateTime;
	private String mPageUpdateTime;
	private String mPageLastReadTime;
	private int mPageAttribute;
	private int mSettingID;
	private int mPageType;
	private int mPageSort;
	private int mPageVer;
    private int mPageAppType;
    private String mCoverUrl;
    private String mImgLoc;
    private boolean mUpdateCheck;
    private String mSummary;
    private boolean mSyncDone;
    private String mPublicLink;
    private boolean mPageUpdate;
    private int encrypt;
    private String encrypt_code_MD5;
	
    /**
     * Three flags stored as bits of one int: to-do in bit 0, image in bit 1, calendar in bit 2.
     * Encoding and decoding share the index constants, so moving one changes how already stored
     * values are read.
     */
    public static class PageAttribute{
    	public boolean bToDo=false;
    	public boolean bImg=false;
    	public boolean bCalendar=false;
    	private static final int TODO_BIT_IDX=0;
    	private static final int IMG_BIT_IDX=1;
    	private static final int CALENDAR_BIT_IDX=2;
    	/**
    	 * Starts from 0 so unused bits stay clear, then ORs in each flag at its bit; e.g. to-do
    	 * and calendar true with image false gives 1 | 4 = 5. Results always fall in 0 to 7.
    	 */
    	public static int getEncodePageAttribute(PageAttribute pageAttr){
    		int pageAttribute=0;
    		pageAttribute|=(pageAttr.bToDo?1:0)<<TODO_BIT_IDX;
    		pageAttribute|=(pageAttr.bImg?1:0)<<IMG_BIT_IDX;
    		pageAttribute|=(pageAttr.bCalendar?1:0)<<CALENDAR_BIT_IDX;
    		return pageAttribute;
    	}
    	/**
    	 * Masks the value once per flag; e.g. 5 yields to-do and calendar true and image false.
    	 * Bits above 2 are ignored, and the constructor default -1 decodes with all three flags
    	 * true because every bit of -1 is set.
    	 */
    	public static PageAttribute getDecodePageAttribute(int pageAttribute){
			PageAttribute pageAttr=new PageAttribute();
			pageAttr.bToDo=(pageAttribute&(1<<TODO_BIT_IDX))>0?true:false;
			pageAttr.bImg=(pageAttribute&(1<<IMG_BIT_IDX))>0?true:false;
			pageAttr.bCalendar=(pageAttribute&(1<<CALENDAR_BIT_IDX))>0?true:false;
			return pageAttr;
    	}
    }
    
    /**
     * Ids and most integer fields start at -1 and strings at null, except page type 10001, app
     * type 0 and encryption 0; mUpdateCheck and mPageUpdate start true and mSyncDone false.
     */
    public PageInfoData()
	{
		mBookID=-1;
		mNoteID=-1;
		mPageID=-1;
		mServerPageID=-1;
		mPageContent=null;
		mPageName=null;
		mPageCreateTime=null;
		mPageUpdateTime=null;
		mPageLastReadTime=null;
		mPageAttribute=-1;
		mSettingID=-1;
		mPageType=10001;
		mPageSort=-1;
		mPageVer=-1;
        mPageAppType = 0;
        mCoverUrl = null;
        mImgLoc = null;
        mUpdateCheck = true;
        mSummary = null;
        mSyncDone = false;
        mPublicLink = null;
        mPageUpdate = true;
        encrypt = 0;
        encrypt_code_MD5 = null;
	}
	
	/**
	 * Moves the cursor to its first row before reading, so it loads that row whatever position the
	 * caller left it at; the cursor must hold at least one row, and it is neither advanced further
	 * nor closed here.
	 */
	public PageInfoData(Cursor cur)
	{
		cur.moveToFirst();
		mBookID=DBUtilityAP.getFieldID(cur,"p_bookid");
		mNoteID=DBUtilityAP.getFieldID(cur,"p_noteid");
		mPageID=DBUtilityAP.getFieldID(cur,"cp_id");
		mServerPageID=DBUtilityAP.getFieldID(cur,"sp_id");
		mPageContent=DBUtilityAP.getFieldText(cur,"p_content");
		mPageName=DBUtilityAP.getFieldText(cur,"page_name");
		mPageCreateTime=DBUtilityAP.getFieldText(cur,"p_create_time");
		mPageUpdateTime=DBUtilityAP.getFieldText(cur,"p_update_time");
		mPageLastReadTime=DBUtilityAP.getFieldText(cur,"p_last_read_time");
		mPageAttribute=DBUtilityAP.getFieldID(cur,"p_attribute");
		mSettingID=DBUtilityAP.getFieldID(cur,"p_settingID");
		mPageType=DBUtilityAP.getFieldID(cur,"p_type");
		mPageSort=DBUtilityAP.getFieldID(cur,"p_sort");
		mPageVer=DBUtilityAP.getFieldID(cur,"p_ver");
        mPageAppType = DBUtilityAP.getFieldID(cur, "p_app_type");
        mCoverUrl = DBUtilityAP.getFieldText(cur, "p_cover_url");
        mImgLoc =  DBUtilityAP.getFieldText(cur, "p_img_loc");
        // Flag columns are stored as integers: any value above zero becomes true, and zero or a
        // negative value becomes false. The same rule applies to the sync-done and page-update
        // columns below.
        mUpdateCheck = DBUtilityAP.getFieldID(cur, "p_update_check") > 0;
        mSummary =  DBUtilityAP.getFieldText(cur, "p_summary");
        mSyncDone = DBUtilityAP.getFieldID(cur, "p_sync_done") > 0;
        mPublicLink = DBUtilityAP.getFieldText(cur, "p_public_link");
        mPageUpdate = DBUtilityAP.getFieldID(cur, "p_page_update") > 0;
        encrypt = DBUtilityAP.getFieldID(cur, "p_encrypt");
        encrypt_code_MD5 = DBUtilityAP.getFieldText(cur, "p_encrypt_code_md5");
	}
	
	public void setBookID(int bookID){
		mBookID=bookID;
	};
	
	public void setNoteID(int noteID){
		mNoteID=noteID;
	};
	
	public void setPageID(int pageID){
    	mPageID=pageID;
    };
    
    public void setServerPageID(int serverPageID){
    	mServerPageID=serverPageID;
    };
    
    public void setPageName(String pageName){
    	mPageName=pageName;
    };
    
    public void setPageContent(String content){
    	mPageContent=content;
    };
    
    public void setCreateTime(String createTime){
    	mPageCreateTime=createTime;
    };
    
    public void setUpdateTime(String updateTime){
    	mPageUpdateTime=updateTime;
    };
    
    public void setLastReadTime(String lastReadTime){
    	mPageLastReadTime=lastReadTime;
    };
    
    public void setPageAttribute(int pageAttribute){
    	mPageAttribute=pageAttribute;
    };
    
    public void setSettingID(int id){
    	mSettingID=id;
    };
    
    public void setPageType(int type){
    	mPageType=type;
    };
    
    public void setPageSort(int sort){
    	mPageSort=sort;
    };
    
    public void setVer(int ver){
    	mPageVer=ver;
    }

    public void setCoverUrl(String url){
        mCoverUrl=url;
    }

    public void setImgLoc(String imgLoc){ mImgLoc=imgLoc;}

    public void setUpdateCheck(boolean check){ mUpdateCheck=check;}

    public void setSummary(String summary){ mSummary=summary;}

    public void setSyncDone(boolean done){ mSyncDone=done;}

    public void setAppTtpe(int app_type){ mPageAppType = app_type; }

    public void setPublicLink(String publicLink){ mPublicLink = publicLink;}

    public void setPageUpdate(boolean pageUpdate){ mPageUpdate = pageUpdate;}

    public int getBookID(){ return mBookID; };
    
    public int getPageID(){return mPageID;};
    
    public int getNoteID(){ return mNoteID; };
    
    public int getServerPageID(){ return mServerPageID; };
    
    public String getPageName(){ return mPageName; };
    
    public String getPageContent(){ return mPageContent; };
    
    public String getCreateTime(){ return mPageCreateTime; };
    
    public String getUpdateTime(){ return mPageUpdateTime; };
    
    public String getLastReadTime(){ return mPageLastReadTime; };
    
    public int getPageAttribute(){ return mPageAttribute; };  
    
    public int getSettingID(){ return mSettingID; };  
    
    public int getPageType(){ return mPageType; };
    
    public int getPageSort(){ return mPageSort; };
    
    public int getVer(){ return mPageVer; };
    
    public String getCoverUrl(){ return mCoverUrl; };
    
    public String getImgLoc(){ return mImgLoc; };
    
    public boolean getUpdateCheck(){ return mUpdateCheck; };
    
    public String getSummary(){ return mSummary; };
    
    public boolean getSyncDone(){ return mSyncDone; };
    
    public int getAppTtpe(){ return mPageAppType;};
    
    public String getPublicLink(){return mPublicLink;};
    
    /**
     * Autoboxes the primitive field, so the result is never null even though the return type is
     * the wrapper Boolean.
     */
    public Boolean getPageUpdate(){ return mPageUpdate;};
    
    public int getEncrypt(){return encrypt;}
    
    public void setEncrypt(int encrypt){this.encrypt=encrypt;}
    
    public String getEncrypt_code_MD5(){return encrypt_code_MD5;}
    
    public void setEncrypt_code_MD5(String encrypt_code_MD5){this.encrypt_code_MD5=encrypt_code_MD5;}
}
