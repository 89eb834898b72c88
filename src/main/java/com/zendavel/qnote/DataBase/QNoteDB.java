/*
 * Defines and migrates the app's local SQLite database on Android. It is a SQLiteOpenHelper
 * subclass whose public string constants name every table and column used in the SQL below. The
 * framework calls onCreate when no database file exists and onUpgrade when the stored version is
 * lower than DATABASE_VERSION, in both cases the first time a readable or writable database is
 * opened. onCreate builds all fifteen tables and clears a Qnotes folder on external storage.
 * onUpgrade drops Member, then falls through version cases in order; upgrades from versions 1
 * through 5 also call dataUpdate, which rewrites saved passwords as Base64 and fills newly added
 * port columns.
 */
package com.zendavel.qnote.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.zendavel.qnote.media.FileUtility;

import java.io.File;

public class QNoteDB extends SQLiteOpenHelper{

	//Define database varible
	public static final String DATABASE_NAME          = "QNoteDB";
	/**
	 * Raising this number makes the framework call onUpgrade with the stored number as oldVersion.
	 * Each new version needs both a new case in onUpgrade and the same column or table change in
	 * onCreate, or fresh and upgraded databases end up with different schemas.
	 */
	public static final int    DATABASE_VERSION       = 8;
	
	//Define logout_type
	public static final int Logout_None = 0;
	public static final int Logout_Auto = 1;  //nas disconnect
	public static final int Logout_Self = 2;
	
        //Define sync attr
        public static final String FIELD_SYNC_ID              = "sync_id";
        public static final String FIELD_SYNC_Server_Id       = "sync_server_id";
        public static final String FIELD_SYNC_Client_Id       = "sync_client_id";
        public static final String FIELD_SYNC_EXTENSION1      = "sync_ext1";
        public static final String FIELD_SYNC_EXTENSION2      = "sync_ext2";
        public static final String FIELD_SYNC_EXTENSION3      = "sync_ext3";
        public static final String FIELD_SYNC_ACTION          = "sync_action";
        public static final String FIELD_SYNC_IS_SYNC         = "sync_is_sync";
        

	//Define Table ShareMember field
	public static final String FIELD_SHARE_ID               = "share_id";             //NAS share ID
	public static final String FIELD_SHARE_MEMBER_NAME 	= "share_member_name";    //share member name
	public static final String FIELD_SHARE_UID              = "share_uid";            //share uid;
	public static final String FIELD_SHARE_HOME 	        = "share_home";           //home path
	public static final String FIELD_SHARE_SETTING_ID       = "share_setting_id";     //setting id;
	//Define Table Member field
	public static final String FIELD_AutoId               = "AutoId";
	public static final String FIELD_UsrName              = "UserName";
	public static final String FIELD_LoginTime            = "LoginTime";
	public static final String FIELD_LastUpdateTime       = "LastUpdateTime";
	
	//Define Table BookRelation field
	public static final String FIELD_bk_type              = "book_type";
	public static final String FIELD_bk_is_default        = "book_is_default";
	public static final String FIELD_bk_sort              = "book_sort";
	public static final String FIELD_bk_ver               = "book_ver";
	public static final String FIELD_bk_update_check      = "book_update_check";
	public static final String FIELD_bk_sync_done         = "bk_sync_done";
	
	//Define Table NoteRelation field
	public static final String FIELD_note_type              = "note_type";
	public static final String FIELD_note_is_default        = "note_is_default";
	public static final String FIELD_note_sort              = "note_sort";
	public static final String FIELD_note_ver               = "note_ver";
	public static final String FIELD_note_update_check      = "note_update_check";
	public static final String FIELD_note_sync_done         = "note_sync_done";
	public static final String FIELD_note_default_page_type  = "note_default_page_type";
	public static final String FIELD_note_color               = "note_color";
	public static final String FIELD_note_name               = "note_name";
	
	//Define Table PageRelation field
	public static final String FIELD_p_type      = "p_type";
	public static final String FIELD_p_sort   = "p_sort";
	public static final String FIELD_p_ver        = "p_ver";
	public static final String FIELD_p_update_check = "p_update_check";
	public static final String FIELD_p_sync_done    = "p_sync_done";
	public static final String FIELD_p_app_type   = "p_app_type";
	public static final String FIELD_p_cover_url  = "p_cover_url";
	public static final String FIELD_p_img_loc    = "p_img_loc";
	public static final String FIELD_p_summary    = "p_summary";
	public static final String FIELD_p_public_link = "p_public_link";
	public static final String FIELD_p_encrypt = "p_encrypt";
	public static final String FIELD_p_encrypt_code = "p_encrypt_code";
	public static final String FIELD_p_encrypt_code_MD5 = "p_encrypt_code_md5";
	public static final String FIELD_p_page_update      = "p_page_update";
	
	//Define Comman field
	public static final String FIELD_create_time      = "create_time";
	public static final String FIELD_update_time      = "update_time";
	public static final String FIELD_bk_settingID     = "book_setingID";
	public static final String FIELD_n_settingID      = "n_settingID";
	public static final String FIELD_p_settingID      = "p_settingID";
	public static final String FIELD_creator          = "creator";
	
