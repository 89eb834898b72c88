package com.zendavel.qnote.DataBase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * Each operation resolves its table from a hard-coded name inside its own switch. Adding a table
 * therefore takes four things: a TYPE_ code below 100, its plus-100 twin, matcher entries for
 * both, and a case in every method that should support the table. A Uri whose code has no case in
 * a method fails there with IllegalArgumentException.
 */
public class QNoteProvider extends ContentProvider
{
	/**
	 * Authority of this content provider.
	 */
	public static final String AUTHORITY = "com.zendavel.qnote.tablet";
	
	/**
	 * Suffix of the table Uris whose insert, delete and update send no change notification.
	 */ 
	private static final String NoNotify = "_NoNotify";
	
	/**
	 * Suffix of the Uris used by the widget.
	 */  
	private static final String WidgetNotify = "_Widget_NoNotify";
	
	/** use by Uri:uriRawQuery */
	private static final int TYPE_rawQuery 					= 0;
	
	/** use by Uri:uriMember */
	private static final int TYPE_Member 					= 1;
	
	/** use by Uri:uriPageTable */
	private static final int TYPE_PageTable 				= 2;
	
	/** use by Uri:uriNoteTable */
	private static final int TYPE_NoteTable 				= 3;
	
	/** use by Uri:uriBookTable */
	private static final int TYPE_BookTable 				= 4;
	
	/** use by Uri:uriSettings */
	private static final int TYPE_Settings 					= 5;
	
	/** use by Uri:uriDeviceData */
	private static final int TYPE_DeviceData 				= 6;
	
	/** use by Uri:uriPageAttached */
	private static final int TYPE_PageAttached 				= 7;
	
	/** use by Uri:uriTag */
	private static final int TYPE_Tag 						= 8;
	
	/** use by Uri:uriPageTagMap */
	private static final int TYPE_PageTagMap 				= 9;
	
	/** use by Uri:uriSyncMeta */
	private static final int TYPE_SyncMeta 					= 10;
	
	/** use by Uri:uriShareMember */
	private static final int TYPE_ShareMember 				= 11;
	
	/** use by Uri:uriCoAuthor */
	private static final int TYPE_CoAuthor 					= 12;
	
	/** use by Uri:uriSchedule */
	private static final int TYPE_Schedule 					= 13;
	
	/** use by Uri:uriTodoList */
	private static final int TYPE_TodoList 					= 14;
	
	/** use by Uri:uriImgCache */
	private static final int TYPE_ImgCache 					= 15;
	
	/** use by Uri:uriMember_NoNotify, which sends no change notification */
	private static final int TYPE_Member_NoNotify           = TYPE_Member + 100;
	
	/** use by Uri:uriPageTable_NoNotify, which sends no change notification */
	private static final int TYPE_PageTable_NoNotify        = TYPE_PageTable + 100;
	
	/** use by Uri:uriNoteTable_NoNotify, which sends no change notification */
	private static final int TYPE_NoteTable_NoNotify        = TYPE_NoteTable + 100;
	
	/** use by Uri:uriBookTable_NoNotify, which sends no change notification */
	private static final int TYPE_BookTable_NoNotify        = TYPE_BookTable + 100;
	
	/** use by Uri:uriSettings_NoNotify, which sends no change notification */
	private static final int TYPE_Settings_NoNotify         = TYPE_Settings + 100;
	
	/** use by Uri:uriDeviceData_NoNotify, which sends no change notification */
	private static final int TYPE_DeviceData_NoNotify       = TYPE_DeviceData + 100;
	
	/** use by Uri:uriPageAttached_NoNotify, which sends no change notification */
	private static final int TYPE_PageAttached_NoNotify     = TYPE_PageAttached + 100;
	
	/** use by Uri:uriTag_NoNotify, which sends no change notification */
	private static final int TYPE_Tag_NoNotify              = TYPE_Tag + 100;
	
	/** use by Uri:uriPageTagMap_NoNotify, which sends no change notification */
	private static final int TYPE_PageTagMap_NoNotify       = TYPE_PageTagMap + 100;
	
	/** use by Uri:uriSyncMeta_NoNotify, which sends no change notification */
	private static final int TYPE_SyncMeta_NoNotify       = TYPE_SyncMeta + 100;
	
