/*
 * Gathers constants shared across the app: bundle and intent keys, broadcast action names, folder
 * names, and numeric codes for filters, page types, sync results, attachment types, image
 * qualities and editor tags. Three small holder classes carry checkbox, calendar and attachment
 * data, and AttachTag can also load itself from a database row. Static fields at the end hold
 * process-wide connection state that starts unset and is filled in by other code, so every reader
 * sees the same values.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.api.model.User;

import java.util.HashMap;

public class Parameter {
    /**
     * A mutable static, not a constant; 80 stands only until other code reassigns it.
     */
    public static int webServerPort=80;
    
	/**
	 * Scope codes for to-do filtering, from everything down to a single page; the values 0 to 3
	 * are distinct, so one switch can tell them apart.
	 */
	public static final int TODO_FILTER_ALL=0;
	public static final int TODO_FILTER_BOOK=1;
	public static final int TODO_FILTER_NOTE=2;
	public static final int TODO_FILTER_PAGE=3;
	
	public static final int TYPE_NEW_PAGE=1;
	public static final int TYPE_NOTE_INDEX=1;
	public static final int TYPE_TAG_INDEX=2;
	public static final int TABLET_INDEX_SPECIFIC_PAGE=1;
	public static final String TABLET_SHOW_INDEX="tablet_show_index";
	
    /**
     * Names of storage folders, each a single segment with no separators; PIC_CACHE_FOLDER begins
     * with a dot.
     */
    public static final String ROOT_FOLDER="Qnotes";
    public static final String THUMB_FOLDER="thumb";
    public static final String FILE_FOLDER="file";
    public static final String PIC_FOLDER="picture";
    public static final String PIC_CACHE_FOLDER=".pic_cache";
    public static final String TEMP_FOLDER="temp";
    public static final String RECORD_FOLDER="record";
    
	public static final String TABLET_SORT_POSITION="sortPosition";
	public static final String SHOW_MSG="show_mag";
	
	/**
	 * The two message codes differ (1000 and 2000), so a single switch can separate a web view
	 * reload from a book list reload.
	 */
	public static final int MESSAGE_WEBVIEW_RELOAD=1000;
    public static final int MESSAGE_BOOLIST_RELOAD=2000;
	public static final String MESSAGE_WEBVIEW_XHTML="MESSAGE_WEBVIEW_XHTML";

    public static final String BOOK_ID="bookID";
    public static final String NOTE_ID="noteID";
    public static final String PAGE_ID="pageID";
    public static final String IS_RECENT="is_recent";

    //For Page type
    public static final String PAGE_TYPE="pageType";
    /**
     * Encryption states of a page: 0 not encrypted, 1 encrypted, 2 encrypted without the password
     * saved.
     */
    public static final int TYPE_ENCRYPTED_PAGE=1; 
    public static final int TYPE_NOT_ENCRYPTED_PAGE=0; 
    public static final int TYPE_ENCRYPTED_PAGE_NOT_SAVE_PASSWORD=2; 
    public static final int TYPE_CAMERA_PAGE=2;
    public static final int TYPE_VOICE_PAGE=3;
    public static final int TYPE_ATTACHMENT_PAGE=4;
    public static final int TYPE_TEMPLATE_PAGE=5;
    public static final String ENCRYPT_CODE_TMP="encrypt_code_tmp";  
    public static final String ENCRYPT_CODE="encrypt_code";  
    public static final String EDITOR_CAMERA="editer_camera";
    public static final String CAMERA_EDIOR="cameraEditor";
    
    public static final String ATTACH_LIST="attach_list";
    public static final String ATTACH_NAME="attach_name";
    public static final String ATTACH_EXT="attach_ext";
    public static final String ATTACH_URL="attach_url";
    public static final String ATTACH_SIZE="attach_size";
    
    /**
     * Action names for sync start, update and done broadcasts and for relogin start and done;
     * SYNC_STATUS_STRING is a separate key string rather than an action.
     */
    public static final String SYNC_START_BROADCAST_STRING="sync_start_broadcast";
    public static final String SYNC_UPDATE_BROADCAST_STRING="sync_update_broadcast";
    public static final String SYNC_DONE_BROADCAST_STRING="sync_done_broadcast";
	public static final String SYNC_STATUS_STRING="sync_status";
    public static final String SYNC_RELOGIN_START_BROADCAST_STRING="sync_relogin_start_broadcast";
    public static final String SYNC_RELOGIN_DONE_BROADCAST_STRING="sync_relogin_done_broadcast";
	
    //Sync Status
    public static final int SYNC_STATUS_UPDATE=1;
    /**
     * Together with SYNC_STATUS_UPDATE above, these codes run 1 to 9 with no gaps and no repeats.
     */
    public static final int SYNC_STATUS_DONE=2;
    public static final int SYNC_STATUS_FAIL_BUT_SAVE=3;
    public static final int SYNC_STATUS_FAIL_AND_DELETE=4;
    public static final int SYNC_STATUS_COLLISION=5;
    public static final int SYNC_STATUS_JASON_EXCEPTION=6;
    public static final int SYNC_STATUS_CONNECT_ERROR=7;
    public static final int SYNC_STATUS_DATA_REMOVED=8;
    public static final int SYNC_STATUS_PWD_ERROR=9;

    public static final String READ_XHTML_BASE="file:///android_asset/XHTML_BASE.html";
    public static final String TEMPLATE_XML = "templateXML";
	
    public static final String LOGIN_STATUS="LoginStatus";
    public static final String BOOK_LIST_BUNDLE_NAME="bookListBundle";
    public static final String PAGE_LIST_BUNDLE_NAME="pageListBundle";
    public static final String PAGE_EDITOR_BUNDLE_NAME="pageEditorBundle";
    public static final String PAGE_VIEWER_BUNDLE_NAME="pageViewerBundle";
    public static final String TYPE_PAGE_LIST_INDEX="pageListIndex";
    public static final String PAGE_VER="pageVersion";
	
	public static final String TAG_STRING="tagString";
	public static final String TAG_CID="tagCID";
	public static final String ADD_PAGE_REMEMBER_CODE="add_page_remember_code";
	
	/**
	 * Each quality level comes as a string and an int code, running from 1 for original to 4 for
	 * low; keep both halves of a pair in step when adding a level.
	 */
	public static final String IMG_QUALITY_ORIGINAL="origin";
	public static final int TYPE_IMG_QUALITY_ORIGINAL=1;
	public static final String IMG_QUALITY_HIGH="large";
	public static final int TYPE_IMG_QUALITY_HIGH=2;
	public static final String IMG_QUALITY_MIDDLE="middle";
	public static final int TYPE_IMG_QUALITY_MIDDLE=3;
	public static final String IMG_QUALITY_LOW="small";
	public static final int TYPE_IMG_QUALITY_LOW=4;

	public static final int CONFIGURE_LANDSCAPE=0;
    public static final int CONFIGURE_PORTRAIT=1;
    

    public static final int NUMBER_ITEM_EDITOR=2;
    public static final int POINT_ITEM_EDITOR=3;

    public static final int NEW_PAGE=1;
    public static final int ORIGINAL_PAGE=0;
    
    public static final String IS_CLICK="is_click";

    /**
     * Bit flags for what XML parsing should collect; written in hex, they sit at bits 0, 4 and 8,
     * so they can be combined with | and tested with &, e.g. image with checkbox gives 0x11.
     * Unlike most members here, they are not final.
     */
    public static int XML_PARSING_TYPE_GET_IMAGE=0x00000001;
    public static int XML_PARSING_TYPE_GET_CHECKBOX=0x00000010;
    public static int XML_PARSING_TYPE_GET_CANLENDAR=0x00000100;
    
    /**
     * Tag codes start at 4, above CHECKBOX_EDITOR at 1 and the two list editors at 2 and 3, so the
     * values 1 to 7 never collide.
     */
    public static final int P_TAG=4;
    public static final int IMAGE_TAG=5;
    public static final int CALENDAR_TAG=6;
    public static final int LI_TAG=7;
    public static final int CHECKBOX_EDITOR=1;
    
    //for checkbox
    public static class CheckboxTag{
    	/**
    	 * Holder for one checkbox: its text, null until set, and whether it is ticked.
    	 */
    	public String content=null;
    	public boolean bCheck=false;
    }
    //for image
    public static final String IMAGEVIEW_ARRAY="imageview_array";
    public static final String IMAGE_ARRAY="image_array";
    public static final String IMAGE_POS="image_pos";
    public static final String LISTVIEW_HEIGHT="listView_height";
    public static final String IMAGE_WIDTH="image_widht";
    public static final String IMAGE_HEIGHT="image_height";
    public static final String IMAGE_DELETE="image_delete";
    public static final String IMAGE_URL="image_url";
    public static final String IMAGE_ROTATION="image_rotation";
    public static final String NEED_ROTATED="needRotated";
    public static final int ROTATE_RIGHT=0;
    public static final int ROTATE_LEFT=1;
    
    
    //for att upload
    public static final String ATTACH_PREPARE="attach_prepare";
    /**
     * Where an AttachTag came from; the Cursor constructor always sets ATTACH_FROM_DB.
     */
    public static final int ATTACH_FROM_DB=1;
    public static final int ATTACH_FROM_NETWORK_UPDATE=2;
    public static final int ATTACH_TYPE_IMG=1;
    public static final int ATTACH_TYPE_AUDIO=2;
    public static final int ATTACH_TYPE_VIDEO=3;
    public static final int ATTACH_TYPE_DOC=4;
    public static final int ATTACH_TYPE_FOLDER=5;
    public static final int ATTACH_TYPE_TXT=6;
    public static final int ATTACH_TYPE_OTHER=7;
    
    //for operation logs
    public static final int LOG_DELETE=0;
    /**
     * Operation log codes: delete 0, create 1, update 2, and -1 for not created, which keeps it
     * below every real operation code.
     */
    public static final int LOG_CREATE=1;
    public static final int LOG_UPDATE=2;
    public static final int LOG_NOTCREATE=-1;
    
    //for check is sync ok
    public static final int IS_NOT_SYNC=0;
    public static final int IS_SYNC_OK=1;
    
    //for getting user
    public static final int LOGIN_NAS_FAIL=1;
    public static final int LOGIN_QNOTE_FAIL=2;
    public static final int LOGIN_QNOTE_SUCCESS=3;
    
    //for calendar
    public static final int SPAN_TYPE_DEFAULT=1;
    /**
     * Span types start at 1 for default, and the calendar start, end and description spans follow
     * as 2 to 4.
     */
    public static final int SPAN_TYPE_CALENDAR_START=2;
    public static final int SPAN_TYPE_CALENDAR_END=3;
    public static final int SPAN_TYPE_CALENDAR_DESC=4;
    
    public static final String XHTML_BASE_DATA_FILENAME="XHTML_BASE_DATA.html";
    
    /**
     * Holder for one calendar entry: the times start at 0 and the event at an empty string, while
     * calID stays null until it is assigned.
     */
    public static class CalendarTag{
    	public long startTime=0;
    	public long endTime=0;
    	public String event="";
    	public String calID=null;
    	public boolean allDay=false;
    }
    
    /**
     * Describes one attachment. The no-argument constructor keeps the field defaults: -1 for every
     * number, null path, ext and mime, empty sid and filename, not attached, and source
     * ATTACH_FROM_DB.
     */
    public static class AttachTag{
    	public String path=null;
    	public int type=-1;
    	public String sid="";
    	public int cid=-1;
    	public boolean bAttached=false;
    	public int size=-1;
    	public String ext=null;
    	public String mime=null;
    	public long time=-1;
    	public int from=Parameter.ATTACH_FROM_DB;
    	public String filename="";
    	
    	public int getCid() {
    		return cid;
    	}

    	public String getSid() {
    		return sid;
    	}

    	public String getPath() {
    		return path;
    	}

    	public int getSize() {
    		return size;
    	}

    	public String getExt() {
    		return ext;
    	}

    	public String getMime() {
    		return mime;
    	}

    	public long getTime() {
    		return time;
    	}

    	public boolean isbAttached() {
    		return bAttached;
    	}

    	public int getType(){
    		return type;
    	}

    	public int getFrom(){
    		return from;
    	}
    	
    	public String getFilename(){
    		return filename;
    	}
    	
    	public AttachTag(){
    		
    	}
    	
    	/**
    	 * Reads the cursor's current row without moving it, so the caller must position it first.
    	 * Each column is looked up by name, and getColumnIndex returns -1 when a column is absent.
    	 * bAttached is reset to false and from to ATTACH_FROM_DB whatever the row holds.
    	 */
    	public AttachTag(Cursor cur){
    		path=cur.getString(cur.getColumnIndex("file_url"));
    		type=cur.getInt(cur.getColumnIndex("type"));
    		sid=cur.getString(cur.getColumnIndex("sa_id"));
    		cid=cur.getInt(cur.getColumnIndex("ca_id"));
    		size=cur.getInt(cur.getColumnIndex("file_size"));
    		ext=cur.getString(cur.getColumnIndex("ext"));
    		mime=cur.getString(cur.getColumnIndex("mime"));
    		// file_time is read as an int and then widened to long, so only values that fit in an
    		// int come through intact.
    		time=(long)cur.getInt(cur.getColumnIndex("file_time"));
    		from=ATTACH_FROM_DB;
    		bAttached=false;
    		filename=cur.getString(cur.getColumnIndex("file_name"));
    	}
    }
    

    /**
     * Process-wide state kept in static fields; it starts null and is assigned elsewhere, so
     * readers must handle null.
     */
    public static User user = null;
    public static String externalIP = null;
    public static HashMap<String,String> localIP = null;
    public static String myQnapCloud=null;
    
    /**
     * Both ports start at -1 until other code assigns them.
     */
    public static int defaultPort=-1;
    public static int defaultPortSSL=-1;
}