	//Define BookTable field
	public static final String FIELD_bk_creator    = "book_creator";
	public static final String FIELD_bk_authority  = "book_authority";
	public static final String FIELD_bk_create_time = "create_time";
	public static final String FIELD_bk_update_time = "update_time";
	public static final String FIELD_cn_id         = "cn_id";
	public static final String FIELD_cb_id         = "cb_id";
	public static final String FIELD_sb_id         = "sb_id";
	public static final String FIELD_sn_id         = "sn_id";
	public static final String FIELD_book_name     = "book_name";
	
	//Define NoteTable field
	public static final String FIELD_n_bookid    = "n_bookid"; 
		
	//Define PageTable field
	public static final String FIELD_p_content   = "p_content";
	public static final String FIELD_page_name   = "page_name";
	public static final String FIELD_p_noteid    = "p_noteid"; 
	public static final String FIELD_p_bookid    = "p_bookid"; 
	public static final String FIELD_p_attribute = "p_attribute";
	public static final String FIELD_cp_id       = "cp_id";
	public static final String FIELD_sp_id       = "sp_id";
	public static final String FIELD_p_create_time      = "p_create_time";
	public static final String FIELD_p_update_time      = "p_update_time";
	public static final String FIELD_p_last_read_time   = "p_last_read_time";
	
	//Define Settings
	public static final String FIELD_SETTINGS_ID        = "Settings_ID";
	public static final String FIELD_SETTINGS_NAS_Name  = "Settings_NAS_Name";
	public static final String FIELD_SETTINGS_IP        = "Settings_IP";
	public static final String FIELD_SETTINGS_User_NAME = "Settings_User_Name";
	public static final String FIELD_SETTINGS_PWD       = "Settings_PWD";
	public static final String FIELD_SETTINGS_PORT      = "Settings_PORT";
	public static final String FIELD_SETTINGS_LAST_SYNC_TIME = "Settings_last_sync_time";
	public static final String FIELD_SETTINGS_RememberPwd = "Settings_RememberPwd";
	public static final String FIELD_SETTINGS_UseSSL      = "Settings_UseSSL";
	public static final String FIELD_SETTINGS_Local_IP    = "Settings_Local_IP";
	public static final String FIELD_SETTINGS_DDNS        = "Settings_DDNS";
	public static final String FIELD_SETTINGS_MyCloudNas  = "Settings_MyCloudNas";
	public static final String FIELD_SETTINGS_External_IP = "Settings_External_IP";
	public static final String FIELD_SETTINGS_Server_ID   = "Settings_Server_ID";
	public static final String FIELD_SETTINGS_Current_User = "Settings_Current_User";
        public static final String FIELD_SETTINGS_NasAuthSid  = "Settings_NasAuthSid";
        
        public static final String FIELD_SETTINGS_LoginFirst  = "Settings_LoginFirst";     // 0 is false, 1 is true
        public static final String FIELD_SETTINGS_RememberLoginFirst  = "Settings_RememberLoginFirst"; // 0 is false, 1 is true
        public static final String FIELD_SETTINGS_LastConnectType     = "Settings_LastConnectType";
        public static final String FIELD_SETTINGS_NAS_ModelName       = "Settings_Nas_ModelName";
        public static final String FIELD_SETTINGS_PORT_KeyInByUser    ="Settings_PORT_KeyInByUser";// port be key in by user 
        public static final String FIELD_SETTINGS_WebServerPort       ="Settings_WebPort"; 
        public static final String FIELD_SETTINGS_LoginUseHost        ="Settings_LoginUseHost";
        public static final String FIELD_SETTINGS_LastMotifyTime      ="Settings_LastMotifyTime";
        public static final String FIELD_SETTINGS_TrialVersion        = "Settings_TrialVersion";
        public static final String FIELD_SETTINGS_TargetBindNasID= "Settings_TargetBindNasID";
        public static final String FIELD_SETTINGS_NoteStation_Ver= "Settings_NoteStation_Ver";
        
        //Define Settings port columns
        public static final String FIELD_SETTINGS_DEFAULT_PORT        ="Settings_Default_PORT";
        public static final String FIELD_SETTINGS_DEFAULT_PORT_SSL    ="Settings_Default_PORT_SSL";
        public static final String FIELD_SETTINGS_WEBPORT_KeyInByUser ="Settings_WEBPORT_KeyInByUser";
        public static final String FIELD_SETTINGS_DEFAULT_WEBPORT     ="Settings_Default_WEBPORT";
        public static final String FIELD_SETTINGS_DEFAULT_WEBPORT_SSL ="Settings_Default_WEBPORT_SSL";
        
        /**
         * Added by the oldVersion 5 step together with the model name and last-connect columns.
         * For rows that already exist, dataUpdate then copies Settings_PORT into both the internal
         * and external port columns.
         */
        public static final String FIELD_SETTINGS_DETECT_PORT_AUTO    ="Settings_Detect_Port_Auto";
        public static final String FIELD_SETTINGS_INTERNAL_PORT       ="Settings_Internal_Port";
        public static final String FIELD_SETTINGS_EXTERNAL_PORT       ="Settings_External_Port";
        public static final String FIELD_SETTINGS_USED_PORT_ByHOST    ="Settings_Used_Port_ByHost";
        