	/** use by Uri:uriShareMember_NoNotify, which sends no change notification */
	private static final int TYPE_ShareMember_NoNotify      = TYPE_ShareMember + 100;
	
	/** use by Uri:uriCoAuthor_NoNotify, which sends no change notification */
	private static final int TYPE_CoAuthor_NoNotify    		= TYPE_CoAuthor + 100;
	
	/** use by Uri:uriSchedule_NoNotify, which sends no change notification */
	private static final int TYPE_Schedule_NoNotify    		= TYPE_Schedule + 100;
	
	/** use by Uri:uriTodoList_NoNotify, which sends no change notification */
	private static final int TYPE_TodoList_NoNotify    		= TYPE_TodoList + 100;
	
	/** use by Uri:uriImgCache_NoNotify, which sends no change notification */
	private static final int TYPE_ImgCache_NoNotify    		= TYPE_ImgCache + 100;
	
	/** Table Uri without change notification */
	public static Uri uriMember_NoNotify      = Uri.parse("content://" + AUTHORITY + "/" + "Member" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriShareMember_NoNotify               = Uri.parse("content://" + AUTHORITY + "/" + "ShareMember" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriPageTable_NoNotify   = Uri.parse("content://" + AUTHORITY + "/" + "PageTable" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriNoteTable_NoNotify   = Uri.parse("content://" + AUTHORITY + "/" + "NoteTable" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriBookTable_NoNotify   = Uri.parse("content://" + AUTHORITY + "/" + "BookTable" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriSettings_NoNotify    = Uri.parse("content://" + AUTHORITY + "/" + "Settings" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriDeviceData_NoNotify  = Uri.parse("content://" + AUTHORITY + "/" + "DeviceData" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriPageAttached_NoNotify  = Uri.parse("content://" + AUTHORITY + "/" + "PageAttached" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriTag_NoNotify           = Uri.parse("content://" + AUTHORITY + "/" + "Tag" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriPageTagMap_NoNotify    = Uri.parse("content://" + AUTHORITY + "/" + "PageTagMap" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriSyncMeta_NoNotify      = Uri.parse("content://" + AUTHORITY + "/" + "SyncMeta" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriCoAuthor_NoNotify		= Uri.parse("content://" + AUTHORITY + "/" + "CoAuthor" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriSchedule_NoNotify		= Uri.parse("content://" + AUTHORITY + "/" + "ScheduleTable" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriTodoList_NoNotify      = Uri.parse("content://" + AUTHORITY + "/" + "TodoListTable" + NoNotify);
	
	/** Table Uri without change notification */
	public static Uri uriImgCache_NoNotify      = Uri.parse("content://" + AUTHORITY + "/" + "ImgCacheTable" + NoNotify);
	
	/** Prefix of the raw query Uri; the SQL is appended as the last path segment */
	public static String uriRawQuery          = "content://" + AUTHORITY + "/rawQuery/";
	
	/** Table Uri */
	public static Uri uriMember      = Uri.parse("content://" + AUTHORITY + "/" + "Member");
	
	/** Table Uri */
	public static Uri uriShareMember               = Uri.parse("content://" + AUTHORITY + "/" + "ShareMember");
	
	/** Table Uri */
	public static Uri uriPageTable   = Uri.parse("content://" + AUTHORITY + "/" + "PageTable");
	
	/** Table Uri */
	public static Uri uriNoteTable   = Uri.parse("content://" + AUTHORITY + "/" + "NoteTable");
	
	/** Table Uri */
	public static Uri uriBookTable   = Uri.parse("content://" + AUTHORITY + "/" + "BookTable");
	
	/** Table Uri */
	public static Uri uriSettings    = Uri.parse("content://" + AUTHORITY + "/" + "Settings");
	
	/** Table Uri */
	public static Uri uriDeviceData  = Uri.parse("content://" + AUTHORITY + "/" + "DeviceData");
	
	/** Table Uri */
	public static Uri uriPageAttached  = Uri.parse("content://" + AUTHORITY + "/" + "PageAttached");
	
	/** Table Uri */
	public static Uri uriTag           = Uri.parse("content://" + AUTHORITY + "/" + "Tag");
	
	/** Table Uri */
	public static Uri uriPageTagMap    = Uri.parse("content://" + AUTHORITY + "/" + "PageTagMap");
	
	/** Table Uri */
	public static Uri uriSyncMeta      = Uri.parse("content://" + AUTHORITY + "/" + "SyncMeta");
	
	/** Table Uri */
	public static Uri uriCoAuthor		 = Uri.parse("content://" + AUTHORITY + "/" + "CoAuthor");
	
	/** Table Uri */
	public static Uri uriSchedule		 = Uri.parse("content://" + AUTHORITY + "/" + "ScheduleTable");
	
	/** Table Uri */
	public static Uri uriTodoList           = Uri.parse("content://" + AUTHORITY + "/" + "TodoListTable");
	
	/** Table Uri */
	public static Uri uriImgCache           = Uri.parse("content://" + AUTHORITY + "/" + "ImgCacheTable");
	
	/** Uri used by the widget */
	public static Uri uriPageTableForWidget    = Uri.parse("content://" + AUTHORITY + "/" + "PageTable" + WidgetNotify);
	
	/** Uri used by the widget */
	public static Uri uriSettingsForWidget    = Uri.parse("content://" + AUTHORITY + "/" + "Settings" + WidgetNotify);

	/**
	 * Starts with NO_MATCH (-1). Any Uri with a different authority or an unregistered path
	 * therefore matches to -1, which falls into the default branch of every switch and throws
	 * IllegalArgumentException.
	 */
	private static final UriMatcher m_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
	//rawQuery
		m_urlMatcher.addURI(AUTHORITY, "rawQuery/*", TYPE_rawQuery);
	//Table Uri
		m_urlMatcher.addURI(AUTHORITY, "Member", TYPE_Member);
		// Each path string must equal the one used to build the matching public Uri field. For
		// example, uriSchedule carries the path ScheduleTable, and that string is what is
		// registered for TYPE_Schedule; the constant's name plays no part in matching.
		m_urlMatcher.addURI(AUTHORITY, "PageTable", TYPE_PageTable);
		m_urlMatcher.addURI(AUTHORITY, "NoteTable", TYPE_NoteTable);
		m_urlMatcher.addURI(AUTHORITY, "BookTable", TYPE_BookTable);
		m_urlMatcher.addURI(AUTHORITY, "Settings", TYPE_Settings);
		m_urlMatcher.addURI(AUTHORITY, "DeviceData", TYPE_DeviceData);
		m_urlMatcher.addURI(AUTHORITY, "PageAttached", TYPE_PageAttached);
		m_urlMatcher.addURI(AUTHORITY, "Tag", TYPE_Tag);
		m_urlMatcher.addURI(AUTHORITY, "PageTagMap", TYPE_PageTagMap);
		m_urlMatcher.addURI(AUTHORITY, "SyncMeta", TYPE_SyncMeta);
		
		// Codes 11 to 13 are still below 100. That alone places them on the notifying side of the
		// type < 100 checks in delete, insert and update.
		m_urlMatcher.addURI(AUTHORITY, "ShareMember", TYPE_ShareMember);
		m_urlMatcher.addURI(AUTHORITY, "CoAuthor", TYPE_CoAuthor);
		m_urlMatcher.addURI(AUTHORITY, "ScheduleTable", TYPE_Schedule);
		
		// These two entries end the plain range at code 15. Any new plain code must stay below
		// 100, or writes through its Uri would stop sending notifications.
		m_urlMatcher.addURI(AUTHORITY, "TodoListTable", TYPE_TodoList);
		m_urlMatcher.addURI(AUTHORITY, "ImgCacheTable", TYPE_ImgCache);
	//Table Uri no notification
		m_urlMatcher.addURI(AUTHORITY, "Member" + NoNotify, TYPE_Member_NoNotify);
		// Each code here is its plain code plus 100; for example, PageTable's 2 becomes 102. The
		// writing methods use only this offset to decide whether to skip notifyChange, so both
		// paths reach the same table with the same statements.
		m_urlMatcher.addURI(AUTHORITY, "PageTable" + NoNotify, TYPE_PageTable_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "NoteTable" + NoNotify, TYPE_NoteTable_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "BookTable" + NoNotify, TYPE_BookTable_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "Settings" + NoNotify, TYPE_Settings_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "DeviceData" + NoNotify, TYPE_DeviceData_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "PageAttached" + NoNotify, TYPE_PageAttached_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "Tag" + NoNotify, TYPE_Tag_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "PageTagMap" + NoNotify, TYPE_PageTagMap_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "SyncMeta" + NoNotify, TYPE_SyncMeta_NoNotify);
		
		// ShareMember, CoAuthor and ScheduleTable map to 111, 112 and 113, mirroring their plain
		// codes 11, 12 and 13.
		m_urlMatcher.addURI(AUTHORITY, "ShareMember" + NoNotify, TYPE_ShareMember_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "CoAuthor" + NoNotify, TYPE_CoAuthor_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "ScheduleTable" + NoNotify, TYPE_Schedule_NoNotify);
		
		m_urlMatcher.addURI(AUTHORITY, "TodoListTable" + NoNotify, TYPE_TodoList_NoNotify);
		m_urlMatcher.addURI(AUTHORITY, "ImgCacheTable" + NoNotify, TYPE_ImgCache_NoNotify);
	}
	/**
	 * Set once in onCreate and shared by all four operations. Each switch branch asks it for a
	 * readable or writable SQLiteDatabase on every call instead of holding a database reference in
	 * a field.
	 */
	private SQLiteOpenHelper m_OpenHelper;

    /**
     * Builds the helper from the provider's Context and returns true, which tells Android the
     * provider started successfully.
     */
    @Override
    public boolean onCreate()
    {
    	// Debug log under the tag QNoteProvider, written each time a provider instance is created.
    	Log.d("QNoteProvider", "oncreate");
        // Must run before any query or write, because every branch in the other methods
        // dereferences m_OpenHelper without a null check.
        m_OpenHelper = new QNoteDB(getContext());
        return true;
    }

    /**
     * Deletes the rows matching selection from the table named by the Uri and returns how many
     * were removed. SQLiteDatabase.delete removes every row of the table when selection is null.
     * selectionArgs fill the ? placeholders of selection in order.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
    	// Every case below assigns this and the default case throws, so the initial 0 is never
    	// what gets returned.
    	int delRows = 0;
    	// Code 0 (rawQuery) and -1 (unregistered) have no case in this switch, so both throw.
    	int type = m_urlMatcher.match(uri);
        // The switch only picks the table name. selection and selectionArgs pass through
        // unchanged, so the caller's WHERE text must name columns that exist in that table.
        switch (type)
        {   
            //Table Uri notification
            case TYPE_Member:
            	// Each plain branch opens the writable database through the shared helper. The
            	// plain and _NoNotify branches for one table run the identical delete; only the
            	// notification check after the switch tells them apart.
            	delRows = m_OpenHelper.getWritableDatabase().delete("Member", selection, selectionArgs);
            	break;
            case TYPE_PageTable:
            	delRows = m_OpenHelper.getWritableDatabase().delete("PageTable", selection, selectionArgs);
            	break;
            case TYPE_NoteTable:
            	delRows = m_OpenHelper.getWritableDatabase().delete("NoteTable", selection, selectionArgs);
            	break;
            case TYPE_BookTable:
            	delRows = m_OpenHelper.getWritableDatabase().delete("BookTable", selection, selectionArgs);
            	break;
            case TYPE_Settings:
            	delRows = m_OpenHelper.getWritableDatabase().delete("Settings", selection, selectionArgs);
            	break;                
            case TYPE_DeviceData:
            	delRows = m_OpenHelper.getWritableDatabase().delete("DeviceData", selection, selectionArgs);
            	break;
            case TYPE_PageAttached:
                delRows = m_OpenHelper.getWritableDatabase().delete("PageAttached", selection, selectionArgs);
                break;
            case TYPE_Tag:
                delRows = m_OpenHelper.getWritableDatabase().delete("Tag", selection, selectionArgs);
                break;
            case TYPE_PageTagMap:
                delRows = m_OpenHelper.getWritableDatabase().delete("PageTagMap", selection, selectionArgs);
                break;
            case TYPE_SyncMeta:
                delRows = m_OpenHelper.getWritableDatabase().delete("SyncMeta", selection, selectionArgs);
                break;
            case TYPE_ShareMember:
            	delRows = m_OpenHelper.getWritableDatabase().delete("ShareMember", selection, selectionArgs);
            	break;
            case TYPE_CoAuthor:
            	delRows = m_OpenHelper.getWritableDatabase().delete("CoAuthor", selection, selectionArgs);
            	break;
            case TYPE_Schedule:
            	// The path, the table name and the Uri field all use ScheduleTable, while the code
            	// constant is TYPE_Schedule.
            	delRows = m_OpenHelper.getWritableDatabase().delete("ScheduleTable", selection, selectionArgs);
            	break;
            case TYPE_TodoList:
                delRows = m_OpenHelper.getWritableDatabase().delete("TodoListTable", selection, selectionArgs);
                break;
            case TYPE_ImgCache:
                delRows = m_OpenHelper.getWritableDatabase().delete("ImgCacheTable", selection, selectionArgs);
                break;
                
                //Table Uri No notification
            case TYPE_Member_NoNotify:
                // These branches repeat the deletes above. Only the code value, 101 for Member
                // here, changes what happens after the switch.
                delRows = m_OpenHelper.getWritableDatabase().delete("Member", selection, selectionArgs);
                break;
            case TYPE_PageTable_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("PageTable", selection, selectionArgs);
                break;
            case TYPE_NoteTable_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("NoteTable", selection, selectionArgs);
                break;
            case TYPE_BookTable_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("BookTable", selection, selectionArgs);
                break;
            case TYPE_Settings_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("Settings", selection, selectionArgs);
                break;
            case TYPE_DeviceData_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("DeviceData", selection, selectionArgs);
                break;
            case TYPE_PageAttached_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("PageAttached", selection, selectionArgs);
                break;
            case TYPE_Tag_NoNotify:
            	delRows = m_OpenHelper.getWritableDatabase().delete("Tag", selection, selectionArgs);
                break;
            case TYPE_PageTagMap_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("PageTagMap", selection, selectionArgs);
                break;
            case TYPE_SyncMeta_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("SyncMeta", selection, selectionArgs);
                break;
            case TYPE_ShareMember_NoNotify:
            	delRows = m_OpenHelper.getWritableDatabase().delete("ShareMember", selection, selectionArgs);
            	break;
            case TYPE_CoAuthor_NoNotify:
            	delRows = m_OpenHelper.getWritableDatabase().delete("CoAuthor", selection, selectionArgs);
            	break;
            case TYPE_Schedule_NoNotify:
            	delRows = m_OpenHelper.getWritableDatabase().delete("ScheduleTable", selection, selectionArgs);
            	break;
            case TYPE_TodoList_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("TodoListTable", selection, selectionArgs);
                break;
            case TYPE_ImgCache_NoNotify:
                delRows = m_OpenHelper.getWritableDatabase().delete("ImgCacheTable", selection, selectionArgs);
                break;
            // Reached for NO_MATCH and for TYPE_rawQuery, before anything is deleted or any
            // notification is sent.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Worked example: uriTag matches to 8, so observers of uriTag are told about the change.
        // uriTag_NoNotify matches to 108 and nothing is sent, so cursors watching uriTag stay
        // unrefreshed after deletes made through the quiet path.
        if(type < 100) // notify only for uris not ending with "_NoNotify"
        {
            Log.d("match","delete notifiy");
            // Notifies with the exact Uri the caller used, so cursors that query registered on
            // that same table Uri are told to reload. A null observer means no observer is
            // excluded from the notification.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // Number of deleted rows; 0 when nothing matched selection.
        return delRows;
    }

    /**
     * Returns null for every Uri, so no MIME type is reported for any table or row.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Starts at -1, the same value SQLiteDatabase.insert returns when the insert fails. Every
        // case below overwrites it.
        long rowID = -1;
        // As in delete, code 0 and -1 have no case here and throw.
        int type = m_urlMatcher.match(uri);
        switch (type)
        {
                
            //notify uri table type
            case TYPE_Member:
            	// A null nullColumnHack means an empty ContentValues produces an INSERT that names
            	// no column, which SQLite rejects. SQLiteDatabase.insert then returns -1 instead
            	// of throwing.
            	rowID = m_OpenHelper.getWritableDatabase().insert("Member", null, values);
            	break;
            case TYPE_PageTable:
            	rowID = m_OpenHelper.getWritableDatabase().insert("PageTable", null, values);
            	break;
            case TYPE_NoteTable:
            	rowID = m_OpenHelper.getWritableDatabase().insert("NoteTable", null, values);
            	break;
            case TYPE_BookTable:
            	rowID = m_OpenHelper.getWritableDatabase().insert("BookTable", null, values);
            	break;
            case TYPE_Settings:
            	rowID = m_OpenHelper.getWritableDatabase().insert("Settings", null, values);
            	break;
            case TYPE_DeviceData:
            	rowID = m_OpenHelper.getWritableDatabase().insert("DeviceData", null, values);
            	break;
            case TYPE_PageAttached:
            	rowID = m_OpenHelper.getWritableDatabase().insert("PageAttached", null, values);
            	break;
            case TYPE_Tag:
                rowID = m_OpenHelper.getWritableDatabase().insert("Tag", null, values);
            	break;
            case TYPE_PageTagMap:
                rowID = m_OpenHelper.getWritableDatabase().insert("PageTagMap", null, values);
            	break;
            case TYPE_SyncMeta:
                rowID = m_OpenHelper.getWritableDatabase().insert("SyncMeta", null, values);
            	break;
            case TYPE_ShareMember:
                rowID = m_OpenHelper.getWritableDatabase().insert("ShareMember", null, values);
            	break;	
            case TYPE_CoAuthor:
            	rowID = m_OpenHelper.getWritableDatabase().insert("CoAuthor", null, values);
            	break;
            case TYPE_Schedule:
            	rowID = m_OpenHelper.getWritableDatabase().insert("ScheduleTable", null, values);
            	break;
            case TYPE_TodoList:
                rowID = m_OpenHelper.getWritableDatabase().insert("TodoListTable", null, values);
                break;
            case TYPE_ImgCache:
                rowID = m_OpenHelper.getWritableDatabase().insert("ImgCacheTable", null, values);
                break;
                
             //notify uri no notification (xxxx_NoNotify)
            case TYPE_Member_NoNotify:
                // The _NoNotify branches write the same tables as the branches above. Code 101 for
                // Member, for example, makes the check below skip the notification.
                rowID = m_OpenHelper.getWritableDatabase().insert("Member", null, values);
                break;
            case TYPE_PageTable_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("PageTable", null, values);
                break;
            case TYPE_NoteTable_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("NoteTable", null, values);
                break;
            case TYPE_BookTable_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("BookTable", null, values);
                break;
            case TYPE_Settings_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("Settings", null, values);
                break;
            case TYPE_DeviceData_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("DeviceData", null, values);
                break;
            case TYPE_PageAttached_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("PageAttached", null, values);
                break;
            case TYPE_Tag_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("Tag", null, values);
                break;
            case TYPE_PageTagMap_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("PageTagMap", null, values);
                break;
            case TYPE_SyncMeta_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("SyncMeta", null, values);
                break;
            case TYPE_ShareMember_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("ShareMember", null, values);
                break;
            case TYPE_CoAuthor_NoNotify:
            	rowID = m_OpenHelper.getWritableDatabase().insert("CoAuthor", null, values);
            	break;
            case TYPE_Schedule_NoNotify:
            	rowID = m_OpenHelper.getWritableDatabase().insert("ScheduleTable", null, values);
            	break;
            case TYPE_TodoList_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("TodoListTable", null, values);
                break;
            case TYPE_ImgCache_NoNotify:
                rowID = m_OpenHelper.getWritableDatabase().insert("ImgCacheTable", null, values);
                break;
            // Thrown before any Uri is built, so an unknown Uri inserts nothing and sends no
            // notification.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Built from the caller's own Uri, so a _NoNotify Uri returns a _NoNotify id Uri, and a
        // failed insert returns a Uri ending in -1. UriMatcher has no pattern with an id segment,
        // so these returned Uris throw if passed back into this provider.
        Uri _uri = ContentUris.withAppendedId(uri, rowID);
        // Same rule as in delete: Settings (code 5) notifies, and Settings_NoNotify (105) does
        // not.
        if(type < 100) // notify only for uris not ending with "_NoNotify"
        {
            Log.d("match","insert notifiy");
            // Notifies on the table Uri, not on the id Uri being returned, so cursors queried on
            // the table Uri hear of every insert made through that Uri.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return _uri;
    }

    /**
     * Reads rows from one table through SQLiteQueryBuilder, or runs SQL taken from a rawQuery Uri,
     * and returns a cursor watching that Uri. Only code 0 and the plain codes 1 to 15 have cases,
     * so any _NoNotify Uri throws here.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    	Cursor cursor;
    	// A new builder is made for each call, and each branch sets only its table, so no builder
    	// state carries over between queries.
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	int type = m_urlMatcher.match(uri);
    	switch (type)
        {
    	   case TYPE_rawQuery:
    		// the SQL statement is the last path segment of the uri
           	String sql = uri.getLastPathSegment(); 
           	// getLastPathSegment returns the decoded text; for example, a segment
           	// SELECT%20*%20FROM%20Tag runs as SELECT * FROM Tag. selectionArgs bind its ?
           	// placeholders, while projection, selection and sortOrder are ignored in this branch.
           	cursor = m_OpenHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
           	break;
            // Table branches pass null for groupBy and having, so the result is rows of one table
            // filtered by selection and ordered by sortOrder. A null projection returns every
            // column.
            case TYPE_Member:
            	qb.setTables("Member");
            	// Read through getReadableDatabase. Branches from ShareMember onward use
            	// getWritableDatabase instead, and the query itself is the same either way.
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_PageTable:
            	qb.setTables("PageTable");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_NoteTable:
            	qb.setTables("NoteTable");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_BookTable:
                qb.setTables("BookTable");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null,
            					  null, sortOrder);
            	break;
            case TYPE_Settings:
            	qb.setTables("Settings");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_DeviceData:
            	qb.setTables("DeviceData");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_PageAttached:
                qb.setTables("PageAttached");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_Tag:
                qb.setTables("Tag");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_PageTagMap:
                qb.setTables("PageTagMap");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_SyncMeta:
                qb.setTables("SyncMeta");
            	cursor = qb.query(m_OpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_ShareMember:
            	qb.setTables("ShareMember");
            	// Same builder query as the branches above, with the database taken from
            	// getWritableDatabase of the same helper.
            	cursor = qb.query(m_OpenHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_CoAuthor:
            	qb.setTables("CoAuthor");
            	cursor = qb.query(m_OpenHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null,
            			sortOrder);
            	break;
            case TYPE_Schedule:
            	qb.setTables("ScheduleTable");
            	cursor = qb.query(m_OpenHelper.getWritableDatabase(), projection, selection, selectionArgs, null,
            					  null, sortOrder);
            	break;
            case TYPE_TodoList:
                qb.setTables("TodoListTable");
                cursor = qb.query(m_OpenHelper.getWritableDatabase(), projection, selection, selectionArgs, null,
                				  null, sortOrder);
                break;
            case TYPE_ImgCache:
                qb.setTables("ImgCacheTable");
                cursor = qb.query(m_OpenHelper.getWritableDatabase(), projection, selection, selectionArgs, null,
                                  null, sortOrder);
                break;
            // Catches NO_MATCH and all _NoNotify codes (101 to 115), since query has no case for
            // any of them.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Registers the cursor on the queried Uri, so a later notifyChange on that same Uri from
        // delete, insert or update marks the cursor for reload. A raw-query cursor watches its own
        // rawQuery Uri, which none of the write methods accept, so none of them notify it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
    
    /**
     * Applies values to the rows matching selection in the table named by the Uri and returns how
     * many rows changed. SQLiteDatabase.update changes every row when selection is null.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Declared without a value. Java accepts the return below because every case assigns it
        // and the default case throws.
        int updateRows;
        // Code 0 and -1 again have no case and throw.
        int type = m_urlMatcher.match(uri);
        switch (type)
        {
            
            //notify uri table type
            case TYPE_Member:
            	// The plain branches (codes 1 to 15) are followed by a notification. Each branch
            	// opens the writable database from the shared helper.
            	updateRows = m_OpenHelper.getWritableDatabase().update("Member", values, selection, selectionArgs);
            	break;
            case TYPE_PageTable:
            	updateRows = m_OpenHelper.getWritableDatabase().update("PageTable", values, selection, selectionArgs);
            	break;
            case TYPE_NoteTable:
            	updateRows = m_OpenHelper.getWritableDatabase().update("NoteTable", values, selection, selectionArgs);
            	break; 
            case TYPE_BookTable:
                updateRows = m_OpenHelper.getWritableDatabase().update("BookTable", values, selection, selectionArgs);
                break;
            case TYPE_Settings:
            	updateRows = m_OpenHelper.getWritableDatabase().update("Settings", values, selection, selectionArgs);
            	break;

            case TYPE_DeviceData:
            	updateRows = m_OpenHelper.getWritableDatabase().update("DeviceData", values, selection, selectionArgs);
            	break;          
            case TYPE_PageAttached:
                updateRows = m_OpenHelper.getWritableDatabase().update("PageAttached", values, selection, selectionArgs);
                break;                
            case TYPE_Tag:
                updateRows = m_OpenHelper.getWritableDatabase().update("Tag", values, selection, selectionArgs);
                break;
            case TYPE_PageTagMap:
                updateRows = m_OpenHelper.getWritableDatabase().update("PageTagMap", values, selection, selectionArgs);
                break;
            case TYPE_SyncMeta:
                updateRows = m_OpenHelper.getWritableDatabase().update("SyncMeta", values, selection, selectionArgs);
                break;
            case TYPE_ShareMember:
            	updateRows = m_OpenHelper.getWritableDatabase().update("ShareMember", values, selection, selectionArgs);
            	break;
            case TYPE_CoAuthor:
            	updateRows = m_OpenHelper.getWritableDatabase().update("CoAuthor", values, selection, selectionArgs);
            	break;
            case TYPE_Schedule:
            	updateRows = m_OpenHelper.getWritableDatabase().update("ScheduleTable", values, selection, selectionArgs);
            	break;
            case TYPE_TodoList:
                updateRows = m_OpenHelper.getWritableDatabase().update("TodoListTable", values, selection, selectionArgs);
                break;
            case TYPE_ImgCache:
            // Both ImgCache codes share one branch, yet 15 still notifies and 115 does not. The
            // check after the switch reads type, not which branch ran.
            case TYPE_ImgCache_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("ImgCacheTable", values, selection, selectionArgs);
                break;
                
            //notify uri no notification (xxxx_NoNotify)
            case TYPE_Member_NoNotify:
                // The remaining _NoNotify branches mirror the plain ones above with codes 101 to
                // 114, and code 115 is handled by the shared ImgCache branch.
                updateRows = m_OpenHelper.getWritableDatabase().update("Member", values, selection, selectionArgs);
                break;
                
            case TYPE_PageTable_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("PageTable", values, selection, selectionArgs);
                break;

            case TYPE_NoteTable_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("NoteTable", values, selection, selectionArgs);
                break;
                
            case TYPE_BookTable_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("BookTable", values, selection, selectionArgs);
                break;

            case TYPE_Settings_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("Settings", values, selection, selectionArgs);
                break;
                
            case TYPE_DeviceData_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("DeviceData", values, selection, selectionArgs);
                break;
                
            case TYPE_PageAttached_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("PageAttached", values, selection, selectionArgs);
                break;                

            case TYPE_Tag_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("Tag", values, selection, selectionArgs);
                break;
                
            case TYPE_PageTagMap_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("PageTagMap", values, selection, selectionArgs);
                break;

            case TYPE_SyncMeta_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("SyncMeta", values, selection, selectionArgs);
                break;
            case TYPE_ShareMember_NoNotify:
            	updateRows = m_OpenHelper.getWritableDatabase().update("ShareMember", values, selection, selectionArgs);
            	break;
            case TYPE_CoAuthor_NoNotify:
            	updateRows = m_OpenHelper.getWritableDatabase().update("CoAuthor", values, selection, selectionArgs);
            	break;
            case TYPE_Schedule_NoNotify:
            	updateRows = m_OpenHelper.getWritableDatabase().update("ScheduleTable", values, selection, selectionArgs);
            	break;
            case TYPE_TodoList_NoNotify:
                updateRows = m_OpenHelper.getWritableDatabase().update("TodoListTable", values, selection, selectionArgs);
                break;

            // Reached for NO_MATCH and TYPE_rawQuery, before any row is changed.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // For example, uriTodoList (14) notifies, while uriTodoList_NoNotify (114) updates the
        // same rows without telling observers.
        if(type < 100) // notify only for uris not ending with "_NoNotify"
        {
            Log.d("match","update notifiy");
            // Sent even when updateRows is 0, because the check looks only at type. Delete behaves
            // the same way, and so does insert when it returns -1.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // Number of rows the update changed; 0 when nothing matched selection.
        return updateRows;
    }
}