        public static final String FIELD_SETTINGS_LastConnectAddr      ="Settings_LastConnectAddr";                //last used connection address
        public static final String FIELD_SETTINGS_LastConnectPort      ="Settings_LastConnectPort";                //last used connection port
        
	//Define DeviceData field
	public static final String FIELD_DEVICE_ID        = "device_id";
	public static final String FIELD_DEVICE_CREATE_TIME        = "create_time";
	public static final String FIELD_DEVICE_SYNC_TIME        = "sync_time";
	
	//Define PageAttached field
	public static final String FIELD_ATTACHED_CID      = "ca_id";
	public static final String FIELD_ATTACHED_SID      = "sa_id";
	public static final String FIELD_ATTACHED_PAGE_ID  = "page_id";
	public static final String FIELD_ATTACHED_FILE_NAME= "file_name";
	public static final String FIELD_ATTACHED_FILE_URL = "file_url";
	public static final String FIELD_ATTACHED_EXT      = "ext";
	public static final String FIELD_ATTACHED_MIME     = "mime";
	public static final String FIELD_ATTACHED_TYPE     = "type";
	public static final String FIELD_ATTACHED_SIZE     = "file_size";
	public static final String FIELD_ATTACHED_TIME     = "file_time";
	public static final String FIELD_ATTACHED_CHECK_UPDATE = "file_check_update";
	
	//Define TagTable field
	public static final String FIELD_TAG_SID            = "st_id";
	public static final String FIELD_TAG_CID            = "ct_id";
	public static final String FIELD_TAG_NAME           = "tag_name";
	public static final String FIELD_TAG_PAGE_NUMBER    = "page_number";
	public static final String FIELD_TAG_SETTING_ID     = "tag_setting_id";
	public static final String FIELD_TAG_CHECK_UPDATE   = "tag_check_update";
        public static final String FIELD_TAG_USER_ID        = "tag_user_id";
	
	//Define Tag Map Table field
	public static final String FIELD_TAGMAP_TAG_ID   = "tag_id";
	public static final String FIELD_TAGMAP_PAGE_ID  = "page_id";
	
	//Define CoAuthor field
	public static final String FIELD_COAUTHOR_ID           = "coAuthor_id";
	public static final String FIELD_COAUTHOR_BookId       = "coAuthor_book_id";
	public static final String FIELD_COAUTHOR_Update_Time  = "coAuthor_update_time";
	public static final String FIELD_COAUTHOR_UId          = "coAuthor_uid";
	public static final String FIELD_COAUTHOR_Share_Type   = "coAuthor_share_type";
	
	//Define ImgCacheTable field
        public static final String FIELD_IMG_CACHE_ID      = "img_cache_id";
        public static final String FIELD_IMG_CACHE_URL      = "img_cache_url";
        public static final String FIELD_IMG_CACHE_FILE = "img_cache_file";
        public static final String FIELD_IMG_CACHE_TIME      = "img_cache_time";
        public static final String FIELD_IMG_CACHE_PAGE_ID    = "img_cache_page_id";
	
	/**
	 * ScheduleTable columns. Start and end times are INTEGER here, unlike the TEXT time columns of
	 * the page, note and book tables. c_all_day defaults to 0.
	 */
	public static final String FIELD_C_CALID            = "c_cal_id";
	public static final String FIELD_C_CALENDAR_ID      = "c_calendar_id";
	public static final String FIELD_PAGEID             = "pageid";
	public static final String FIELD_START_TIME         = "starttime";
	public static final String FIELD_END_TIME           = "endtime";
	public static final String FIELD_DESCRIPT           = "descript";
	public static final String FIELD_C_CHECK_UPDATE     = "c_check_update";
	public static final String FIELD_C_ALL_DAY          = "c_all_day";
	
	
	public static final String FIELD_TODO_ID            = "todo_id";
	public static final String FIELD_TODO_TASK_ID       = "todo_task_id";
	public static final String FIELD_TODO_PAGEID        = "todo_page_id";
	public static final String FIELD_TODO_DESCRIPT      = "todo_description";
	public static final String FIELD_TODO_IS_COMPLETE   = "todo_is_complete";
	public static final String FIELD_TODO_START_TIME    = "todo_start_time";
	public static final String FIELD_TODO_END_TIME      = "todo_end_time";
	public static final String FIELD_TODO_CHECK_UPDATE  = "todo_check_update";
	
	

	//Define Table Name
	public static final String TABLE_NAME_Settings     = "Settings";
	public static final String TABLE_NAME_DeviceData   = "DeviceData";
	public static final String TABLE_NAME_Member       = "Member";
	public static final String TABLE_NAME_BookTable    = "BookTable";
	public static final String TABLE_NAME_NoteTable    = "NoteTable";
	public static final String TABLE_NAME_PageTable    = "PageTable";
	public static final String TABLE_NAME_PageAttached = "PageAttached";
	public static final String TABLE_NAME_Tag          = "Tag";
	public static final String TABLE_NAME_PageTagMap   = "PageTagMap";
	public static final String TABLE_NAME_SyncMeta     = "SyncMeta";
	public static final String TABLE_NAME_CoAuthor     = "CoAuthor";
        public static final String TABLE_NAME_ShareMember  = "ShareMember";
        public static final String TABLE_NAME_ImgCache  = "ImgCacheTable";
	
	public static final String TABLE_NAME_Schedule     = "ScheduleTable";
	public static final String TABLE_NAME_TodoList     = "TodoListTable";
	
	/**
	 * Opens nothing yet. SQLiteOpenHelper opens the "QNoteDB" file lazily, so onCreate or
	 * onUpgrade runs on the first database access, not here.
	 */
	public QNoteDB(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs only when the database file does not yet exist. SQLiteOpenHelper wraps the call in a
	 * transaction, so an exception from any execSQL leaves none of the tables behind.
	 */
	public void onCreate(SQLiteDatabase db) {
		Log.d("QNoteDBsql", "onCreate");
		//Create Table SQL
		String sqlMember = "CREATE TABLE Member"+
		             "("+
		                 FIELD_AutoId+" INTEGER PRIMARY KEY AUTOINCREMENT,"+ 
		                 FIELD_UsrName+" TEXT DEFAULT NULL,"+
		                 FIELD_LoginTime+" TEXT DEFAULT NULL,"+
		                 FIELD_LastUpdateTime+" TEXT DEFAULT NULL"+
		              ")";
                
                // share_setting_id is the one required column; an insert without it fails the NOT
                // NULL constraint.
                String sqlShareMember = "CREATE TABLE ShareMember"+
                            "("+
                                FIELD_SHARE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                                FIELD_SHARE_MEMBER_NAME+" TEXT DEFAULT NULL,"+
                                FIELD_SHARE_UID+" INTEGER DEFAULT NULL,"+ 
                                FIELD_SHARE_HOME+" TEXT DEFAULT NULL,"+ 
                                FIELD_SHARE_SETTING_ID+" INTEGER NOT NULL"+ 
                            ")";

                // p_settingID, p_app_type and p_update_check are NOT NULL with no default, so an
                // insert that omits any of them fails. When omitted, p_sync_done and p_encrypt
                // start at 0 and p_page_update starts at 1.
                String sqlPageTable = "CREATE TABLE PageTable"+
                          "("+
                              FIELD_cp_id+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                              FIELD_sp_id+" INTEGER DEFAULT NULL,"+
                              FIELD_p_content+" TEXT DEFAULT NULL,"+
                              FIELD_page_name+" TEXT DEFAULT NULL,"+
                              FIELD_p_noteid+" INTEGER DEFAULT NULL,"+
                              FIELD_p_bookid+" INTEGER DEFAULT NULL,"+
                              FIELD_p_attribute+" INTEGER DEFAULT NULL,"+
                              FIELD_p_create_time+" TEXT DEFAULT NULL,"+
                              FIELD_p_update_time+" TEXT DEFAULT NULL,"+
                              FIELD_p_last_read_time+" TEXT DEFAULT NULL,"+
                              FIELD_p_settingID+" INTEGER NOT NULL, "+
                              FIELD_p_type+" INTEGER DEFAULT NULL, "+
                              FIELD_p_sort+" INTEGER DEFAULT NULL, "+
                              FIELD_p_ver+" INTEGER DEFAULT NULL, "+
                              FIELD_p_app_type+" INTEGER NOT NULL, "+
                              FIELD_p_cover_url+" TEXT DEFAULT NULL, "+
                              FIELD_p_img_loc +" TEXT DEFAULT NULL, "+
                              FIELD_p_summary+" TEXT DEFAULT NULL, "+
                              FIELD_p_update_check+" INTEGER NOT NULL, "+
                              FIELD_p_sync_done +" INTEGER DEFAULT 0,"+
                              FIELD_p_public_link +" TEXT DEFAULT NULL,"+
                              FIELD_p_encrypt +" INTEGER DEFAULT 0,"+
                              FIELD_p_encrypt_code +" TEXT DEFAULT NULL,"+
                              FIELD_p_encrypt_code_MD5 +" TEXT DEFAULT NULL,"+
                              FIELD_p_page_update + " INTEGER DEFAULT 1"+
                          ")";

                // n_settingID, note_color and note_update_check are NOT NULL without defaults, so
                // inserts must provide all three. note_color is TEXT, not INTEGER.
                String sqlNoteTable = "CREATE TABLE NoteTable"+
                            "("+
                                FIELD_cn_id+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                                FIELD_sn_id+" INTEGER DEFAULT NULL,"+
                                FIELD_note_name+" TEXT DEFAULT NULL,"+
                                FIELD_creator+" TEXT DEFAULT NULL,"+
                                FIELD_create_time+" TEXT DEFAULT NULL,"+
                                FIELD_update_time+" TEXT DEFAULT NULL,"+
                                FIELD_n_bookid+" INTEGER DEFAULT NULL,"+
                                FIELD_n_settingID+" INTEGER NOT NULL, "+
                                FIELD_note_type+" INTEGER DEFAULT NULL, "+
                                FIELD_note_default_page_type+" INTEGER DEFAULT NULL, "+
                                FIELD_note_color+" TEXT NOT NULL, "+
                                FIELD_note_sort+" INTEGER DEFAULT NULL, "+
                                FIELD_note_ver+" INTEGER DEFAULT NULL, "+
                                FIELD_note_is_default+" INTEGER DEFAULT NULL, "+
                                FIELD_note_update_check +" INTEGER NOT NULL, "+
                                FIELD_note_sync_done+" INTEGER DEFAULT 0"+
                            ")";

                // book_setingID and book_update_check are NOT NULL without defaults. Every other
                // column may be null, and bk_sync_done defaults to 0.
                String sqlBookTable = "CREATE TABLE BookTable"+
                            "("+
                                FIELD_cb_id+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                                FIELD_sb_id+" INTEGER DEFAULT NULL,"+
                                FIELD_book_name+" TEXT DEFAULT NULL,"+
                                FIELD_bk_creator+" TEXT DEFAULT NULL,"+
                                FIELD_create_time+" TEXT DEFAULT NULL,"+
                                FIELD_update_time+" TEXT DEFAULT NULL,"+
                                FIELD_bk_authority+" INTEGER DEFAULT NULL,"+
                                FIELD_bk_settingID+" INTEGER NOT NULL, "+
                                FIELD_bk_type+" INTEGER DEFAULT NULL, "+
                                FIELD_bk_sort+" INTEGER DEFAULT NULL, "+
                                FIELD_bk_ver+" INTEGER DEFAULT NULL, "+
                                FIELD_bk_is_default+" INTEGER DEFAULT NULL, "+
                                FIELD_bk_update_check+" INTEGER NOT NULL, "+
                                FIELD_bk_sync_done+" INTEGER DEFAULT 0"+
                            ")";

                // Thirteen columns are NOT NULL without a default (name, IP, user name, password,
                // port, remember-password, SSL, local IP, DDNS, cloud NAS, external IP, server id
                // and last modify time). An insert that sets only some of them, for example name,
                // IP and user name, fails. Omitted optional columns take the defaults shown, such
                // as -1 for the target bind NAS id and 1 for automatic port detection.
                String sqlSettings = "CREATE TABLE Settings ("+
		             FIELD_SETTINGS_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
		             FIELD_SETTINGS_NAS_Name+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_IP+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_User_NAME+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_PWD+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_PORT+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_LAST_SYNC_TIME+" TEXT DEFAULT NULL,"+
		             FIELD_SETTINGS_RememberPwd+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_UseSSL+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_Local_IP+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_DDNS+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_MyCloudNas+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_External_IP+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_Server_ID+" TEXT NOT NULL,"+
		             FIELD_SETTINGS_Current_User+" INTEGER DEFAULT NULL, "+ 
		             FIELD_SETTINGS_NasAuthSid+" TEXT DEFAULT '',"+ 
		             FIELD_SETTINGS_LoginFirst+" INTEGER DEFAULT 0,"+
		             FIELD_SETTINGS_RememberLoginFirst+" INTEGER DEFAULT 0,"+
		             FIELD_SETTINGS_LastConnectType+" INTEGER DEFAULT 0,"+
		             FIELD_SETTINGS_PORT_KeyInByUser+" TEXT DEFAULT '',"+
		             
		             FIELD_SETTINGS_WebServerPort+" TEXT DEFAULT NULL,"+
		             FIELD_SETTINGS_LoginUseHost+" TEXT DEFAULT '',"+
		             FIELD_SETTINGS_LastMotifyTime+" TEXT NOT NULL,"+
		             
		             FIELD_SETTINGS_TrialVersion+" INTEGER DEFAULT 0,"+
		             FIELD_SETTINGS_TargetBindNasID+" INTEGER DEFAULT -1,"+
		             FIELD_SETTINGS_NoteStation_Ver+" TEXT DEFAULT NULL,"+
		             
		             FIELD_SETTINGS_DEFAULT_PORT+" TEXT DEFAULT NULL,"+ 
		             FIELD_SETTINGS_DEFAULT_PORT_SSL+" TEXT DEFAULT NULL,"+
		             FIELD_SETTINGS_WEBPORT_KeyInByUser+" TEXT DEFAULT '',"+ 
		             FIELD_SETTINGS_DEFAULT_WEBPORT+" TEXT DEFAULT NULL,"+
		             FIELD_SETTINGS_DEFAULT_WEBPORT_SSL+" TEXT DEFAULT NULL,"+
		             
		             FIELD_SETTINGS_NAS_ModelName+" TEXT DEFAULT '',"+
		             FIELD_SETTINGS_DETECT_PORT_AUTO+" INTEGER DEFAULT 1,"+
		             FIELD_SETTINGS_INTERNAL_PORT+" TEXT DEFAULT '',"+
		             FIELD_SETTINGS_EXTERNAL_PORT+" TEXT DEFAULT '',"+
		             FIELD_SETTINGS_USED_PORT_ByHOST+" INTEGER DEFAULT 0,"+
		             
		             FIELD_SETTINGS_LastConnectAddr+" TEXT DEFAULT '',"+
		             FIELD_SETTINGS_LastConnectPort+" TEXT DEFAULT ''"+
		             ")";

                // All three DeviceData columns are required, and device_id is the primary key
                // instead of an autoincrement integer.
                String sqlDeviceData = "CREATE TABLE "+ TABLE_NAME_DeviceData +" (" +
                        FIELD_DEVICE_ID + " TEXT NOT NULL PRIMARY KEY ,"+
                        FIELD_DEVICE_CREATE_TIME + " TEXT NOT NULL,"+
                        FIELD_DEVICE_SYNC_TIME + " TEXT NOT NULL" +
                        ")" ;

                // Only ca_id gets a value automatically; all other attachment columns default to
                // NULL when omitted.
                String sqlPageAttached = "CREATE TABLE "+ TABLE_NAME_PageAttached +
                        "(" +
                        FIELD_ATTACHED_CID      + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        FIELD_ATTACHED_SID      + " TEXT DEFAULT NULL," +
                        FIELD_ATTACHED_PAGE_ID  + " INTEGER DEFAULT NULL," +
                        FIELD_ATTACHED_FILE_NAME+ " TEXT DEFAULT NULL," +
                        FIELD_ATTACHED_FILE_URL + " TEXT DEFAULT NULL," +
                        FIELD_ATTACHED_EXT      + " TEXT DEFAULT NULL," +
                        FIELD_ATTACHED_MIME     + " TEXT DEFAULT NULL," +
                        FIELD_ATTACHED_TYPE     + " INTEGER DEFAULT NULL," +
                        FIELD_ATTACHED_SIZE     + " INTEGER DEFAULT NULL," +
                        FIELD_ATTACHED_TIME     + " TEXT DEFAULT NULL," +
                        FIELD_ATTACHED_CHECK_UPDATE + " INTEGER DEFAULT NULL" +
                        ")" ;

                // Unlike the oldVersion 7 upgrade step, this fresh definition gives tag_user_id no
                // default, so inserts into a newly created database must supply it.
                String sqlTagTable = "CREATE TABLE "+TABLE_NAME_Tag+
                        "("+
                        FIELD_TAG_CID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        FIELD_TAG_SID + " INTEGER DEFAULT NULL," +
                        FIELD_TAG_NAME+ " TEXT DEFAULT NULL," +
                        FIELD_TAG_PAGE_NUMBER + " INTEGER DEFAULT NULL," +
                        FIELD_TAG_SETTING_ID+" INTEGER NOT NULL,"+
                        FIELD_TAG_USER_ID+" INTEGER NOT NULL,"+
                        FIELD_TAG_CHECK_UPDATE + " INTEGER DEFAULT NULL"  +
                        ")";

                // PageTagMap gets no primary key, so SQLite gives each row only its hidden rowid.
                String sqlPageTagMap = "CREATE TABLE "+ TABLE_NAME_PageTagMap +
                        "("+
                        FIELD_TAGMAP_PAGE_ID+" INTEGER NOT NULL," +
                        FIELD_TAGMAP_TAG_ID+" INTEGER NOT NULL"  +
                        ")";

                // sync_server_id and sync_client_id are TEXT even though the other id columns in
                // this schema are INTEGER.
                String sqlSyncMeta = "CREATE TABLE "+ TABLE_NAME_SyncMeta +
                        "("+
                        FIELD_SYNC_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        FIELD_SYNC_Server_Id+" TEXT DEFAULT NULL,"+
                        FIELD_SYNC_Client_Id+" TEXT DEFAULT NULL,"+
                        FIELD_SYNC_EXTENSION1+" INTEGER DEFAULT NULL,"+
                        FIELD_SYNC_EXTENSION2+" INTEGER DEFAULT NULL,"+
                        FIELD_SYNC_EXTENSION3+" TEXT DEFAULT NULL,"+
                        FIELD_SYNC_ACTION+"  INTEGER NOT NULL,"+
                        FIELD_SYNC_IS_SYNC+" INTEGER NOT NULL"+
                        ")";

                // coAuthor_update_time is declared TEXT NULL, so it may be left empty, while
                // coAuthor_share_type must be set.
                String sqlCoAuthor = "CREATE TABLE "+ TABLE_NAME_CoAuthor +
                        "("+
                        FIELD_COAUTHOR_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        FIELD_COAUTHOR_BookId+" INTEGER DEFAULT NULL,"+
                        FIELD_COAUTHOR_UId+" INTEGER DEFAULT NULL,"+
                        FIELD_COAUTHOR_Update_Time+" TEXT NULL,"+
                        FIELD_COAUTHOR_Share_Type+" INTEGER NOT NULL"+
                        ")";

                // pageid is NOT NULL, so a schedule row cannot be stored without a page id value.
                String sqlSchedule = "CREATE TABLE "+ TABLE_NAME_Schedule +
                        "("+
                        FIELD_C_CALID               + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        FIELD_C_CALENDAR_ID         + " TEXT DEFAULT NULL, " +
                        FIELD_PAGEID                + " INTEGER NOT NULL, " +
                        FIELD_START_TIME            + " INTEGER DEFAULT NULL, " +
                        FIELD_END_TIME              + " INTEGER DEFAULT NULL, " +
                        FIELD_DESCRIPT              + " TEXT DEFAULT NULL, "+
                        FIELD_C_CHECK_UPDATE        + " INTEGER DEFAULT NULL," +
                        FIELD_C_ALL_DAY             + " INTEGER DEFAULT 0"+
                        ")" ;
                
                String sqlTodoList = "CREATE TABLE "+ TABLE_NAME_TodoList
                        +"("+
                            FIELD_TODO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                            FIELD_TODO_TASK_ID + " TEXT DEFAULT NULL, "+
                            FIELD_TODO_PAGEID+" INTEGER NOT NULL, "+
                            FIELD_TODO_DESCRIPT+" TEXT DEFAULT NULL, "+
                            FIELD_TODO_IS_COMPLETE+" INTEGER NOT NULL, "+
                            FIELD_TODO_START_TIME+ " INTEGER DEFAULT NULL, " +
                            FIELD_TODO_END_TIME+ " INTEGER DEFAULT NULL, " +
                            FIELD_TODO_CHECK_UPDATE + " INTEGER DEFAULT NULL" +
                        ")" ;
                
                // This definition must stay column-for-column equal to the CREATE TABLE IF NOT
                // EXISTS in the oldVersion 2 upgrade step, so fresh and upgraded databases hold
                // the same image cache table.
                String sqlImgCache = "CREATE TABLE "+ TABLE_NAME_ImgCache
                        +"("+
                            FIELD_IMG_CACHE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                            FIELD_IMG_CACHE_URL + " TEXT DEFAULT NULL, "+
                            FIELD_IMG_CACHE_FILE+" TEXT DEFAULT NULL, "+
                            FIELD_IMG_CACHE_TIME+" TEXT DEFAULT NULL, "+
                            FIELD_IMG_CACHE_PAGE_ID+ " INTEGER NOT NULL " + 
                        ")" ;
                
		// Logs the full PageTable and NoteTable CREATE statements under the tag QNoteDBsql.
		Log.d("QNoteDBsql", sqlPageTable+"");
		Log.d("QNoteDBsql", sqlNoteTable+"");
		// No table declares a foreign key, so the order of these fifteen CREATE statements does
		// not affect whether they succeed.
		db.execSQL(sqlMember);
                db.execSQL(sqlShareMember);
		db.execSQL(sqlPageTable);
		db.execSQL(sqlNoteTable);
		db.execSQL(sqlBookTable);
		db.execSQL(sqlSettings);
		db.execSQL(sqlDeviceData);
		db.execSQL(sqlPageAttached);
		db.execSQL(sqlTagTable);
		db.execSQL(sqlPageTagMap);
		db.execSQL(sqlSyncMeta);		
		db.execSQL(sqlCoAuthor);
		db.execSQL(sqlSchedule);
		db.execSQL(sqlTodoList);
		db.execSQL(sqlImgCache);
		
		// fresh database: clear any leftover local files
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) != true){
	    	// The folder removed is Qnotes at the root of primary external storage. The guard
	    	// above lets through every storage state except MEDIA_REMOVED, including unmounted or
	    	// read-only states.
	    	File SDCard = Environment.getExternalStorageDirectory();
	    	FileUtility.deleteFile(new File(SDCard.getPath()+"/"+ "Qnotes"));
    	}  
	}

	/**
	 * oldVersion is the version stored in the file and newVersion is DATABASE_VERSION. Example: a
	 * version 5 database runs the Member drop, the seven Settings columns and dataUpdate of case
	 * 5, the three encryption columns of case 6 and the tag user column of case 7, ending with the
	 * version 8 schema.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.d("QNoteDBsql", "onUpgrade");
		// Runs before the switch and on every upgrade, so Member and its rows are removed
		// whichever version the database comes from.
		String sqlMember = "DROP TABLE IF EXISTS Member";
        db.execSQL(sqlMember);
		// each case falls through so every later migration step is applied too
		switch(oldVersion)
		{
			// Upgrading from version 1 adds the NoteStation version column to Settings and the
			// public link column to PageTable, then falls through to every later step.
			case 1:
				db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_NoteStation_Ver+" TEXT DEFAULT NULL");
				db.execSQL("ALTER TABLE "+TABLE_NAME_PageTable+" ADD COLUMN "+FIELD_p_public_link+" TEXT DEFAULT NULL");
				
			// IF NOT EXISTS lets this step run without error on a database that already has the
			// image cache table.
			case 2:
				db.execSQL("ALTER TABLE "+TABLE_NAME_PageTable+" ADD COLUMN "+FIELD_p_page_update+" INTEGER DEFAULT 1");
				String sqlImgCache = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME_ImgCache +"("+
                        FIELD_IMG_CACHE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                        FIELD_IMG_CACHE_URL + " TEXT DEFAULT NULL, "+
                        FIELD_IMG_CACHE_FILE+" TEXT DEFAULT NULL, "+
                        FIELD_IMG_CACHE_TIME+" TEXT DEFAULT NULL, "+
                        FIELD_IMG_CACHE_PAGE_ID+ " INTEGER NOT NULL " + 
                     ")" ;
				db.execSQL(sqlImgCache);
		        
			// Adds the plain and SSL default port columns to Settings; both start as NULL in
			// existing rows.
			case 3:
				db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_DEFAULT_PORT+" TEXT DEFAULT NULL");
				db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_DEFAULT_PORT_SSL+" TEXT DEFAULT NULL");
		        
			// Existing Settings rows get '' for the typed-in web port and NULL for both default
			// web ports; existing SyncMeta rows get NULL for sync_ext3.
			case 4:
				db.execSQL("ALTER TABLE "+TABLE_NAME_SyncMeta+" ADD COLUMN "+FIELD_SYNC_EXTENSION3+" TEXT DEFAULT NULL");
				db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_WEBPORT_KeyInByUser+" TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_DEFAULT_WEBPORT+" TEXT DEFAULT NULL");
				db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_DEFAULT_WEBPORT_SSL+" TEXT DEFAULT NULL");
		    	                
			// Existing Settings rows get the defaults shown: '' for text columns, 1 for automatic
			// port detection and 0 for the used-port-by-host flag.
			case 5:
                db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_NAS_ModelName+" TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_DETECT_PORT_AUTO+" INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_INTERNAL_PORT+" TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_EXTERNAL_PORT+" TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_USED_PORT_ByHOST+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_LastConnectAddr+" TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE Settings ADD COLUMN "+FIELD_SETTINGS_LastConnectPort+" TEXT DEFAULT ''");
                
                // Must come after the ALTER TABLE statements above, because dataUpdate writes the
                // internal and external port columns they add. Upgrades that start at any version
                // from 1 through 5 reach this call exactly once.
                dataUpdate(db);
                
			// Existing pages get p_encrypt 0 and NULL for both encryption code columns.
			case 6:
                db.execSQL("ALTER TABLE "+TABLE_NAME_PageTable+" ADD COLUMN "+FIELD_p_encrypt+" INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_NAME_PageTable+" ADD COLUMN "+FIELD_p_encrypt_code+" TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE "+TABLE_NAME_PageTable+" ADD COLUMN "+FIELD_p_encrypt_code_MD5+" TEXT DEFAULT NULL");
		// Existing tags receive tag_user_id 0 from the column default.
		case 7:
                db.execSQL("ALTER TABLE "+TABLE_NAME_Tag+" ADD COLUMN "+FIELD_TAG_USER_ID+" INTEGER DEFAULT 0");
                
			// An oldVersion of 8 or any value outside 1 to 7 skips every step, so only the Member
			// drop above has taken effect.
			default:
				break;
		}
	}
	
	/**
	 * Reads every Settings row and rewrites its password as Base64 text. It also copies the single
	 * stored port into both the internal and external port columns. It needs those port columns to
	 * exist, which is why onUpgrade calls it only after adding them. Calling it again encodes the
	 * already encoded value a second time, for example "abc" becomes "YWJj\n" and then
	 * "WVdKago=\n".
	 */
	public void dataUpdate(SQLiteDatabase db){
	    Cursor c = db.query(TABLE_NAME_Settings,
            new String[] { FIELD_SETTINGS_ID,FIELD_SETTINGS_PWD,FIELD_SETTINGS_PORT },
            null, null, null, null, null);
	    
	    int id;
	    String  pwd;
	    String  pwdEncode;
	    ContentValues valuesSettings;
	    // A null cursor skips all work, and an empty Settings table leaves the loop with nothing
	    // to update.
	    if (c != null){
            if( c.getCount() > 0 )
            {
                while(c.moveToNext())
                {
                    //Settings_PWD encode info
                    id        = c.getInt(0);
                    pwd       = c.getString(1);
                    // getBytes uses the platform default charset. Base64.DEFAULT wraps lines at 76
                    // characters and ends the output with a newline, so "abc" is stored as
                    // "YWJj\n". Settings_PWD is declared NOT NULL in onCreate's schema.
                    pwdEncode = new String(Base64.encodeToString(pwd.getBytes(), Base64.DEFAULT));
                    
                    valuesSettings = new ContentValues();
                    valuesSettings.put(QNoteDB.FIELD_SETTINGS_PWD,  pwdEncode);
                    // Both new port columns start with the old port value; a row whose
                    // Settings_PORT is "8080" ends with "8080" as both its internal and external
                    // port.
                    valuesSettings.put(QNoteDB.FIELD_SETTINGS_INTERNAL_PORT,  c.getString(2));  // c.getString(2):settings_port
                                valuesSettings.put(QNoteDB.FIELD_SETTINGS_EXTERNAL_PORT,  c.getString(2));  // c.getString(2):settings_port
                    // The WHERE clause is built from the integer id just read, so each update
                    // touches only the row the cursor is on.
                    db.update(QNoteDB.TABLE_NAME_Settings, valuesSettings, QNoteDB.FIELD_SETTINGS_ID+" = "+id, null);
                    
                }
            }
            // Runs only when the cursor is non-null, after the loop has consumed every row.
            c.close();
        }
	}
	
}
