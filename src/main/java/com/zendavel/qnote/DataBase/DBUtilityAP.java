package com.zendavel.qnote.DataBase;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zendavel.qnote.todolist.TodoItem;
import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.NoteInfoData;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.TagInfoData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class DBUtilityAP {


	/**
	 * Fixed HTML fragment holding a paragraph, a nested ordered list and an unordered list with
	 * emphasis and strong tags; it is a plain public static field, so its value is whatever was
	 * last assigned to it.
	 */
	public static String htmlPageStr = "<body><p>test</p><ol><li>qwer</li><li>qwer<ol><li>qwerqwer122</li><li>" +
			"122ssdd</li></ol></li></ol><ul><li>12sas<em><strong>d33e</strong></em><ul><li><em><strong>sdvsdvsd</strong>" +
			"</em></li><li><em><strong>sdvsd</strong></em>vdsv</li></ul></li></ul></body>";

	// Dumps the rows of the main tables to the log
	public static void seeDB(Context mContext){

		// Each of the eight blocks below follows the same pattern: query every row and column of
		// one table URI, log a banner, then log each row as a single line of its values.
		Cursor cur_Member = mContext.getContentResolver().query(QNoteProvider.uriMember, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============Member==============  \n");
		Log.d("seeDB", "================================  \n");

		// A null cursor skips the table. On an empty cursor moveToFirst leaves the position after
		// the last row, so isAfterLast is true at once and only the banner is logged.
		if (cur_Member != null) {
			cur_Member.moveToFirst();
			while (!cur_Member.isAfterLast()) {
				String str = "";
				for( String col : cur_Member.getColumnNames() )
				{
					// Column names are logged only while the cursor sits on its first row, so each
					// header list appears once per table.
					if (cur_Member.isFirst()) {
						Log.d("seeDB",  "Member Table:" + col + "\n");
					}
					// Every value is preceded by "; ", so a row holding "a" and "b" logs as "; a;
					// b"; a NULL column turns into the text null through string concatenation.
					str = str
							+"; "
							+cur_Member.getString(cur_Member.getColumnIndex(col));
				}
				Log.d("seeDB",  "Member ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_Member.moveToNext();
			}
			cur_Member.close();
		}

		Cursor cur_TaskInfo = mContext.getContentResolver().query(QNoteProvider.uriPageTable, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============Page================  \n");
		Log.d("seeDB", "================================  \n");

		if (cur_TaskInfo != null) {
			cur_TaskInfo.moveToFirst();
			while (!cur_TaskInfo.isAfterLast()) {
				String str = "";
				for( String col : cur_TaskInfo.getColumnNames() )
				{
					if (cur_TaskInfo.isFirst()) {
						Log.d("seeDB",  "PageTable ~ Table:" + col + "\n");
					}
					str = str
							+"; "
							+cur_TaskInfo.getString(cur_TaskInfo.getColumnIndex(col));
				}
				Log.d("seeDB",   "PageTable ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_TaskInfo.moveToNext();
			}
			cur_TaskInfo.close();
		}

		Cursor cur_NoteTable = mContext.getContentResolver().query(QNoteProvider.uriNoteTable, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============uriNoteTable================  \n");
		Log.d("seeDB", "================================  \n");

		if (cur_NoteTable != null) {
			cur_NoteTable.moveToFirst();
			while (!cur_NoteTable.isAfterLast()) {
				String str = "";
				for( String col : cur_NoteTable.getColumnNames() )
				{
					if (cur_NoteTable.isFirst()) {
						Log.d("seeDB",  "QNote ~ Table:" + col + "\n");
					}
					str = str
							+"; "
							+cur_NoteTable.getString(cur_NoteTable.getColumnIndex(col));
				}
				Log.d("seeDB",   "QNote ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_NoteTable.moveToNext();
			}
			cur_NoteTable.close();
		}

		Cursor cur_BookTable = mContext.getContentResolver().query(QNoteProvider.uriBookTable, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============uriBookTable================  \n");
		Log.d("seeDB", "================================  \n");

		if (cur_BookTable != null) {
			cur_BookTable.moveToFirst();
			while (!cur_BookTable.isAfterLast()) {
				String str = "";
				for( String col : cur_BookTable.getColumnNames() )
				{
					if (cur_BookTable.isFirst()) {
						Log.d("seeDB",  "QBook ~ Table:" + col + "\n");
					}
					str = str
							+"; "
							+cur_BookTable.getString(cur_BookTable.getColumnIndex(col));
				}
				Log.d("seeDB",   "QBote ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_BookTable.moveToNext();
			}
			cur_BookTable.close();
		}

		Cursor cur_SyncMeta = mContext.getContentResolver().query(QNoteProvider.uriSyncMeta, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============uriSyncMeta================  \n");
		Log.d("seeDB", "================================  \n");

		if (cur_SyncMeta != null) {
			cur_SyncMeta.moveToFirst();
			while (!cur_SyncMeta.isAfterLast()) {
				String str = "";
				for( String col : cur_SyncMeta.getColumnNames() )
				{
					if (cur_SyncMeta.isFirst()) {
						Log.d("seeDB",  "uriSyncMeta ~ Table:" + col + "\n");
					}
					str = str
							+"; "
							+cur_SyncMeta.getString(cur_SyncMeta.getColumnIndex(col));
				}
				Log.d("seeDB",   "uriSyncMeta ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_SyncMeta.moveToNext();
			}
			cur_SyncMeta.close();
		}

		Cursor cur_TaskSchedule = mContext.getContentResolver().query(QNoteProvider.uriSchedule, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============uriSchedule================  \n");
		Log.d("seeDB", "================================  \n");

		if (cur_TaskSchedule != null) {
			cur_TaskSchedule.moveToFirst();
			while (!cur_TaskSchedule.isAfterLast()) {
				String str = "";
				for( String col : cur_TaskSchedule.getColumnNames() )
				{
					if (cur_TaskSchedule.isFirst()) {
						Log.d("seeDB",  "uriSchedule ~ Table:" + col + "\n");
					}
					str = str
							+"; "
							+cur_TaskSchedule.getString(cur_TaskSchedule.getColumnIndex(col));
				}
				Log.d("seeDB",   "uriSchedule ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_TaskSchedule.moveToNext();
			}
			cur_TaskSchedule.close();
		}

		Cursor cur_TodoList = mContext.getContentResolver().query(QNoteProvider.uriTodoList, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============uriTodoList================  \n");
		Log.d("seeDB", "================================  \n");

		if (cur_TodoList != null) {
			cur_TodoList.moveToFirst();
			while (!cur_TodoList.isAfterLast()) {
				String str = "";
				for( String col : cur_TodoList.getColumnNames() )
				{
					if (cur_TodoList.isFirst()) {
						Log.d("seeDB",  "uriTodoList ~ Table:" + col + "\n");
					}
					str = str
							+"; "
							+cur_TodoList.getString(cur_TodoList.getColumnIndex(col));
				}
				Log.d("seeDB",   "uriTodoList ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_TodoList.moveToNext();
			}
			cur_TodoList.close();
		}

		Cursor cur_PageAttached = mContext.getContentResolver().query(QNoteProvider.uriPageAttached, null, null, null, null);
		Log.d("seeDB", "================================  \n");
		Log.d("seeDB", "============uriPageAttached================  \n");
		Log.d("seeDB", "================================  \n");

		if (cur_PageAttached != null) {
			cur_PageAttached.moveToFirst();
			while (!cur_PageAttached.isAfterLast()) {
				String str = "";
				for( String col : cur_PageAttached.getColumnNames() )
				{
					if (cur_PageAttached.isFirst()) {
						Log.d("seeDB",  "uriPageAttached ~ Table:" + col + "\n");
					}
					str = str
							+"; "
							+cur_PageAttached.getString(cur_PageAttached.getColumnIndex(col));
				}
				Log.d("seeDB",   "uriPageAttached ~ " + str + "\n");
				Log.d("seeDB", "===============================  \n");
				cur_PageAttached.moveToNext();
			}
			cur_PageAttached.close();
		}

	}

	/**
	 * Copies every PageInfoData field into a new PageTable row and returns the id that
	 * ContentUris.parseId reads from the last path segment of the URI the provider returns, so a
	 * returned URI ending in /42 gives 42.
	 */
	public static long insertPage(Context mContext, PageInfoData mPageInfo, boolean bNotify) {

		long SU_Id = -1;
		// bNotify only chooses between uriPageTable and uriPageTable_NoNotify; what each URI does
		// on insert is up to the provider.
		Uri url = bNotify?QNoteProvider.uriPageTable:QNoteProvider.uriPageTable_NoNotify;

		ContentValues newNoteRow = new ContentValues();

		if (newNoteRow != null) {

			newNoteRow.put("sp_id", mPageInfo.getServerPageID());
			newNoteRow.put("p_content", mPageInfo.getPageContent());
			newNoteRow.put("p_noteid", mPageInfo.getNoteID());
			newNoteRow.put("p_bookid", mPageInfo.getBookID());
			newNoteRow.put("page_name", mPageInfo.getPageName());
			newNoteRow.put("p_create_time", mPageInfo.getCreateTime());
			newNoteRow.put("p_update_time", mPageInfo.getUpdateTime());
			newNoteRow.put("p_last_read_time", mPageInfo.getLastReadTime());
			newNoteRow.put("p_attribute", mPageInfo.getPageAttribute());
			newNoteRow.put("p_settingID", mPageInfo.getSettingID());
			newNoteRow.put("p_cover_url", mPageInfo.getCoverUrl());
			newNoteRow.put("p_type", mPageInfo.getPageType());
			newNoteRow.put("p_sort", mPageInfo.getPageSort());
			newNoteRow.put("p_ver", mPageInfo.getVer());
			newNoteRow.put("p_app_type", mPageInfo.getAppTtpe());
			newNoteRow.put("p_summary", mPageInfo.getSummary());
			// Booleans are stored as 1 or 0, the values other helpers test, for example
			// p_update_check=0 in queryNonUpdatePAge and p_sync_done<= 0 in queryNonSyncPage.
			newNoteRow.put("p_update_check", (mPageInfo.getUpdateCheck()?1:0));
			newNoteRow.put("p_sync_done", (mPageInfo.getSyncDone()?1:0));
			newNoteRow.put("p_public_link", mPageInfo.getPublicLink());
			newNoteRow.put("p_page_update", mPageInfo.getPageUpdate() ? 1 : 0);
			newNoteRow.put("p_encrypt", mPageInfo.getEncrypt());
			// The MD5 column goes into the insert only when a digest exists; with a null digest
			// the column is simply left out of the ContentValues rather than set to NULL.
			if(mPageInfo.getEncrypt_code_MD5() != null)
			{
				newNoteRow.put("p_encrypt_code_md5", mPageInfo.getEncrypt_code_MD5());
			}

			Uri uri = mContext.getContentResolver().insert(url, newNoteRow);
			SU_Id = ContentUris.parseId(uri);
		}

		return SU_Id;
	}

	/**
	 * Builds one NoteTable row from NoteInfoData, with the default, update-check and sync-done
	 * flags stored as 1/0, inserts it through the notify or no-notify URI and returns the new row
	 * id parsed from the result URI.
	 */
	public static long insertNoteTable(Context mContext, NoteInfoData mNoteInfo, boolean bNotify) {

		long SU_Id = -1;
		Uri url = bNotify?QNoteProvider.uriNoteTable:QNoteProvider.uriNoteTable_NoNotify;

		ContentValues newNoteRow = new ContentValues();

		if (newNoteRow != null) {

			newNoteRow.put("sn_id", mNoteInfo.getNoteSID());
			newNoteRow.put("note_name", mNoteInfo.getNoteName());
			newNoteRow.put("creator", mNoteInfo.getNoteCreator());
			newNoteRow.put("create_time", mNoteInfo.getNoteCreateTime());
			newNoteRow.put("update_time", mNoteInfo.getNoteUpdateTime());
			newNoteRow.put("n_bookid", mNoteInfo.getBookID());
			newNoteRow.put("n_settingID", mNoteInfo.getSettingID());
			newNoteRow.put("note_type", mNoteInfo.getNoteType());
			newNoteRow.put("note_default_page_type", mNoteInfo.getNoteDefaultPageType());
			newNoteRow.put("note_sort", mNoteInfo.getNoteSort());
			newNoteRow.put("note_ver", mNoteInfo.getNoteVer());
			newNoteRow.put("note_color", mNoteInfo.getColor());
			newNoteRow.put("note_is_default", (mNoteInfo.getIsDefault()?1:0));
			newNoteRow.put("note_update_check", (mNoteInfo.getUpdateCheck()?1:0));
			newNoteRow.put("note_sync_done", (mNoteInfo.getSyncDone()?1:0));

			Uri uri = mContext.getContentResolver().insert(url, newNoteRow);
			SU_Id = ContentUris.parseId(uri);
		}

		return SU_Id;
	}

	/**
	 * Builds one BookTable row from BookInfoData and returns its new id. The setting column is
	 * spelled book_setingID here and in every query that filters books by setting, so a rename
	 * must reach all of them.
	 */
	public static long insertBookTable(Context mContext, BookInfoData mBookInfo, boolean bNotify) {

		long SU_Id = -1;
		Uri url = bNotify?QNoteProvider.uriBookTable:QNoteProvider.uriBookTable_NoNotify;

		ContentValues newBookRow = new ContentValues();

		if (newBookRow != null) {

			newBookRow.put("sb_id", mBookInfo.getBookSID());
			newBookRow.put("book_name", mBookInfo.getBookName());
			newBookRow.put("book_creator", mBookInfo.getBookCreator());
			newBookRow.put("create_time", mBookInfo.getBookCreateTime());
			newBookRow.put("update_time", mBookInfo.getBookUpdateTime());
			newBookRow.put("book_authority", mBookInfo.getAuthority());
			newBookRow.put("book_setingID", mBookInfo.getSettingID());
			newBookRow.put("book_type", mBookInfo.getBookType());
			newBookRow.put("book_sort", mBookInfo.getBookSort());
			newBookRow.put("book_ver", mBookInfo.getVer());
			newBookRow.put("book_is_default", (mBookInfo.getIsDefault()?1:0));
			newBookRow.put("book_update_check", (mBookInfo.getUpdateCheck()?1:0));
			newBookRow.put("bk_sync_done", (mBookInfo.getSyncDone()?1:0));

			Uri uri = mContext.getContentResolver().insert(url, newBookRow);
			SU_Id = ContentUris.parseId(uri);
			Log.d("SU_Id",SU_Id+"");
		}

		return SU_Id;
	}

	/**
	 * Inserts a caller-built PageAttached row through the no-notify URI; the returned URI is
	 * dropped, so the caller gets no row id.
	 */
	public static void insertAttach(Context mContext, ContentValues cv) {

		Uri url = QNoteProvider.uriPageAttached_NoNotify;
		mContext.getContentResolver().insert(url, cv);
	}

	/**
	 * Inserts a Settings row from caller-supplied values and returns its id; the keys in cv must
	 * already be Settings column names because nothing here maps them.
	 */
	public static long insertSettings(Context mContext, ContentValues cv) {

		Uri url = QNoteProvider.uriSettings;
		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}

	/**
	 * Inserts a SyncMeta row through the notifying URI and returns its id; the sync_is_sync and
	 * sync_action columns that the queries below test come from cv.
	 */
	public static long insertSyncTable(Context mContext, ContentValues cv) {

		Uri url = QNoteProvider.uriSyncMeta;
		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}

	/**
	 * Inserts a Tag row through uriTag_NoNotify, unlike bulkInsertTag which uses the notifying
	 * uriTag.
	 */
	public static long insertTag(Context mContext, ContentValues cv) {

		Uri url = QNoteProvider.uriTag_NoNotify;
		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}

	/**
	 * Links a page to a tag. The arguments come tag first, page second, so insertTagMap(ctx, 5,
	 * 12) tags page 12 with tag 5.
	 */
	public static long insertTagMap(Context mContext, int tag_id, int page_id) {

		Uri url = QNoteProvider.uriPageTagMap_NoNotify;

		ContentValues cv = new ContentValues();
		cv.put("page_id", page_id);
		cv.put("tag_id", tag_id);

		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}

	/**
	 * Records that user uid shares book bookCid with the given share type; updateCoAuthor and
	 * deleteCoAuthor address the same pair by book id plus uid.
	 */
	public static long insertCoAuthor(Context mContext, int bookCid, int uid, int shareType) {

		Uri url = QNoteProvider.uriCoAuthor;

		ContentValues cv = new ContentValues();
		cv.put("coAuthor_book_id", bookCid);
		cv.put("coAuthor_uid", uid);
		cv.put("coAuthor_share_type", shareType);

		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}

	/**
	 * Inserts an image-cache row from cv and returns its id; the URL and file columns read back by
	 * queryImgCacheByURL and queryImgCacheByFile must be set by the caller.
	 */
	public static long insertImgCache(Context mContext, ContentValues cv) {

		Uri url = QNoteProvider.uriImgCache_NoNotify;
		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}

	/**
	 * Returns the row count that bulkInsert reports for the ShareMember table.
	 */
	public static int bulkInsertShareMember(Context mContext, ContentValues[] cv) {

		Uri url = QNoteProvider.uriShareMember;
		return mContext.getContentResolver().bulkInsert(url, cv);
	}

	/**
	 * Bulk-inserts CoAuthor rows through the notifying URI and returns the count the resolver
	 * reports.
	 */
	public static int bulkInsertCoAuthor(Context mContext, ContentValues[] cv) {

		Uri url = QNoteProvider.uriCoAuthor;
		return mContext.getContentResolver().bulkInsert(url, cv);
	}

	/**
	 * Bulk tag inserts go through the notifying uriTag, while single inserts in insertTag use the
	 * no-notify URI.
	 */
	public static int bulkInsertTag(Context mContext, ContentValues[] cv) {

		Uri url = QNoteProvider.uriTag;
		return mContext.getContentResolver().bulkInsert(url, cv);
	}

	/**
	 * Bulk schedule inserts always use uriSchedule, whereas insertCalendar lets the caller choose
	 * the no-notify variant.
	 */
	public static int bulkInsertCalendar(Context mContext, ContentValues[] cv) {

		Uri url = QNoteProvider.uriSchedule;
		return mContext.getContentResolver().bulkInsert(url, cv);
	}

	/**
	 * Inserts one schedule row and returns its id; bNotify picks uriSchedule or
	 * uriSchedule_NoNotify.
	 */
	public static long insertCalendar(Context mContext, ContentValues cv, boolean bNotify) {

		Uri url = bNotify?QNoteProvider.uriSchedule:QNoteProvider.uriSchedule_NoNotify;
		Uri uri = mContext.getContentResolver().insert(url, cv);
		long _Id = ContentUris.parseId(uri);

		return _Id;
	}

	/**
	 * Reads Settings_last_sync_time for one settings row. updateLastSyncTime stores it as text, so
	 * it is parsed back with Long.parseLong. The result is 0 when no row matches or the field is
	 * NULL.
	 */
	public static long queryLastSyncTime(Context mContext, int settingID) {

		Cursor cur = null;
		long time = 0;
		String text = "";
		String sql = "SELECT Settings_last_sync_time FROM Settings where Settings_ID=" + settingID;
		// The SQL text is appended to QNoteProvider.uriRawQuery and parsed into a URI; every raw
		// query in this class reaches the provider this way.
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		if (cur != null) {
			if(cur.getCount() > 0){
				text = getFieldText(cur, "Settings_last_sync_time");
				if(text != null)
				{
					// Long.parseLong throws NumberFormatException if the stored text is not a
					// whole number, for example "12.5".
					time = Long.parseLong(text);
				}
			}
		}

		cur.close();
		return time;
	}

	/**
	 * Returns the server id sp_id of the page whose client id is cId, keeping the value from the
	 * last matching row; -1 means no page has that cp_id.
	 */
	public static int queryServerPageId(Context mContext, int cId) {

		Cursor cur = null;
		int s_id = -1;
		String sql = "SELECT * FROM PageTable where cp_id=" + cId;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		if(cur.moveToFirst()){
			do{
				Log.d("serverId","cursor.getColumnIndex(QNoteDB.FIELD_sp_id) = "+cur.getColumnIndex("sp_id"));
				s_id = cur.getInt(cur.getColumnIndex("sp_id"));
				Log.d("serverId","sid = "+s_id);
			}
			while(cur.moveToNext());
		}
		cur.close();
		return s_id;
	}

	/**
	 * Lists Settings rows whose Settings_TrialVersion is not 1, newest Settings_LastMotifyTime
	 * first. In SQL a NULL compared with <> 1 is not true, so rows with a NULL trial flag are left
	 * out as well.
	 */
	public static Cursor queryAllSettingsCursor(Context mContext){

		// updateSettingsMotifyTime writes Settings_LastMotifyTime as yyyy-MM-dd HH:mm:ss, a form
		// SQLite's datetime() accepts, so the ordering compares times rather than raw strings.
		String sql = "SELECT *  from Settings where Settings_TrialVersion <>1 order by datetime(Settings_LastMotifyTime) DESC";

		Log.d("queryAllSettingsCursor", "" +sql);
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryAllSettingsCursor","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Lists one setting's books, highest book_sort first, and aliases cb_id to _id, the column
	 * name Android's CursorAdapter requires. updateBookSort and getMaxBookSort rely on this order,
	 * where position 0 holds the largest sort value.
	 */
	public static Cursor queryAllBooksCursor(Context mContext, int settingID){

		String sql = "SELECT *, cb_id AS _id  from BookTable WHERE book_setingID = " + settingID + " order by book_sort DESC";
		Log.d("queryAllBooksCursor", "" + sql);

		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryAllBooksCursor","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Lists every note of a setting, highest note_sort first, with cn_id aliased to _id; notes
	 * from all books of the setting come back in one list.
	 */
	public static Cursor queryAllNotesCursor(Context mContext, int settingID){

		String sql = "SELECT *, cn_id AS _id  from NoteTable WHERE n_settingID = " + settingID + " order by note_sort DESC";
		Log.d("queryAllNotesCursor", "" + sql);

		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryAllNotesCursor","cur size "+cur.getCount());

		return cur;

	}
	/**
	 * Like queryAllBooksCursor, but drops books whose book_type is 60001 and keeps only books with
	 * the 4 bit of book_authority set. Authority 6 (binary 110) gives 6 & 4 = 4 and is kept;
	 * authority 3 (binary 011) gives 0 and is dropped.
	 */
	public static Cursor queryAllBooksCursorForMove(Context mContext, int settingID){

		String sql = "SELECT *, cb_id AS _id  from BookTable WHERE book_setingID = " + settingID
				+ " and book_type <> 60001 and (book_authority & 4) = 4 order by book_sort DESC";
		Log.d("queryAllBooksCursor", "" + sql);

		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryAllBooksCursor","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Same descending book_sort order as queryAllBooksCursor, excluding only books whose book_type
	 * is 60001, with no authority test.
	 */
	public static Cursor queryAllBooksCursorForSort(Context mContext, int settingID){

		String sql = "SELECT *, cb_id AS _id  from BookTable WHERE book_setingID = " + settingID
				+ " and book_type <> 60001 order by book_sort DESC";
		Log.d("queryAllBooksCursor", "" + sql);

		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryAllBooksCursor","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Returns the books of type 60001 for a setting. Several methods pass this cursor to
	 * getFieldID for one cb_id, which is -1 when there is no such book and the last row's id when
	 * there are several.
	 */
	public static Cursor querySystemBook(Context mContext, int settingId){

		String sql = "SELECT * from BookTable where book_type= 60001 and book_setingID = "+settingId;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		return cur;

	}

	/**
	 * Notes whose note_type is 30002 in the setting, limited to rows whose n_bookid is above 0.
	 */
	public static Cursor queryTrashNote(Context mContext, int settingId){

		String sql = "SELECT * from NoteTable where note_type= 30002 and n_settingID = "+settingId+" and n_bookid >0";
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		return cur;

	}

	/**
	 * Selects the SyncMeta row with the given sync_id; the caller reads and closes it.
	 */
	public static Cursor querySyncData(Context mContext, int syncID){

		String sql = "SELECT * from SyncMeta where sync_id="+syncID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		return cur;

	}

	/**
	 * SyncMeta rows whose sync_is_sync is still 0; updateSyncDataById and updateSyncTableisSync(…,
	 * 1) take a row out of this set.
	 */
	public static Cursor queryAllNonSyncData(Context mContext){

		String sql = "SELECT * from SyncMeta where sync_is_sync=0";
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		return cur;

	}

	/**
	 * Bitwise test on sync_action: 8193 & 8192 = 8192 matches, while 4096 & 8192 = 0 does not.
	 * deleteSyncMetaNotNeeded deletes exactly the rows this query leaves out.
	 */
	public static Cursor queryAllModifiedSyncData(Context mContext){

		String sql = "SELECT * from SyncMeta where (sync_action & 8192) = 8192 ";
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		return cur;

	}

	/**
	 * Exact match on sync_action, so unlike the bit test in queryAllModifiedSyncData, a row
	 * holding 8193 does not match a request for 8192.
	 */
	public static Cursor querySpecificSyncData(Context mContext, int action){

		String sql = "SELECT * from SyncMeta where sync_action = "+action;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		return cur;

	}

	/**
	 * Lists every share member of the setting. The book filter sits in the LEFT JOIN's ON clause
	 * rather than in WHERE, so members who are not co-authors of book cbid still appear, with a
	 * NULL coAuthor_share_type.
	 */
	public static Cursor queryAllShareMemberByBookID(Context mContext, int cbid, int settingId){

		String sql = "SELECT ShareMember.share_member_name, ShareMember.share_uid, CoAuthor.coAuthor_share_type" +
				" from ShareMember" +
				" LEFT JOIN CoAuthor" +
				" ON ShareMember.share_uid = CoAuthor.coAuthor_uid and CoAuthor.coAuthor_book_id = "+cbid+
				" where ShareMember.share_setting_id="+settingId;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);

		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryAllShareMemberCursor","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Returns every column of the CoAuthor rows for one book through a raw query.
	 */
	public static Cursor queryCoAuthorByBookCID(Context mContext, int cbid){

		String sql = "SELECT * from CoAuthor where coAuthor_book_id = "+cbid;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryCoAuthorByBookCID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Same filter through uriCoAuthor with a caller-chosen projection, so only those columns are
	 * fetched.
	 */
	public static Cursor queryCoAuthorByBookCID(Context mContext, int cbid, String[] projection){

		String where = "coAuthor_book_id = "+cbid;
		Cursor cur = null;

		cur = mContext.getContentResolver().query(QNoteProvider.uriCoAuthor, projection, where, null, null);
		Log.d("queryCoAuthorByBookCID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Lists every tag of the setting. The page filter is part of the LEFT JOIN condition, so
	 * PageTagMap.page_id is cpid for tags already on that page and NULL for the rest.
	 */
	public static Cursor queryAllTagsByPageID(Context mContext, int cpid, int settingId){

		String sql = "SELECT Tag.ct_id, Tag.tag_name, PageTagMap.page_id" +
				" from Tag" +
				" LEFT JOIN PageTagMap" +
				" ON PageTagMap.tag_id = Tag.ct_id and PageTagMap.page_id = "+cpid+
				" where Tag.tag_setting_id = "+settingId;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);

		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryAllTagsByPageID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Notes of one book, highest note_sort first, with cn_id aliased to _id; updateNoteSort
	 * addresses rows by their position in exactly this order.
	 */
	public static Cursor queryNotesCursorByBookID(Context mContext, int cb_id){

		String sql = "SELECT *, cn_id AS _id  from NoteTable where n_bookid = " + cb_id + " order by note_sort DESC";
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryNotesCursorByBookID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Same filter and order through uriNoteTable with a projection; getMaxNoteSort asks only for
	 * note_sort.
	 */
	public static Cursor queryNotesCursorByBookID(Context mContext, int cb_id, String[] projection){

		String where = "n_bookid = " + cb_id;
		String order = "note_sort DESC";
		Cursor cur = null;

		cur = mContext.getContentResolver().query(QNoteProvider.uriNoteTable, projection, where, null, order);
		Log.d("queryNotesCursorByBookID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Pages of a setting that have a last-read time, most recently read first, leaving out pages
	 * that sit in books of type 60001.
	 */
	public static Cursor queryPageCursorByReadTime(Context mContext, int settingID){

		String sql = "SELECT *, cp_id AS _id  from PageTable where p_settingID = " + settingID
				+ " and p_bookid IN (SELECT cb_id from BookTable where book_type <> 60001) and p_last_read_time IS NOT NULL"
				+ " order by p_last_read_time DESC";
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Returns p_encrypt_code for the pages with server id spid, with sp_id aliased to _id.
	 */
	public static Cursor queryEncryptCodeByServerPageId(Context mContext, int spid){

		String sql = "SELECT p_encrypt_code, sp_id AS _id  from PageTable where sp_id = " + spid;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Runs the same SELECT as queryEncryptCodeByServerPageId.
	 */
	public static Cursor queryEncryptPageByServerPageId(Context mContext, int spid){

		String sql = "SELECT p_encrypt_code, sp_id AS _id  from PageTable where sp_id = " + spid;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	public static int queryPageIdByUpdateTime(Context mContext, int settingID){

		int id = -1;

		String[] projection = new String[]{"cp_id"};
		int systemBookId = -1;

		// Finds the cb_id of the type 60001 book so that its pages can be excluded. With no such
		// book, systemBookId stays -1 and the filter becomes p_bookid <> -1.
		Cursor bkCur = DBUtilityAP.querySystemBook(mContext, settingID);
		if (bkCur.getCount() > 0) {
			systemBookId = DBUtilityAP.getFieldID(bkCur, "cb_id");
		}
		bkCur.close();

		String where = "p_settingID = " + settingID
				+ " and p_bookid <> " +systemBookId;
		String order = "p_update_time DESC";
		Cursor cur = null;

		cur = mContext.getContentResolver().query(QNoteProvider.uriPageTable, projection, where, null, order);

		// getFieldID walks to the final row of the p_update_time DESC ordering and reads cp_id
		// there; -1 is returned when no page matches.
		if (cur.getCount() > 0) {
			id = getFieldID(cur, "cp_id");
		}
		cur.close();

		return id;

	}

	/**
	 * Pages of one note, highest p_sort first, with cp_id as _id; updatePageSort and
	 * getMaxPageSort depend on this order.
	 */
	public static Cursor queryPageCursorByNoteID(Context mContext, int cn_id){

		String sql = "SELECT *, cp_id AS _id  from PageTable where p_noteid = " + cn_id + " order by p_sort DESC";
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryPageCursorByNoteID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Implicit inner join: only pages that have a PageTagMap row for tag tid appear, one result
	 * row per mapping, each carrying the columns of both tables.
	 */
	public static Cursor queryPageCursorByTagID(Context mContext, int tid){

		String sql = "SELECT *, cp_id AS _id  from PageTable, PageTagMap" +
				" where PageTable.cp_id = PageTagMap.page_id and PageTagMap.tag_id = " + tid;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryPageCursorByTagID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Every PageTagMap row for one tag; the count of this cursor is the number of pages mapped to
	 * the tag.
	 */
	public static Cursor queryPageMapCursorByCTagIDFromTagMap(Context mContext, int ctagId){

		String sql = "SELECT * from PageTagMap where PageTagMap.tag_id = " + ctagId;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryPageCursorByTagID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Matches at most the mappings for one page and one tag, so a non-empty cursor means the page
	 * already carries the tag.
	 */
	public static Cursor queryPageMapCursorByCTagIDFromTagMapBycTagIdAndMapPageId(Context mContext, int ctagId, int mapPageId){

		String sql = "SELECT * from PageTagMap where PageTagMap.tag_id = " + ctagId + " and PageTagMap.page_id = "+mapPageId;
		Cursor cur = null;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		Log.d("queryPageCursorByTagID","cur size "+cur.getCount());

		return cur;

	}

	/**
	 * Server-id lookups for books and notes are scoped to one setting; the client-id lookups
	 * further down filter on the id alone.
	 */
	public static Cursor queryBookByBookSID(Context mContext, int sbId, int settingID){

		String sql = "SELECT * from BookTable where sb_id=" + sbId + " and book_setingID = " + settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Selects notes by server id sn_id within one setting through a raw query.
	 */
	public static Cursor queryNoteByNoteSID(Context mContext, int snId, int settingID){

		String sql = "SELECT * from NoteTable where sn_id=" + snId + " and n_settingID = " + settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * This overload has no setting filter, so it returns every page with that server id across all
	 * settings.
	 */
	public static Cursor queryPageByPageSID(Context mContext, int spId){

		String sql = "SELECT * from PageTable where sp_id=" + spId;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Same server-id lookup limited to one setting.
	 */
	public static Cursor queryPageByPageSID(Context mContext, int spId, int settingID){


		String sql = "SELECT * from PageTable where sp_id=" + spId + " and p_settingID = " + settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Same lookup as the setting-scoped overload, run through uriPageTable with a projection
	 * instead of a raw query.
	 */
	public static Cursor queryPageByPageSID(Context mContext, int spId, int settingID, String[] projection){


		String where = "sp_id=" + spId + " and p_settingID = " + settingID;

		Cursor cur = null;
		cur = mContext.getContentResolver().query(QNoteProvider.uriPageTable, projection, where, null, null);

		return cur;

	}

	/**
	 * Selects the book with client id cbId, with no setting filter.
	 */
	public static Cursor queryBookByBookCID(Context mContext, int cbId){

		String sql = "SELECT * from BookTable where cb_id=" + cbId;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Same book lookup through uriBookTable with a projection.
	 */
	public static Cursor queryBookByBookCID(Context mContext, int cbId, String[] projection){

		String where = "cb_id=" + cbId;
		Cursor cur = null;
		cur = mContext.getContentResolver().query(QNoteProvider.uriBookTable, projection, where, null, null);

		return cur;

	}

	/**
	 * Selects the note with client id cnId through a raw query.
	 */
	public static Cursor queryNoteByNoteCID(Context mContext, int cnId){

		String sql = "SELECT * from NoteTable where cn_id=" + cnId;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Same note lookup through uriNoteTable with a projection.
	 */
	public static Cursor queryNoteByNoteCID(Context mContext, int cnId, String[] projection){

		String where = "cn_id=" + cnId;
		Cursor cur = null;
		cur = mContext.getContentResolver().query(QNoteProvider.uriNoteTable, projection, where, null, null);

		return cur;

	}

	/**
	 * Selects the page with client id cpId through a raw query.
	 */
	public static Cursor queryPageByPageCID(Context mContext, int cpId){

		String sql = "SELECT * from PageTable where cp_id=" + cpId;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Same page lookup through uriPageTable with a projection.
	 */
	public static Cursor queryPageByPageCID(Context mContext, int cpId, String[] projection){

		String where = "cp_id=" + cpId;
		Cursor cur = null;
		cur = mContext.getContentResolver().query(QNoteProvider.uriPageTable, projection, where, null, null);

		return cur;

	}

	/**
	 * Every note of the setting, most recently updated first, so row 0 is the latest note.
	 */
	public static Cursor queryLatestNote(Context mContext, int settingID){

		String sql = "SELECT * from NoteTable where n_settingID = " + settingID + " order by update_time DESC";
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Every page of the setting, most recently updated first, so row 0 is the latest page.
	 */
	public static Cursor queryLatestPage(Context mContext, int settingID){

		String sql = "SELECT * from PageTable where p_settingID = " + settingID + " order by p_update_time DESC";
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Only attachments whose file_check_update is 1. updateAllPageAttachCheckUpdate sets that flag
	 * for all of a page's attachments, and deleteAllNonUpdateAttach removes those left at 0.
	 */
	public static Cursor queryAttachByPageCID(Context mContext, int pageID){

		String sql = "SELECT *, ca_id AS _id  from PageAttached where page_id="+pageID+" and file_check_update = 1";
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * All attachments of the page whatever their check flag, with ca_id aliased to _id.
	 */
	public static Cursor queryAllAttachByPageCID(Context mContext, int pageID){

		String sql = "SELECT *, ca_id AS _id  from PageAttached where page_id="+pageID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * The name is placed inside a quoted SQL literal after sqliteEscape doubles its single quotes,
	 * so it's becomes 'it''s'. The result is the ct_id of the last matching tag, or -1.
	 */
	public static int queryTagIDbyTagName(Context mContext, String tagName, int settingID){

		String sql = "SELECT *, ct_id AS _id  from Tag where tag_name='"+sqliteEscape(tagName)+"' and tag_setting_id = " + settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		int id = -1;

		if (cur.getCount() > 0) {
			id = getFieldID(cur, "ct_id");
		}
		cur.close();

		return id;

	}

	/**
	 * Returns the client id ct_id of the tag with server id sid in the setting, or -1 when none
	 * matches.
	 */
	public static int queryTagIDbyTagSID(Context mContext, int sid, int settingID){

		String sql = "SELECT *, ct_id AS _id  from Tag where st_id = " + sid + " and tag_setting_id = " + settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		int id = -1;

		if (cur.getCount() > 0) {
			id = getFieldID(cur, "ct_id");
		}
		cur.close();

		return id;

	}

	/**
	 * Same lookup as queryTagIDbyTagSID, but it reads tag_user_id as an int; -1 covers both "no
	 * tag" and a stored -1.
	 */
	public static int queryUserIDbyTagSID(Context mContext, int sid, int settingID){

		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryUserIDbyTagSID");
		String sql = "SELECT *, ct_id AS _id  from Tag where st_id = " + sid + " and tag_setting_id = " + settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		int id = -1;

		if (cur.getCount() > 0) {
			id = getFieldID(cur, "tag_user_id");
		}
		cur.close();

		return id;

	}

	/**
	 * All tags of the setting with ct_id aliased to _id.
	 */
	public static Cursor queryAllTags(Context mContext, int settingID){

		String sql = "SELECT *, ct_id AS _id  from Tag WHERE tag_setting_id = " + settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * The single tag with client id ctid, with ct_id aliased to _id.
	 */
	public static Cursor queryTagByTagCID(Context mContext, int ctid){

		String sql = "SELECT *, ct_id AS _id  from Tag WHERE ct_id = " + ctid;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Names of the tags mapped to page cpid, found by joining Tag to PageTagMap on the tag id.
	 */
	public static Cursor queryTagsNameByPageID(Context mContext, int cpid){

		String sql = "SELECT Tag.tag_name from Tag , PageTagMap where Tag.ct_id = PageTagMap.tag_id and PageTagMap.page_id="+cpid;

		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);
		return cur;

	}

	/**
	 * Matches members by exact name within a setting; the name is escaped with sqliteEscape before
	 * being quoted.
	 */
	public static Cursor queryShareMemberByUserName(Context mContext, String name, int settingID){

		String sql = "SELECT * from ShareMember where share_member_name='"+sqliteEscape(name)+"' and share_setting_id = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * getFieldText returns null when no member has that uid, and the last row's name when several
	 * do.
	 */
	public static String queryShareMemberNameByUID(Context mContext, int UID, int settingID){

		String name;

		String sql = "SELECT * from ShareMember where share_uid="+UID+" and share_setting_id = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		name = getFieldText(cur, "share_member_name");
		cur.close();

		return name;

	}

	/**
	 * Books with book_update_check 0 in the setting, the same rows deleteAllNonUpdateBook removes.
	 */
	public static Cursor queryNonUpdateBook(Context mContext, int settingID){

		String sql = "SELECT * from BookTable where book_update_check=0 and book_setingID = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Notes with note_update_check 0 across the whole setting; deleteAllNonUpdateNote deletes such
	 * rows one book at a time.
	 */
	public static Cursor queryNonUpdateNote(Context mContext, int settingID){

		String sql = "SELECT * from NoteTable where note_update_check=0 and n_settingID = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Pages with p_update_check 0 in the setting; deleteAllNonUpdatePage deletes such rows one
	 * note at a time.
	 */
	public static Cursor queryNonUpdatePAge(Context mContext, int settingID){

		String sql = "SELECT * from PageTable where p_update_check=0 and p_settingID = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Books flagged book_is_default = 1 in the setting; the default-page helpers at the end use
	 * the same test in a subquery.
	 */
	public static Cursor queryDefaultBook(Context mContext, int settingID){

		String sql = "SELECT * from BookTable where book_is_default= 1 and book_setingID = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Default notes are looked up by book id here, not by setting.
	 */
	public static Cursor queryDefaultNote(Context mContext, int bookID){

		String sql = "SELECT * from NoteTable where note_is_default= 1 and n_bookid = "+bookID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	public static Cursor queryAllToDoList(Context mContext, int settingId, boolean onlyNcomplete){

		Cursor sysCur = querySystemBook(mContext,settingId);
		int sysBookId = getFieldID(sysCur, "cb_id");
		sysCur.close();

		String sql = "SELECT * from TodoListTable where todo_page_id IN ( Select cp_id FROM PageTable where p_bookid <> "+sysBookId+" and p_settingID = "+settingId+" )";

		if(onlyNcomplete){
			sql += " and todo_is_complete = 0";
		}

		sql += " order by todo_page_id DESC";

		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;


	}

	/**
	 * <= 0 matches the 0 that clearAllBooksSID and the insert and update helpers write for an
	 * unsynced book, and any negative value.
	 */
	public static Cursor queryNonSyncBook(Context mContext, int settingID){

		String sql = "SELECT * from BookTable where bk_sync_done<= 0 and book_setingID = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Notes of the setting whose note_sync_done is 0 or below.
	 */
	public static Cursor queryNonSyncNote(Context mContext, int settingID){

		String sql = "SELECT * from NoteTable where note_sync_done<= 0 and n_settingID = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * Pages of the setting whose p_sync_done is 0 or below.
	 */
	public static Cursor queryNonSyncPage(Context mContext, int settingID){

		String sql = "SELECT * from PageTable where p_sync_done<= 0 and p_settingID = "+settingID;
		Cursor cur = null;
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		cur = mContext.getContentResolver().query(url, null, null, null, null);

		return cur;

	}

	/**
	 * The URL is passed as a bound selection argument, so characters such as quotes in it need no
	 * escaping.
	 */
	public static Cursor queryImgCacheByURL(Context mContext, String targetUrl){

		Cursor cur = null;
		String where = "img_cache_url = ?";
		cur = mContext.getContentResolver().query(QNoteProvider.uriImgCache, null, where, new String[]{targetUrl}, null);
		return cur;
	}

	/**
	 * Looks up cache rows by file name, with the name bound as a selection argument.
	 */
	public static Cursor queryImgCacheByFile(Context mContext, String file){

		Cursor cur = null;
		String where = "img_cache_file = ?";
		cur = mContext.getContentResolver().query(QNoteProvider.uriImgCache, null, where, new String[]{file}, null);
		return cur;
	}

	/**
	 * Every image-cache row, oldest img_cache_time first.
	 */
	public static Cursor queryAllImgCache(Context mContext){

		Cursor cur = null;
		cur = mContext.getContentResolver().query(QNoteProvider.uriImgCache, null, null, null, "img_cache_time ASC");
		return cur;
	}

	/**
	 * Stores the time as decimal text, so 1500 becomes "1500", which queryLastSyncTime parses
	 * back. Returns the number of Settings rows changed, 0 if settingID matches none.
	 */
	public static int updateLastSyncTime(Context mContext, int settingID, long time) {

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "Settings_ID = " +settingID;
			cv.put("Settings_last_sync_time",time+"");

			retVal = mContext.getContentResolver().update(QNoteProvider.uriSettings_NoNotify, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Writes isSync into sync_is_sync for one SyncMeta row without notification and returns the
	 * rows changed.
	 */
	public static int updateSyncTableisSync(Context mContext, int syncId, int isSync) {
		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "sync_id = " +syncId;
			cv.put("sync_is_sync",isSync);

			retVal = mContext.getContentResolver().update(QNoteProvider.uriSyncMeta_NoNotify, cv, where, null);
		}

		return retVal;
	}

	/**
	 * An empty string is stored as SQL NULL rather than "". encrypt_code must not be null because
	 * equals is called on it. The p_encrypt flag is left as it is.
	 */
	public static int updateEncryptCodeByServerPageId(Context mContext, int spid, String encrypt_code) {

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "sp_id = " + spid;
			if(encrypt_code.equals("")){
				cv.putNull("p_encrypt_code");
			}else{
				cv.put("p_encrypt_code", encrypt_code);
			}

			retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Here a null code, not an empty one, clears both the code and its digest. Any other value is
	 * stored with the digest that MD5Enc.getMD5Digest computes. Either way the page is marked
	 * p_encrypt 1 and its cover URL and summary are set to empty strings.
	 */
	public static int updateEncryptPageByClientPageId(Context mContext, int cpid, String encrypt_code) {

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "cp_id = " + cpid;
			if(encrypt_code == null){
				cv.putNull("p_encrypt_code");
				cv.putNull("p_encrypt_code_md5");
			}else{
				cv.put("p_encrypt_code", encrypt_code);
				cv.put("p_encrypt_code_md5", MD5Enc.getMD5Digest(encrypt_code));
			}

			cv.put("p_encrypt", 1);
			cv.put("p_cover_url", "");
			cv.put("p_summary", "");

			retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
		}

		return retVal;
	}

	//Encrypt page
	public static int updateEncryptPageByServerPageId(Context mContext, int spid, String encrypt_code) {

		// Marks the pages with server id spid as encrypted and blanks their cover URL and summary.
		// An empty code becomes NULL, any other code is stored as given, and no MD5 column is
		// written.
		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "sp_id = " + spid;
			if(encrypt_code.equals("")){
				cv.putNull("p_encrypt_code");
			}else{
				cv.put("p_encrypt_code", encrypt_code);
			}
			cv.put("p_encrypt", 1);
			cv.put("p_cover_url", "");
			cv.put("p_summary", "");

			retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Sets the code to an empty string rather than NULL and p_encrypt back to 0. Cover URL,
	 * summary and p_encrypt_code_md5 are not changed.
	 */
	public static int updateDecryptPageByServerPageId(Context mContext, int spid) {

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "sp_id = " + spid;
			cv.put("p_encrypt_code", "");
			cv.put("p_encrypt", 0);

			retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Rewrites every book column listed in insertBookTable on the rows matching the object's sb_id
	 * within its setting; the return value is the number of rows changed.
	 */
	public static int updateBookBySID(Context mContext, BookInfoData mBookInfo, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriBookTable:QNoteProvider.uriBookTable_NoNotify;
		ContentValues newBookRow = new ContentValues();

		int retVal = 0;
		if (newBookRow != null) {

			String where = "sb_id = " + mBookInfo.getBookSID() +
					" and book_setingID = "+mBookInfo.getSettingID();



			newBookRow.put("sb_id", mBookInfo.getBookSID());
			newBookRow.put("book_name", mBookInfo.getBookName());
			newBookRow.put("book_creator", mBookInfo.getBookCreator());
			newBookRow.put("create_time", mBookInfo.getBookCreateTime());
			newBookRow.put("update_time", mBookInfo.getBookUpdateTime());
			newBookRow.put("book_authority", mBookInfo.getAuthority());
			newBookRow.put("book_setingID", mBookInfo.getSettingID());
			newBookRow.put("book_type", mBookInfo.getBookType());
			newBookRow.put("book_sort", mBookInfo.getBookSort());
			newBookRow.put("book_ver", mBookInfo.getVer());
			newBookRow.put("book_is_default", (mBookInfo.getIsDefault()?1:0));
			newBookRow.put("book_update_check", (mBookInfo.getUpdateCheck()?1:0));
			newBookRow.put("bk_sync_done", (mBookInfo.getSyncDone()?1:0));

			retVal = mContext.getContentResolver().update(url, newBookRow, where, null);
		}
		return retVal;
	}

	/**
	 * Same full rewrite keyed on cb_id within the setting. Because sb_id is written too, this can
	 * store a newly assigned server id on a local row.
	 */
	public static int updateBookByCID(Context mContext, BookInfoData mBookInfo, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriBookTable:QNoteProvider.uriBookTable_NoNotify;
		ContentValues newBookRow = new ContentValues();

		int retVal = 0;
		if (newBookRow != null) {

			String where = "cb_id = " + mBookInfo.getBookCID() +
					" and book_setingID = "+mBookInfo.getSettingID();

			newBookRow.put("sb_id", mBookInfo.getBookSID());
			newBookRow.put("book_name", mBookInfo.getBookName());
			newBookRow.put("book_creator", mBookInfo.getBookCreator());
			newBookRow.put("create_time", mBookInfo.getBookCreateTime());
			newBookRow.put("update_time", mBookInfo.getBookUpdateTime());
			newBookRow.put("book_authority", mBookInfo.getAuthority());
			newBookRow.put("book_setingID", mBookInfo.getSettingID());
			newBookRow.put("book_type", mBookInfo.getBookType());
			newBookRow.put("book_sort", mBookInfo.getBookSort());
			newBookRow.put("book_ver", mBookInfo.getVer());
			newBookRow.put("book_is_default", (mBookInfo.getIsDefault()?1:0));
			newBookRow.put("book_update_check", (mBookInfo.getUpdateCheck()?1:0));
			newBookRow.put("bk_sync_done", (mBookInfo.getSyncDone()?1:0));

			retVal = mContext.getContentResolver().update(url, newBookRow, where, null);
		}

		return retVal;
	}

	/**
	 * Partial update: only the columns in cv change. A null cv skips the update and returns 0.
	 */
	public static int updateBookByCID(Context mContext, ContentValues cv, int settingID, int cbid, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriBookTable:QNoteProvider.uriBookTable_NoNotify;
		int retVal = 0;
		if (cv != null) {

			String where = "cb_id = " + cbid +
					" and book_setingID = "+settingID;

			retVal = mContext.getContentResolver().update(url, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Moves the book at list position from to position to in queryAllBooksCursor's descending
	 * book_sort order by shifting the sort values in between by one and then giving the moved book
	 * the target's old value.
	 */
	public static void updateBookSort(Context mContext, int from, int to, int settingID, boolean bNotify){

		Cursor bookCur = DBUtilityAP.queryAllBooksCursor(mContext, settingID);
		// from and to must both be valid positions in that cursor, since reading a column at an
		// invalid position throws.
		bookCur.moveToPosition(from);
		int fromSort = bookCur.getInt(bookCur.getColumnIndex("book_sort"));
		int fromID = bookCur.getInt(bookCur.getColumnIndex("cb_id"));
		bookCur.moveToPosition(to);
		int toSort = bookCur.getInt(bookCur.getColumnIndex("book_sort"));
		bookCur.close();

		String range1 = "book_sort <= " + toSort + " and book_sort > " +fromSort;
		String range2 = "book_sort >= " + toSort + " and book_sort < " + fromSort;

		// Example with sort values 5,4,3,2,1 at positions 0..4 and from=1 (sort 4), to=3 (sort 2):
		// range2 selects sort 2 and 3, they become 3 and 4, and the moved book then gets 2, ending
		// at position 3. Moving back from=3 to=1 uses range1, decrementing sort 3 and 4 instead.
		String where = from < to ? range2 : range1;

		String action1 = "book_sort = book_sort +1";
		String action2 = "book_sort = book_sort -1";

		String action = from < to ? action1 : action2;
		// Only books of this setting are shifted. The moved book's own value lies outside both
		// ranges, so this statement leaves it alone.
		String sql = "Update BookTable Set "+action+" where "+where+" and book_setingID = "+settingID;

		// The UPDATE text travels through the raw-query URI like a SELECT; the returned cursor is
		// closed without being read.
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = mContext.getContentResolver().query(url, null, null, null, null);
		cur.close();

		// Runs after the shift and is keyed on the cb_id captured beforehand, so the moved row
		// ends up with exactly toSort.
		String sql2 = "Update BookTable Set book_sort = "+toSort+" where cb_id = "+fromID;

		Uri url2 = Uri.parse(QNoteProvider.uriRawQuery+sql2);
		Cursor cur2 = mContext.getContentResolver().query(url2, null, null, null, null);
		cur2.close();

		// The raw statements use uriRawQuery rather than uriBookTable, so the uriBookTable change
		// notification is sent here explicitly when bNotify is set.
		if (bNotify){
			mContext.getContentResolver().notifyChange(QNoteProvider.uriBookTable, null);
		}
	}

	/**
	 * Same reordering scheme as updateBookSort, applied to the notes of book cbid in
	 * queryNotesCursorByBookID order. With note_sort 3,2,1 and from=0, to=2, notes at 1 and 2
	 * become 2 and 3 and the moved note gets 1.
	 */
	public static void updateNoteSort(Context mContext, int from, int to, int cbid, boolean bNotify){

		Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(mContext, cbid);
		noteCur.moveToPosition(from);
		int fromSort = noteCur.getInt(noteCur.getColumnIndex("note_sort"));
		int fromID = noteCur.getInt(noteCur.getColumnIndex("cn_id"));
		noteCur.moveToPosition(to);
		int toSort = noteCur.getInt(noteCur.getColumnIndex("note_sort"));
		noteCur.close();

		String range1 = "note_sort <= " + toSort + " and note_sort > " +fromSort;
		String range2 = "note_sort >= " + toSort + " and note_sort < " + fromSort;

		String where = from < to ? range2 : range1;

		String action1 = "note_sort = note_sort +1";
		String action2 = "note_sort = note_sort -1";

		String action = from < to ? action1 : action2;
		// Shifts only notes of this book; the moved note's value is outside the range, so only the
		// following statement changes it.
		String sql = "Update NoteTable Set "+action+" where "+where+" and n_bookid = "+cbid;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = mContext.getContentResolver().query(url, null, null, null, null);
		cur.close();

		String sql2 = "Update NoteTable Set note_sort = "+toSort+" where cn_id = "+fromID;

		Uri url2 = Uri.parse(QNoteProvider.uriRawQuery+sql2);
		Cursor cur2 = mContext.getContentResolver().query(url2, null, null, null, null);
		cur2.close();

		if (bNotify){
			mContext.getContentResolver().notifyChange(QNoteProvider.uriNoteTable, null);
		}
	}

	/**
	 * Same reordering scheme for the pages of note cnid, using positions in
	 * queryPageCursorByNoteID order and p_sort values.
	 */
	public static void updatePageSort(Context mContext, int from, int to, int cnid, boolean bNotify){

		Cursor pageCur = DBUtilityAP.queryPageCursorByNoteID(mContext, cnid);
		pageCur.moveToPosition(from);
		int fromSort = pageCur.getInt(pageCur.getColumnIndex("p_sort"));
		int fromID = pageCur.getInt(pageCur.getColumnIndex("cp_id"));
		pageCur.moveToPosition(to);
		int toSort = pageCur.getInt(pageCur.getColumnIndex("p_sort"));
		pageCur.close();

		String range1 = "p_sort <= " + toSort + " and p_sort > " +fromSort;
		String range2 = "p_sort >= " + toSort + " and p_sort < " + fromSort;

		String where = from < to ? range2 : range1;

		String action1 = "p_sort = p_sort +1";
		String action2 = "p_sort = p_sort -1";

		String action = from < to ? action1 : action2;
		// Scoped to pages of this note; the moved page is updated separately by cp_id afterwards.
		String sql = "Update PageTable Set "+action+" where "+where+" and p_noteid = "+cnid;

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = mContext.getContentResolver().query(url, null, null, null, null);
		cur.close();

		String sql2 = "Update PageTable Set p_sort = "+toSort+" where cp_id = "+fromID;

		Uri url2 = Uri.parse(QNoteProvider.uriRawQuery+sql2);
		Cursor cur2 = mContext.getContentResolver().query(url2, null, null, null, null);
		cur2.close();


		if (bNotify){
			mContext.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
		}

	}

	/**
	 * Full rewrite of the note columns written by insertNoteTable, keyed on sn_id within the
	 * object's setting.
	 */
	public static int updateNoteBySID(Context mContext, NoteInfoData mNoteInfo, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriNoteTable:QNoteProvider.uriNoteTable_NoNotify;
		ContentValues newNoteRow = new ContentValues();

		int retVal = 0;
		if (newNoteRow != null) {

			String where = "sn_id = " + mNoteInfo.getNoteSID() +
					" and n_settingID = "+mNoteInfo.getSettingID();

			newNoteRow.put("sn_id", mNoteInfo.getNoteSID());
			newNoteRow.put("note_name", mNoteInfo.getNoteName());
			newNoteRow.put("create_time", mNoteInfo.getNoteCreateTime());
			newNoteRow.put("update_time", mNoteInfo.getNoteUpdateTime());
			newNoteRow.put("creator", mNoteInfo.getNoteCreator());
			newNoteRow.put("n_bookid", mNoteInfo.getBookID());
			newNoteRow.put("n_settingID", mNoteInfo.getSettingID());
			newNoteRow.put("note_type", mNoteInfo.getNoteType());
			newNoteRow.put("note_default_page_type", mNoteInfo.getNoteDefaultPageType());
			newNoteRow.put("note_sort", mNoteInfo.getNoteSort());
			newNoteRow.put("note_ver", mNoteInfo.getNoteVer());
			newNoteRow.put("note_color", mNoteInfo.getColor());
			newNoteRow.put("note_is_default", (mNoteInfo.getIsDefault()?1:0));
			newNoteRow.put("note_update_check", (mNoteInfo.getUpdateCheck()?1:0));
			newNoteRow.put("note_sync_done", (mNoteInfo.getSyncDone()?1:0));

			retVal = mContext.getContentResolver().update(url, newNoteRow, where, null);
		}

		return retVal;
	}

	/**
	 * Full rewrite keyed on cn_id alone, with no setting filter.
	 */
	public static int updateNoteByCID(Context mContext, NoteInfoData mNoteInfo, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriNoteTable:QNoteProvider.uriNoteTable_NoNotify;
		ContentValues newNoteRow = new ContentValues();

		int retVal = 0;
		if (newNoteRow != null) {

			String where = "cn_id = " + mNoteInfo.getNoteCID();

			newNoteRow.put("sn_id", mNoteInfo.getNoteSID());
			newNoteRow.put("note_name", mNoteInfo.getNoteName());
			newNoteRow.put("create_time", mNoteInfo.getNoteCreateTime());
			newNoteRow.put("update_time", mNoteInfo.getNoteUpdateTime());
			newNoteRow.put("creator", mNoteInfo.getNoteCreator());
			newNoteRow.put("n_bookid", mNoteInfo.getBookID());
			newNoteRow.put("n_settingID", mNoteInfo.getSettingID());
			newNoteRow.put("note_type", mNoteInfo.getNoteType());
			newNoteRow.put("note_default_page_type", mNoteInfo.getNoteDefaultPageType());
			newNoteRow.put("note_sort", mNoteInfo.getNoteSort());
			newNoteRow.put("note_ver", mNoteInfo.getNoteVer());
			newNoteRow.put("note_color", mNoteInfo.getColor());
			newNoteRow.put("note_is_default", (mNoteInfo.getIsDefault()?1:0));
			newNoteRow.put("note_update_check", (mNoteInfo.getUpdateCheck()?1:0));
			newNoteRow.put("note_sync_done", (mNoteInfo.getSyncDone()?1:0));

			retVal = mContext.getContentResolver().update(url, newNoteRow, where, null);
		}

		return retVal;
	}

	/**
	 * Partial update of one note by cn_id; a null cv changes nothing and returns 0.
	 */
	public static int updateNoteByCID(Context mContext, ContentValues cv, int cnid, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriNoteTable:QNoteProvider.uriNoteTable_NoNotify;
		int retVal = 0;
		if (cv != null) {

			String where = "cn_id = " + cnid;
			retVal = mContext.getContentResolver().update(url, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Writes sync_is_sync = 1 for one row, like updateSyncTableisSync(ctx, id, 1), but returns
	 * nothing.
	 */
	public static void updateSyncDataById(Context mContext, int id) {

		ContentValues cv = new ContentValues();

		if (cv != null) {

			String where = "sync_id = "+id;
			cv.put("sync_is_sync", 1);
			mContext.getContentResolver().update(QNoteProvider.uriSyncMeta_NoNotify, cv, where, null);
		}

	}

	/**
	 * Sets only p_ver on the pages with that server id in the setting, without notification, and
	 * logs the count before returning it.
	 */
	public static int updatePageVersionBtSid(Context mContext, int pageVersion, int serverId, int settingId) {

		Uri url = QNoteProvider.uriPageTable_NoNotify;

		ContentValues cv = new ContentValues();

		int retVal = 0;
		if (cv != null) {

			String where = "sp_id = "+serverId+" and p_settingID = "+settingId;
			cv.put("p_ver", pageVersion);
			retVal = mContext.getContentResolver().update(url, cv, where, null);
		}

		Log.d("updatePageVersionBtSid", "retVal  :"+retVal);

		return retVal;

	}

	/**
	 * Full page rewrite keyed on sp_id within the setting. As in insertPage, the MD5 column is
	 * written only when the object holds a digest, so a null keeps the stored digest.
	 */
	public static int updatePageBySID(Context mContext, PageInfoData mPageInfo, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriPageTable:QNoteProvider.uriPageTable_NoNotify;
		ContentValues newPageRow = new ContentValues();

		int retVal = 0;
		if (newPageRow != null) {

			String where = "sp_id = " + mPageInfo.getServerPageID() +
					" and p_settingID = "+mPageInfo.getSettingID();


			newPageRow.put("sp_id", mPageInfo.getServerPageID());
			newPageRow.put("p_content", mPageInfo.getPageContent());
			newPageRow.put("p_noteid", mPageInfo.getNoteID());
			newPageRow.put("p_bookid", mPageInfo.getBookID());
			newPageRow.put("page_name", mPageInfo.getPageName());
			newPageRow.put("p_last_read_time", mPageInfo.getLastReadTime());
			newPageRow.put("p_attribute", mPageInfo.getPageAttribute());
			newPageRow.put("p_settingID", mPageInfo.getSettingID());
			newPageRow.put("p_cover_url", mPageInfo.getCoverUrl());
			newPageRow.put("p_type", mPageInfo.getPageType());
			newPageRow.put("p_sort", mPageInfo.getPageSort());
			newPageRow.put("p_ver", mPageInfo.getVer());
			newPageRow.put("p_app_type", mPageInfo.getAppTtpe());
			newPageRow.put("p_summary", mPageInfo.getSummary());
			newPageRow.put("p_update_check", (mPageInfo.getUpdateCheck()?1:0));
			newPageRow.put("p_sync_done", (mPageInfo.getSyncDone()?1:0));
			newPageRow.put("p_create_time", mPageInfo.getCreateTime());
			newPageRow.put("p_update_time", mPageInfo.getUpdateTime());
			newPageRow.put("p_public_link", mPageInfo.getPublicLink());
			newPageRow.put("p_page_update", mPageInfo.getPageUpdate() ? 1 : 0);
			newPageRow.put("p_encrypt", mPageInfo.getEncrypt());
			if(mPageInfo.getEncrypt_code_MD5() != null)
			{
				newPageRow.put("p_encrypt_code_md5",  mPageInfo.getEncrypt_code_MD5());
			}

			retVal = mContext.getContentResolver().update(url, newPageRow, where, null);
		}

		return retVal;
	}

	/**
	 * Partial page update by server id within one setting; a null cv returns 0.
	 */
	public static int updatePageBySID(Context mContext, ContentValues cv, int spid, int settingID, boolean bNotify) {

		int retVal = 0;
		if (cv != null) {
			Uri url = bNotify?QNoteProvider.uriPageTable:QNoteProvider.uriPageTable_NoNotify;
			String where = "sp_id = " + spid +
					" and p_settingID = "+settingID;

			retVal = mContext.getContentResolver().update(url, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Same as the overload above but without the setting filter, so every page with that sp_id is
	 * changed.
	 */
	public static int updatePageBySID(Context mContext, ContentValues cv, int spid, boolean bNotify) {

		int retVal = 0;
		if (cv != null) {
			Uri url = bNotify?QNoteProvider.uriPageTable:QNoteProvider.uriPageTable_NoNotify;
			String where = "sp_id = " + spid;

			retVal = mContext.getContentResolver().update(url, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Full page rewrite by cp_id. Unlike updatePageBySID it writes neither p_encrypt nor
	 * p_encrypt_code_md5, so those keep their stored values. Being static synchronized, it shares
	 * the class lock with the other updatePageByCID overload only.
	 */
	public synchronized static int updatePageByCID(Context mContext, PageInfoData mPageInfo, boolean bNotify) {

		int count = 0;
		Uri url = bNotify?QNoteProvider.uriPageTable:QNoteProvider.uriPageTable_NoNotify;
		ContentValues newPageRow = new ContentValues();
		if (newPageRow != null) {
			String where = "cp_id = " + mPageInfo.getPageID();

			newPageRow.put("sp_id", mPageInfo.getServerPageID());
			newPageRow.put("p_content", mPageInfo.getPageContent());
			newPageRow.put("p_noteid", mPageInfo.getNoteID());
			newPageRow.put("p_bookid", mPageInfo.getBookID());
			newPageRow.put("page_name", mPageInfo.getPageName());
			newPageRow.put("p_create_time", mPageInfo.getCreateTime());
			newPageRow.put("p_update_time", mPageInfo.getUpdateTime());
			newPageRow.put("p_last_read_time", mPageInfo.getLastReadTime());
			newPageRow.put("p_attribute", mPageInfo.getPageAttribute());
			newPageRow.put("p_settingID", mPageInfo.getSettingID());
			newPageRow.put("p_cover_url", mPageInfo.getCoverUrl());
			newPageRow.put("p_type", mPageInfo.getPageType());
			newPageRow.put("p_sort", mPageInfo.getPageSort());
			newPageRow.put("p_ver", mPageInfo.getVer());
			newPageRow.put("p_app_type", mPageInfo.getAppTtpe());
			newPageRow.put("p_summary", mPageInfo.getSummary());
			newPageRow.put("p_update_check", (mPageInfo.getUpdateCheck()?1:0));
			newPageRow.put("p_sync_done", (mPageInfo.getSyncDone()?1:0));
			newPageRow.put("p_public_link", mPageInfo.getPublicLink());
			newPageRow.put("p_page_update", mPageInfo.getPageUpdate()?1:0);

			count = mContext.getContentResolver().update(url, newPageRow, where, null);
		}

		return count;
	}

	/**
	 * Partial page update by cp_id, serialized with the overload above on the class lock; a null
	 * cv returns 0.
	 */
	public synchronized static int updatePageByCID(Context mContext, ContentValues cv, int cpid, boolean bNotify) {

		int retVal = 0;
		if (cv != null) {
			Uri url = bNotify?QNoteProvider.uriPageTable:QNoteProvider.uriPageTable_NoNotify;
			String where = "cp_id = " + cpid;
			retVal = mContext.getContentResolver().update(url, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Changes the share type of one book/user pair and returns the number of CoAuthor rows
	 * changed.
	 */
	public static int updateCoAuthor(Context mContext, int bookCid, int uid, int shareType) {

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "coAuthor_book_id = " + bookCid + " and coAuthor_uid = " + uid;
			cv.put("coAuthor_share_type",shareType);

			retVal = mContext.getContentResolver().update(QNoteProvider.uriCoAuthor, cv, where, null);
		}

		return retVal;
	}

	/**
	 * Sets book_update_check only on books with sb_id > 0, so a book with sb_id -1 keeps its flag;
	 * queryNonUpdateBook and deleteAllNonUpdateBook then act on whatever rows still hold 0.
	 */
	public static int updateAllBooksCheckUpdate(Context mContext, int settingID, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "sb_id > 0 and book_setingID = "+settingID;
			cv.put("book_update_check", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriBookTable_NoNotify, cv, where, null);
		}

		return retVal;

	}

	/**
	 * Sets note_update_check for the notes of book cbid that have a server id above 0.
	 */
	public static int updateAllNotesCheckUpdate(Context mContext, int cbid, int settingID, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "n_bookid = "+cbid+" and n_settingID = "+settingID+" and sn_id > 0 ";
			cv.put("note_update_check", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriNoteTable_NoNotify, cv, where, null);
		}

		return retVal;

	}

	/**
	 * Sets p_update_check for the pages of note cnid that have a server id above 0.
	 */
	public static int updateAllPagesCheckUpdate(Context mContext, int cnid, int settingID, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "p_noteid = "+cnid+" and p_settingID = "+settingID+" and sp_id > 0 ";
			cv.put("p_update_check", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable_NoNotify, cv, where, null);
		}

		return retVal;

	}

	/**
	 * Sets file_check_update on every attachment of the page, with no server-id test.
	 */
	public static int updateAllPageAttachCheckUpdate(Context mContext, int cpid, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "page_id = "+cpid;
			cv.put("file_check_update", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, null);
		}

		return retVal;

	}

	public static int updatePageTodoCheckUpdate(Context mContext, int cpid, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "todo_page_id = "+cpid;
			cv.put("todo_check_update", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriTodoList_NoNotify, cv, where, null);
		}

		return retVal;

	}

	public static int updateAllTodoCheckUpdate(Context mContext, int settingID, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "todo_page_id IN (SELECT cp_id from PageTable where p_settingID = "+settingID+")";
			cv.put("todo_check_update", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriTodoList_NoNotify, cv, where, null);
		}

		return retVal;

	}

	/**
	 * Sets c_check_update for every schedule row of one page.
	 */
	public static int updatePageCalendarCheckUpdate(Context mContext, int cpid, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "pageid = "+cpid;
			cv.put("c_check_update", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, null);
		}

		return retVal;

	}

	public static int updateTimeCalendarCheckUpdate(Context mContext, int value, long timeSt, long timeEd, int settingID){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			// Selects schedules that overlap [timeSt, timeEd). With timeSt 100 and timeEd 200:
			// start 150 matches the first clause, end 150 the second, and start 50 with end 300
			// the third. An event starting at 200 or ending at 100 matches none.
			String where = "((starttime >= " + timeSt + " and starttime < " + timeEd + ") or " +
					" ( endtime <= " + timeEd + " and endtime > " + timeSt + ") or " +
					" ( starttime < " + timeSt + " and endtime > " + timeEd + " )) and " +
					"pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";

			cv.put("c_check_update", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, null);
		}

		return retVal;

	}

	/**
	 * Sets c_check_update for every schedule on a page of the setting.
	 */
	public static int updateAllCalendarCheckUpdate(Context mContext, int settingID, int value){

		int retVal = 0;
		ContentValues cv = new ContentValues();
		if (cv != null) {

			String where = "pageid IN (SELECT cp_id from PageTable where p_settingID = "+settingID+")";
			cv.put("c_check_update", value);
			retVal = mContext.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, null);
		}

		return retVal;

	}

	/**
	 * sa_id is text and is bound as a selection argument; page_id narrows the match to one page.
	 */
	public static int updatePageAttachBySID(Context mContext, int cpid, String sid, ContentValues cv) {
		String where = "page_id = " + cpid +" and sa_id = ?";
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, new String[]{sid});
		return retVal;
	}

	/**
	 * Updates one attachment by client id ca_id without notification.
	 */
	public static int updatePageAttachByCID(Context mContext, int cid, ContentValues cv) {
		String where = "ca_id = " + cid;
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, null);
		return retVal;
	}

	/**
	 * Unlike the book, note and page variants, every tag of the setting is flagged whatever its
	 * st_id.
	 */
	public static int updateAllTagCheckUpdate(Context mContext, int settingID, int value) {
		ContentValues cv = new ContentValues();
		cv.put("tag_check_update", value);
		String where = "tag_setting_id = " + settingID;
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriTag_NoNotify, cv, where, null);
		return retVal;
	}

	/**
	 * Partial tag update by server id within one setting, without notification.
	 */
	public static int updateTagBySID(Context mContext, int sid, int settingID, ContentValues cv) {
		String where = "st_id = " + sid+" and tag_setting_id = " + settingID;
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriTag_NoNotify, cv, where, null);
		return retVal;
	}

	/**
	 * Rewrites one tag by ct_id within its setting, storing the check flag as 1/0.
	 */
	public static int updateTagByCID(Context mContext, TagInfoData tagInfo, boolean bNotify) {


		Uri url = bNotify?QNoteProvider.uriTag:QNoteProvider.uriTag_NoNotify;
		ContentValues newTagRow = new ContentValues();

		int retVal = 0;
		if (newTagRow != null) {

			String where = "ct_id = " + tagInfo.getTagCID() +
					" and tag_setting_id = "+tagInfo.getTagSettingID();
			newTagRow.put("st_id", tagInfo.getTagSID());
			newTagRow.put("ct_id", tagInfo.getTagCID());
			// An empty name is stored as a single space; getTagName must not return null because
			// equals is called on it.
			if(tagInfo.getTagName().equals("")){
				newTagRow.put("tag_name", " ");
			}else{
				newTagRow.put("tag_name", tagInfo.getTagName());
			}
			newTagRow.put("page_number", tagInfo.getTagPageNumber());
			newTagRow.put("tag_setting_id", tagInfo.getTagSettingID());
			newTagRow.put("tag_check_update", (tagInfo.isUpdateCheck()?1:0));
			newTagRow.put("tag_user_id", tagInfo.getTagUserID());

			retVal = mContext.getContentResolver().update(url, newTagRow, where, null);
		}

		return retVal;
	}

	/**
	 * taskID is bound as an argument and combined with the page id, so only that page's item with
	 * that task id changes.
	 */
	public static int updateToDoByTaskID(Context mContext, ContentValues cv, String taskID, int cpid, boolean bNotify) {

		Uri uri = bNotify ? QNoteProvider.uriTodoList : QNoteProvider.uriTodoList_NoNotify;

		String where = "todo_page_id = " + cpid + " and todo_task_id = ?";

		int retVal = mContext.getContentResolver().update(uri, cv, where, new String[]{taskID});

		return retVal;
	}

	/**
	 * Updates the schedule rows of one page whose c_calendar_id equals the bound calendarID.
	 */
	public static int updateCalendarByCalID(Context mContext, ContentValues cv, String calendarID, int cpid) {
		String where = "pageid = " + cpid +" and c_calendar_id = ?";
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, new String[]{calendarID});
		return retVal;
	}

	/**
	 * Updates image-cache rows whose URL equals the bound url, without notification.
	 */
	public static int updateImgCacheByUrl(Context mContext, ContentValues cv, String url) {
		String where = "img_cache_url = ?";
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriImgCache_NoNotify, cv, where, new String[]{url});
		return retVal;
	}

	/**
	 * Updates image-cache rows whose file equals the bound name, without notification.
	 */
	public static int updateImgCacheByFile(Context mContext, ContentValues cv, String file) {
		String where = "img_cache_file = ?";
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriImgCache_NoNotify, cv, where, new String[]{file});
		return retVal;
	}

	/**
	 * Resets every book of the setting to sb_id -1 and bk_sync_done 0, after which
	 * queryNonSyncBook lists them and deleteNonUploadData treats them as not uploaded when the
	 * setting is not a trial one.
	 */
	public static int clearAllBooksSID(Context mContext, int settingID){
		ContentValues cv = new ContentValues();
		cv.put("sb_id", -1);
		cv.put("bk_sync_done", 0);
		String where = "book_setingID = " + settingID ;
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriBookTable_NoNotify, cv, where, null);
		return retVal;
	}

	/**
	 * Same reset for notes: sn_id -1 and note_sync_done 0.
	 */
	public static int clearAllNotesSID(Context mContext, int settingID){
		ContentValues cv = new ContentValues();
		cv.put("sn_id", -1);
		cv.put("note_sync_done", 0);
		String where = "n_settingID = " +settingID ;
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriNoteTable_NoNotify, cv, where, null);
		return retVal;
	}

	/**
	 * Same reset for pages: sp_id -1 and p_sync_done 0.
	 */
	public static int clearAllPagesSID(Context mContext, int settingID){
		ContentValues cv = new ContentValues();
		cv.put("sp_id", -1);
		cv.put("p_sync_done", 0);
		String where = "p_settingID = " +settingID ;
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable_NoNotify, cv, where, null);
		return retVal;
	}

	/**
	 * Blanks sa_id on every attachment of the setting's pages; deleteNonUploadData later tests
	 * sa_id = ''.
	 */
	public static int clearAllAttachmentsSID(Context mContext, int settingID){
		ContentValues cv = new ContentValues();
		cv.put("sa_id", "");
		String where = "page_id IN( SELECT cp_id from PageTable where p_settingID = " +settingID +")";
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, null);
		return retVal;
	}

	/**
	 * Applies to encrypted pages in every setting: it nulls both the code and the content and sets
	 * p_ver to -1.
	 */
	public static int updateAllEncryptCodeAndContent(Context mContext){

		ContentValues cv = new ContentValues();
		String where = "p_encrypt = 1";
		cv.putNull("p_encrypt_code");
		cv.putNull("p_content");
		cv.put("p_ver", -1);
		int retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);

		return retVal;

	}

	/**
	 * cpid arrives as a string and is bound as the argument, so it is matched as given.
	 */
	public static int updateEncryptCodeNull(Context mContext, String cpid){

		ContentValues cv = new ContentValues();
		String where = "cp_id = ?";
		cv.putNull("p_encrypt_code");

		int retVal = mContext.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, new String[]{cpid});

		return retVal;

	}

	/**
	 * Removes the book's CoAuthor rows first and then the book row; its notes and pages are not
	 * touched here.
	 */
	public static void deleteBookByBookCID(Context mContext, int cb_id ){

		deleteCoAuthorByBookCID(mContext, cb_id);

		String where = "cb_id="+cb_id;
		mContext.getContentResolver().delete(QNoteProvider.uriBookTable, where, null);

	}

	/**
	 * Deletes one note by cn_id; its pages are left in place.
	 */
	public static void deleteNoteByNoteCID(Context mContext, int c_id ){

		String where = "cn_id="+c_id;
		mContext.getContentResolver().delete(QNoteProvider.uriNoteTable, where, null);

	}

	/**
	 * Deletes every note of the book through the notifying URI; pages need deletePageByBookCID.
	 */
	public static void deleteNoteByBookCID(Context mContext, int c_id ){

		String where = "n_bookid="+c_id;
		mContext.getContentResolver().delete(QNoteProvider.uriNoteTable, where, null);

	}

	public static void deletePageByPageCID(Context mContext, int pageCid ){

		deleteAttachByPageCID(mContext,pageCid);
		deleteTagMapByPageCID(mContext,pageCid);
		deleteTodoListByPageID(mContext, pageCid);
		deleteCalendarByPageID(mContext, pageCid);

		String where = "cp_id="+pageCid;
		mContext.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);

		mContext.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);

	}

	public static void deletePageByNoteCID(Context mContext, int noteCid ){

		// The dependent deletes come first because their subqueries join through PageTable on
		// p_noteid; once the pages are gone the joins find nothing and those rows would stay.
		deleteAttachByNoteCID(mContext,noteCid);
		deleteTagMapByNoteCID(mContext,noteCid);
		deleteToDoListByNoteCID(mContext, noteCid);
		deleteCalendarByNoteID(mContext, noteCid);

		String where = "p_noteid="+noteCid;
		mContext.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);

		mContext.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);

	}

	public static void deletePageByBookCID(Context mContext, int bookCid ){

		// Same order for a whole book: the child rows are found through PageTable.p_bookid, so the
		// pages must still exist when they run.
		deleteAttachByBookCID(mContext,bookCid);
		deleteTagMapByBookCID(mContext,bookCid);
		deleteToDoListByBookCID(mContext, bookCid);
		deleteCalendarByBookID(mContext, bookCid);

		String where = "p_bookid="+bookCid;
		mContext.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);

		mContext.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);

	}

	/**
	 * Deletes every attachment of one page and returns the count.
	 */
	public static int deleteAttachByPageCID(Context mContext, int pageCid){

		String where = "page_id="+pageCid;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
		return retVal;
	}

	/**
	 * Deletes one attachment by client id and returns the count.
	 */
	public static int deleteAttachByCID(Context mContext, int aCid){

		String where = "ca_id="+aCid;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
		return retVal;
	}

	public static int deleteAttachByNoteCID(Context mContext, int noteCid){

		// Selects the attachments whose page belongs to note noteCid by joining PageAttached to
		// PageTable.
		String where = "page_id IN " +
				"(SELECT PageAttached.page_id" +
				" from PageAttached,PageTable" +
				" where PageAttached.page_id = PageTable.cp_id and PageTable.p_noteid = "+noteCid+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
		return retVal;
	}

	public static int deleteAttachByBookCID(Context mContext, int bookCid){

		// Selects the attachments whose page lies in book bookCid by joining through PageTable.
		String where = "page_id IN " +
				"(SELECT PageAttached.page_id" +
				" from PageAttached,PageTable" +
				" where PageAttached.page_id = PageTable.cp_id and PageTable.p_bookid = "+bookCid+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
		return retVal;
	}

	/**
	 * Removes the page's attachments whose file_check_update is still 0, the complement of
	 * queryAttachByPageCID.
	 */
	public static int deleteAllNonUpdateAttach(Context mContext, int pageCid){

		String where = "page_id="+pageCid+" and file_check_update = 0";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
		return retVal;
	}

	/**
	 * Deletes every tag mapping of one page through the notifying URI.
	 */
	public static int deleteTagMapByPageCID(Context mContext, int pageCid){

		String where = "page_id="+pageCid;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap, where, null);
		return retVal;
	}

	/**
	 * Removes every page mapping of one tag without notification.
	 */
	public static int deleteTagMapByTagCID(Context mContext, int tagCid){

		String where = "tag_id="+tagCid;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);
		return retVal;
	}

	/**
	 * Deletes the Tag row only; the PageTagMap rows that point at it are removed by
	 * deleteTagMapByTagCID.
	 */
	public static int deleteTagByTagCID(Context mContext, int tagCid){

		String where = "ct_id="+tagCid;

		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriTag, where, null);

		return retVal;

	}

	public static int deleteTagMapByNoteCID(Context mContext, int noteCid){

		// Tag mappings of every page in note noteCid, found by joining through PageTable.
		String where = "page_id IN " +
				"(SELECT PageTagMap.page_id" +
				" from PageTagMap,PageTable" +
				" where PageTagMap.page_id = PageTable.cp_id and PageTable.p_noteid = "+noteCid+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap, where, null);
		return retVal;
	}

	public static int deleteTagMapByBookCID(Context mContext, int bookCid){

		// Tag mappings of every page in book bookCid, found by joining through PageTable.
		String where = "page_id IN " +
				"(SELECT PageTagMap.page_id" +
				" from PageTagMap,PageTable" +
				" where PageTagMap.page_id = PageTable.cp_id and PageTable.p_bookid = "+bookCid+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap, where, null);
		return retVal;
	}

	/**
	 * Removes a single page–tag link without notification.
	 */
	public static int deleteSpecificTagMap(Context mContext, int pageCid, int tagCid){

		String where = "page_id="+pageCid+" and tag_id = "+tagCid;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);
		return retVal;
	}

	/**
	 * Deletes all share members of the setting.
	 */
	public static int deleteShareMember(Context mContext, int settingId){

		String where = "share_setting_id="+settingId;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriShareMember, where, null);
		return retVal;
	}

	/**
	 * Deletes every co-author row of the book.
	 */
	public static int deleteCoAuthorByBookCID(Context mContext, int cbid){

		String where = "coAuthor_book_id="+cbid;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriCoAuthor, where, null);
		return retVal;
	}

	/**
	 * Deletes every tag of the setting; their PageTagMap rows are not part of this delete.
	 */
	public static int deleteAllTags(Context mContext, int settingId){

		String where = "tag_setting_id="+settingId;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriTag, where, null);
		return retVal;
	}

	/**
	 * Removes one user from one book's co-authors.
	 */
	public static int deleteCoAuthor(Context mContext, int cbid, int uid){

		String where = "coAuthor_book_id="+cbid+" and coAuthor_uid = "+uid;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriCoAuthor, where, null);
		return retVal;
	}

	/**
	 * Deletes one SyncMeta row by sync_id without notification.
	 */
	public static int deleteSyncMeta(Context mContext, int syncId){
		String where = "sync_id="+syncId;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, where, null);
		return retVal;
	}

	/**
	 * Task ids are matched only among pages of the given setting, so the same task id under
	 * another setting is kept.
	 */
	public static int deleteTodoByTaskID(Context mContext, String taskID, int settingID, boolean bNotify){

		Uri uri = bNotify ? QNoteProvider.uriTodoList : QNoteProvider.uriTodoList_NoNotify;
		String where = "todo_task_id = ? and "
				+ "todo_page_id in (SELECT cp_id from PageTable where p_settingID = "+settingID+")";

		int retVal = mContext.getContentResolver().delete(uri, where, new String[]{taskID});
		return retVal;
	}

	/**
	 * Keeps only SyncMeta rows with the 8192 bit set in sync_action; 8193 stays, 4096 is deleted.
	 */
	public static int deleteSyncMetaNotNeeded(Context mContext){
		String where = "(sync_action & 8192) != 8192";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, where, null);
		return retVal;
	}

	/**
	 * Deletes the setting's books only; notes, pages and co-author rows are removed separately.
	 */
	public static int deleteAllBooks(Context mContext, int settingId){

		String where = "book_setingID="+settingId;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriBookTable, where, null);
		return retVal;
	}

	/**
	 * Deletes every note of the setting through the notifying URI.
	 */
	public static int deleteAllNotes(Context mContext, int settingId){

		String where = "n_settingID="+settingId;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriNoteTable, where, null);
		return retVal;
	}

	/**
	 * Deletes every page of the setting; deleteServerSetting removes their tag maps and
	 * attachments first.
	 */
	public static int deleteAllPages(Context mContext, int settingId){

		String where = "p_settingID="+settingId;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);
		return retVal;
	}

	/**
	 * Deletes every schedule row of one page.
	 */
	public static int deleteCalendarByPageID(Context mContext, int pageCID){

		String where = "pageid="+pageCID;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
		return retVal;
	}

	public static int deleteCalendarByNoteID(Context mContext, int noteCID){

		// Schedules of pages in note noteCID, found by joining ScheduleTable to PageTable.
		String where = "pageid IN " +
				"(SELECT ScheduleTable.pageid" +
				" from ScheduleTable,PageTable" +
				" where ScheduleTable.pageid = PageTable.cp_id and PageTable.p_noteid = "+noteCID+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
		return retVal;
	}

	public static int deleteCalendarByBookID(Context mContext, int bookCID){

		// Schedules of pages in book bookCID, found by joining through PageTable.
		String where = "pageid IN " +
				"(SELECT ScheduleTable.pageid" +
				" from ScheduleTable,PageTable" +
				" where ScheduleTable.pageid = PageTable.cp_id and PageTable.p_bookid = "+bookCID+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
		return retVal;
	}

	public static int deleteTodoListByPageID(Context mContext, int pageCID){

		String where = "todo_page_id="+pageCID;
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriTodoList, where, null);
		return retVal;
	}

	public static int deleteToDoListByNoteCID(Context mContext, int noteCid){

		String where = "todo_page_id IN " +
				"(SELECT TodoListTable.todo_page_id" +
				" from TodoListTable,PageTable" +
				" where TodoListTable.todo_page_id = PageTable.cp_id and PageTable.p_noteid = "+noteCid+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriTodoList, where, null);
		return retVal;
	}

	public static int deleteToDoListByBookCID(Context mContext, int bookCid){

		String where = "todo_page_id IN " +
				"(SELECT TodoListTable.todo_page_id" +
				" from TodoListTable,PageTable" +
				" where TodoListTable.todo_page_id = PageTable.cp_id and PageTable.p_bookid = "+bookCid+")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriTodoList, where, null);
		return retVal;
	}

	public static int deleteAllTodoList(Context mContext){

		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, null, null);
		return retVal;
	}

	public static int deleteCalendarByTimeInterval(Context mContext, long timeSt, long timeEd, int settingID){

		// Uses the same overlap test as updateTimeCalendarCheckUpdate, so the rows flagged there
		// for an interval are the rows deleted here.
		String where = "((starttime >= " + timeSt + " and starttime < " + timeEd + ") or " +
				" ( endtime <= " + timeEd + " and endtime > " + timeSt + ") or " +
				" ( starttime < " + timeSt + " and endtime > " + timeEd + " )) and " +
				"pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
		int retVal = mContext.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
		return retVal;

	}

	public static int deleteAllNonUpdateBook(Context mContext, int settingID){

		int retVal;
		String where;

		where = "p_bookid IN (SELECT cb_id from BookTable where book_update_check = 0 and book_setingID = "+settingID+")";
		// Pages and then notes are deleted before the books because both subqueries read the book
		// rows still flagged 0; deleting books first would leave those pages and notes behind.
		retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, where, null);

		where = "n_bookid IN (SELECT cb_id from BookTable where book_update_check = 0 and book_setingID = "+settingID+")";
		retVal = mContext.getContentResolver().delete(QNoteProvider.uriNoteTable_NoNotify, where, null);

		where = "book_update_check = 0 and book_setingID = "+settingID;
		// retVal is overwritten by each delete, so the method returns only the number of books
		// removed.
		retVal = mContext.getContentResolver().delete(QNoteProvider.uriBookTable_NoNotify, where, null);

		return retVal;
	}

	public static int deleteAllNonUpdateNote(Context mContext, int cbid, int settingID){

		int retVal;
		String where;

		where = "p_noteid IN (SELECT cn_id from NoteTable where note_update_check = 0 and n_settingID = "+settingID+" and n_bookid = "+cbid+")";
		// Pages of unflagged notes go first because the subquery needs those note rows; the
		// returned count is the notes deleted.
		retVal = mContext.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, where, null);

		where = "note_update_check = 0 and n_settingID = "+settingID+" and n_bookid = "+cbid;
		retVal = mContext.getContentResolver().delete(QNoteProvider.uriNoteTable_NoNotify, where, null);

		return retVal;
	}

	public static int deleteAllNonUpdatePage(Context mContext, int cnid, int settingID){

		int count;
		String where;

		where = "p_update_check = 0 and p_settingID = "+settingID+" and p_noteid = "+cnid;
		// Deletes the note's pages still at p_update_check 0 and returns their count.
		count = mContext.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, where, null);

		return count;
	}

	public static int deleteAllNonUpdateTagMapByPagesInBook(Context mContext, int cbid){

		int count;
		String where;

		where = "page_id IN " +
				"(SELECT PageTagMap.page_id" +
				" from PageTagMap,PageTable" +
				" where PageTagMap.page_id = PageTable.cp_id and PageTable.p_bookid = "+cbid+" and PageTable.p_update_check = 0)";
		// Must run while the unflagged pages still exist, since the subquery finds them through
		// PageTable.p_update_check.
		count = mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);

		return count;
	}

	public static int deleteAllNonUpdateTagMapByPagesInNote(Context mContext, int cnid){

		int count;
		String where;

		where = "page_id IN " +
				"(SELECT PageTagMap.page_id" +
				" from PageTagMap,PageTable" +
				" where PageTagMap.page_id = PageTable.cp_id and PageTable.p_noteid = "+cnid+" and PageTable.p_update_check = 0)";
		// Same as the book version, limited to pages of note cnid.
		count = mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);

		return count;
	}

	public static int deleteAllNonUpdateTag(Context mContext, int settingID){

		int count;
		String where;

		where = "tag_check_update = 0 and tag_setting_id = "+settingID;
		// Deletes the setting's tags whose check flag is still 0, without notification.
		count = mContext.getContentResolver().delete(QNoteProvider.uriTag_NoNotify, where, null);

		return count;
	}

	public static int deleteAllNonUpdateTodo(Context mContext, int settingID){

		int count;
		String where;

		where = "todo_check_update = 0 and " +
				"todo_page_id IN (SELECT cp_id from PageTable where p_settingID = "+settingID+")";
		count = mContext.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, where, null);

		return count;
	}

	public static int deletePageNonUpdateTodo(Context mContext, int cpid){

		int count;
		String where;

		where = "todo_check_update = 0 and todo_page_id = "+cpid;
		count = mContext.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, where, null);

		return count;
	}

	public static int deleteAllNonUpdateCalendar(Context mContext, int settingID){

		int count;
		String where;

		where = "c_check_update = 0 and " +
				"pageid IN (SELECT cp_id from PageTable where p_settingID = "+settingID+")";
		// Deletes the setting's schedule rows whose check flag is still 0.
		count = mContext.getContentResolver().delete(QNoteProvider.uriSchedule_NoNotify, where, null);

		return count;
	}

	public static int deletePageNonUpdateCalendar(Context mContext, int cpid){

		int count;
		String where;

		where = "c_check_update = 0 and pageid = "+cpid;
		// Deletes one page's schedule rows whose check flag is still 0.
		count = mContext.getContentResolver().delete(QNoteProvider.uriSchedule_NoNotify, where, null);

		return count;
	}

	public static int deleteAllSyncMeta(Context mContext) {
		int count;

		// A null selection clears the whole SyncMeta table.
		count = mContext.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, null, null);
		return count;
	}

	public static int delete(Context mContext) {

		// Performs the same delete as deleteAllSyncMeta: every SyncMeta row goes.
		int count = mContext.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, null, null);

		return count;

	}

	public static int deleteImgCacheByUrl(Context mContext, String url) {
		int count;
		String where = "img_cache_url = ?";
		// Deletes cache rows whose URL equals the bound url and returns the count.
		count = mContext.getContentResolver().delete(QNoteProvider.uriImgCache_NoNotify, where, new String[]{url});
		return count;
	}

	public static int deleteServerSetting(Context mContext, int settingID) {

		//Check Trial Server
		Cursor trialCur = queryTrialSettingsCursor(mContext);
		// getFieldID reads from the last trial row. If that row is bound to the setting being
		// removed, its Settings_TargetBindNasID is reset to -1 before the setting disappears.
		if(trialCur.getCount() > 0 && getFieldID(trialCur, "Settings_TargetBindNasID") == settingID){
			ContentValues cv = new ContentValues();
			cv.put("Settings_TargetBindNasID", -1);
			updateSettings(mContext, getFieldID(trialCur, "Settings_ID"), cv);
		}
		trialCur.close();

		// Co-authors, tag maps and attachments are deleted before books and pages because each
		// subquery joins through BookTable or PageTable.
		String sql = "coAuthor_id IN (SELECT CoAuthor.coAuthor_id" +
						" from CoAuthor,BookTable" +
						" where CoAuthor.coAuthor_book_id = BookTable.cb_id" +
						" and BookTable.book_setingID = "+settingID+")";
		mContext.getContentResolver().delete(QNoteProvider.uriCoAuthor, sql, null);

		sql = "page_id IN (SELECT PageTagMap.page_id" +
				" from PageTagMap,PageTable" +
				" where PageTagMap.page_id = PageTable.cp_id" +
				" and PageTable.p_settingID = "+settingID+")";
		mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap, sql, null);

		sql = "page_id IN (SELECT PageAttached.page_id" +
				" from PageAttached,PageTable" +
				" where PageAttached.page_id = PageTable.cp_id" +
				" and PageTable.p_settingID = "+settingID+")";
		mContext.getContentResolver().delete(QNoteProvider.uriPageAttached, sql, null);

		// Tags and share members are keyed directly on the setting, so their order does not
		// matter; pages, notes and books follow once the join-based deletes are done.
		deleteAllTags(mContext, settingID);
		deleteShareMember(mContext, settingID);
		deleteAllPages(mContext, settingID);
		deleteAllNotes(mContext, settingID);
		deleteAllBooks(mContext, settingID);

		String where = "Settings_ID="+settingID;
		// Returns only the number of Settings rows deleted.
		return mContext.getContentResolver().delete(QNoteProvider.uriSettings, where, null);
	}

	public static void deleteNonUploadData(Context mContext) {

		// Limited to settings whose Settings_TrialVersion is not 1. Co-author rows go first
		// because the subquery needs the book rows with sb_id -1.
		String sql = "coAuthor_book_id IN (SELECT cb_id from BookTable where sb_id= -1" +
				" and book_setingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		mContext.getContentResolver().delete(QNoteProvider.uriCoAuthor_NoNotify, sql, null);

		sql = "sb_id = -1 and book_setingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		mContext.getContentResolver().delete(QNoteProvider.uriBookTable_NoNotify, sql, null);

		sql = "sn_id = -1 and n_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		mContext.getContentResolver().delete(QNoteProvider.uriNoteTable_NoNotify, sql, null);

		sql = "todo_page_id IN (SELECT cp_id from PageTable where sp_id= -1" +
				" and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		mContext.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, sql, null);

		sql = "pageid IN (SELECT cp_id from PageTable where sp_id= -1" +
				" and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		mContext.getContentResolver().delete(QNoteProvider.uriSchedule_NoNotify, sql, null);

		sql = "page_id IN (SELECT cp_id from PageTable where sp_id= -1" +
				" and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, sql, null);

		// Mappings to tags with st_id -1 are removed before those tags, since this subquery reads
		// the Tag table.
		sql = "tag_id IN (SELECT ct_id from Tag where st_id= -1" +
				" and tag_setting_id IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, sql, null);

		sql = "st_id = -1  and tag_setting_id IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		mContext.getContentResolver().delete(QNoteProvider.uriTag_NoNotify, sql, null);

		sql = "page_id IN (SELECT cp_id from PageTable where sp_id= -1" +
				" and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		mContext.getContentResolver().delete(QNoteProvider.uriPageAttached_NoNotify, sql, null);

		sql = "sa_id = '' and page_id IN (SELECT cp_id from PageTable where sp_id= -1" +
				" and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		mContext.getContentResolver().delete(QNoteProvider.uriPageAttached_NoNotify, sql, null);

		// The pages are deleted last because the earlier subqueries depend on them.
		sql = "sp_id = -1 and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		mContext.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, sql, null);

	}

	/**
	 * Same cleanup as deleteServerSetting, including the trial binding reset, except that the
	 * Settings row itself is kept and nothing is returned.
	 */
	public static void deleteOldUserSettings(Context mContext, int settingID) {

		//Check Trial Server
		Cursor trialCur = queryTrialSettingsCursor(mContext);
		if(trialCur.getCount() > 0 && getFieldID(trialCur, "Settings_TargetBindNasID") == settingID){
			ContentValues cv = new ContentValues();
			cv.put("Settings_TargetBindNasID", -1);
			updateSettings(mContext, getFieldID(trialCur, "Settings_ID"), cv);
		}
		trialCur.close();

		String sql = "coAuthor_id IN (SELECT CoAuthor.coAuthor_id" +
				" from CoAuthor,BookTable" +
				" where CoAuthor.coAuthor_book_id = BookTable.cb_id" +
				" and BookTable.book_setingID = "+settingID+")";
		mContext.getContentResolver().delete(QNoteProvider.uriCoAuthor, sql, null);

		sql = "page_id IN (SELECT PageTagMap.page_id" +
				" from PageTagMap,PageTable" +
				" where PageTagMap.page_id = PageTable.cp_id" +
				" and PageTable.p_settingID = "+settingID+")";
		mContext.getContentResolver().delete(QNoteProvider.uriPageTagMap, sql, null);

		sql = "page_id IN (SELECT PageAttached.page_id" +
				" from PageAttached,PageTable" +
				" where PageAttached.page_id = PageTable.cp_id" +
				" and PageTable.p_settingID = "+settingID+")";
		mContext.getContentResolver().delete(QNoteProvider.uriPageAttached, sql, null);

		deleteAllTags(mContext, settingID);
		deleteShareMember(mContext, settingID);
		deleteAllPages(mContext, settingID);
		deleteAllNotes(mContext, settingID);
		deleteAllBooks(mContext, settingID);

	}

	// Returns the value of the field in the last row, or -1 when the cursor is empty
	public static int getFieldID(Cursor c, String FieldString){
		// Walks every row and keeps the value of the last one, so values 3, 7, 9 give 9. On return
		// the cursor is past its last row, and the column must exist because getColumnIndex gives
		// -1 otherwise and getInt(-1) throws.
		int id = -1;
		if (c.moveToFirst()) {
			do {
				id = c.getInt(c.getColumnIndex(FieldString));
			} while (c.moveToNext());
		}
		return id;
	}

	/**
	 * Same walk for text: returns the last row's string, or null when the cursor is empty or that
	 * value is NULL.
	 */
	public static String getFieldText(Cursor c, String FieldString){
		String text = null;
		if (c.moveToFirst()) {
			do {
				text = c.getString(c.getColumnIndex(FieldString));
			} while (c.moveToNext());
		}
		return text;
	}

	/**
	 * Applies cv to one Settings row through the notifying URI.
	 */
	public static void updateSettings(Context mContext, int settingID, ContentValues cv) {

		String selection = "Settings_ID = " + settingID;
		mContext.getContentResolver().update(QNoteProvider.uriSettings, cv, selection, null);

		Cursor cur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null, selection, null, null);
		cur.close();
	}

	/**
	 * A null selection sets Settings_Current_User to 0 on every settings row;
	 * queryCurrentSettingsCursor and getCurrentSettingID then find no row until one is set back to
	 * 1.
	 */
	public static void clearCurrentSettings(Context mContext) {

		ContentValues cv = new ContentValues();
		cv.put("Settings_Current_User", 0);
		mContext.getContentResolver().update(QNoteProvider.uriSettings, cv, null, null);

	}

	/**
	 * Moves to the first row when the cursor is not empty, so callers can read columns at once; an
	 * empty cursor is returned as is.
	 */
	public static Cursor querySettingsCursor(Context mContext, int settingID) {

		Cursor cur = null;
		String where = "Settings_ID = " + settingID;
		cur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null, where, null, null);

		if(cur!= null && cur.getCount() != 0){
			cur.moveToFirst();
		}

		return cur;
	}

	/**
	 * Settings rows with Settings_Current_User = 1; getCurrentSettingID reads the first of them.
	 */
	public static Cursor queryCurrentSettingsCursor(Context mContext){

		Cursor cur = null;
		String where = "Settings_Current_User = 1";
		cur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null, where, null, null);

		return cur;

	}

	/**
	 * Settings rows with Settings_TrialVersion = 1; the delete methods above read the trial
	 * binding from this cursor.
	 */
	public static Cursor queryTrialSettingsCursor(Context mContext){

		Cursor cur = null;
		String where = "Settings_TrialVersion = 1";
		cur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null, where, null, null);

		return cur;

	}

	/**
	 * Matches the task id across every setting, with the id bound as an argument.
	 */
	public static Cursor queryTodoByTaskID(Context mContext, String taskID){

		Cursor cur = null;
		String where = "todo_task_id = ?";
		cur = mContext.getContentResolver().query(QNoteProvider.uriTodoList, null, where, new String[]{taskID}, null);

		return cur;
	}

	/**
	 * Matches the calendar id across every setting.
	 */
	public static Cursor queryCalendarByCalID(Context mContext, String calendarID){

		Cursor cur = null;
		String where = "c_calendar_id = ?";
		cur = mContext.getContentResolver().query(QNoteProvider.uriSchedule, null, where, new String[]{calendarID}, null);

		return cur;
	}

	/**
	 * Relies on queryAllBooksCursor's descending order, so the first row holds the largest
	 * book_sort; 0 when the setting has no books.
	 */
	public static int getMaxBookSort(Context mContext, int settingID){
		int sort = 0;
		Cursor cur = DBUtilityAP.queryAllBooksCursor(mContext, settingID);
		if(cur.getCount()>0){
			cur.moveToFirst();
			sort = cur.getInt(cur.getColumnIndex("book_sort"));
		}
		cur.close();
		return sort;
	}

	/**
	 * The first row of the descending note_sort query is the book's maximum, or 0 with no notes.
	 */
	public static int getMaxNoteSort(Context mContext, int cbid){
		int sort = 0;
		String[] projection = new String[]{"note_sort"};
		Cursor cur = DBUtilityAP.queryNotesCursorByBookID(mContext, cbid, projection);
		if(cur.getCount()>0){
			cur.moveToFirst();
			sort = cur.getInt(cur.getColumnIndex("note_sort"));
		}
		cur.close();
		return sort;
	}

	/**
	 * The first row of the descending p_sort query is the note's maximum, or 0 with no pages.
	 */
	public static int getMaxPageSort(Context mContext, int cnid){
		int sort = 0;
		Cursor cur = DBUtilityAP.queryPageCursorByNoteID(mContext, cnid);
		if(cur.getCount()>0){
			cur.moveToFirst();
			sort = cur.getInt(cur.getColumnIndex("p_sort"));
		}
		cur.close();
		return sort;
	}

	/**
	 * Returns one map per schedule overlapping [start, end) in the setting, with keys PageId,
	 * StartDate, EndDate, StartTime, EndTime, Description and calendar_id.
	 */
	public static ArrayList<HashMap<String, String>> getScheduleInfoData(Long start, Long end,  Context context, int settingID)
	{
		ArrayList<HashMap<String, String>> mScheduleList = new ArrayList<HashMap<String,String>>();

		// Both formatters use the default locale and time zone; HH is the 24-hour clock, so 3:05
		// pm prints as "15:05".
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		// schedules overlapping the time range, limited to pages of this setting
		String query = "((starttime >= " + start + " and starttime < " + end + ") or " +
				" ( endtime <= " + end + " and endtime > " + start + ") or " +
				" ( starttime < " + start + " and endtime > " + end + " )) and " +
				"pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";


		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriSchedule, null, query, null, null );

		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				// getLong autoboxes to Long, and DateFormat.format(Object) reads a Number as
				// milliseconds since the epoch, which is how starttime and endtime are stored.
				String startDate = sdfDate.format(cursor.getLong(cursor.getColumnIndex("starttime")));
				String endDate = sdfDate.format(cursor.getLong(cursor.getColumnIndex("endtime")));
				String stime = sdfTime.format(cursor.getLong(cursor.getColumnIndex("starttime")));
				String etime = sdfTime.format(cursor.getLong(cursor.getColumnIndex("endtime")));
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("PageId", cursor.getString(cursor.getColumnIndex("pageid")));
				map.put("StartDate", startDate);
				map.put("EndDate", endDate);
				map.put("StartTime", stime);
				map.put("EndTime", etime);
				map.put("Description", cursor.getString(cursor.getColumnIndex("descript")));
				map.put("calendar_id", cursor.getString(cursor.getColumnIndex("c_calendar_id")));
				mScheduleList.add(map);
			}
			while(cursor.moveToNext());
		}
		cursor.close();

		return mScheduleList;
	}



	/**
	 * Counts the schedules that overlap [start, end) in the setting using the same test, 0 when
	 * none do.
	 */
	public static int getCountOfScheduleByDay(Long start, Long end,  Context context, int settingID){

		String query = "((starttime >= " + start + " and starttime < " + end + ") or " +
				" ( endtime <= " + end + " and endtime > " + start + ") or " +
				" ( starttime < " + start + " and endtime > " + end + " )) and " +
				"pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriSchedule, null, query, null, null );

		int count = 0;
		if(cursor != null && cursor.getCount() > 0)
		{
			count = cursor.getCount();
		}
		cursor.close();
		return count;
	}

	/**
	 * pageId is a string bound as the argument, and the result is p_bookid as text, or null when
	 * the page is missing.
	 */
	public static String getBookIdByPageId(String pageId, Context context){
		String string = null;
		String query = "cp_id = ?";

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriPageTable, null, query, new String[]{pageId}, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			string = cursor.getString( cursor.getColumnIndex( "p_bookid" ) );
		}
		if(cursor != null) cursor.close();

		return string;
	}

	/**
	 * Same lookup returning p_noteid as text, or null.
	 */
	public static String getNoteIdByPageId(String pageId, Context context){
		String string = null;
		String query = "cp_id = ?";

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriPageTable, null, query, new String[]{pageId}, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			string = cursor.getString( cursor.getColumnIndex( "p_noteid" ) );
		}
		if(cursor != null) cursor.close();

		return string;
	}

	/**
	 * No sort order is passed, so the row at moveToLast is the last one in whatever order the
	 * provider returns; 0 when there are no pages.
	 */
	public static int getTheLastPageId(Context context){
		int lastPageId = 0;
		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriPageTable, null, null, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToLast();
			lastPageId = cursor.getInt( cursor.getColumnIndex( "cp_id" ) );

		}
		cursor.close();

		return lastPageId;
	}

	public static ArrayList<TodoItem> getTodoListByPageId(int pageId, Context context, boolean onlyShowNotComplete){
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
		String query = "todo_page_id = " + pageId;
		if (onlyShowNotComplete)
		{
			query = query + " and todo_is_complete =0";
		}
		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriTodoList, null, query, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			do
			{
				TodoItem todoItem = new TodoItem( cursor.getInt(cursor.getColumnIndex( "todo_id" )),
						cursor.getInt(cursor.getColumnIndex( "todo_page_id" )),
						cursor.getString(cursor.getColumnIndex( "todo_description" )),
						cursor.getString(cursor.getColumnIndex( "todo_is_complete" )),
						cursor.getLong(cursor.getColumnIndex( "todo_start_time" )),
						cursor.getLong(cursor.getColumnIndex( "todo_end_time" )),
						cursor.getString(cursor.getColumnIndex( "todo_task_id" ))
				);
				todoList.add( todoItem );
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return todoList;
	}

	public static ArrayList<TodoItem> getTodoListByBookId(int bookId, Context context, boolean onlyShowNotComplete){

		// Logs every table through seeDB before querying.
		seeDB(context);
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();

		// The book filter and the optional completion filter sit in the inner join's ON clause,
		// which for an inner join selects the same rows as a WHERE clause.
		String sql = "SELECT *  from PageTable" +
				" inner join TodoListTable" +
				" on PageTable.cp_id = TodoListTable.todo_page_id" +
				" and PageTable.p_bookid = " + bookId;

		if (onlyShowNotComplete)
		{
			sql += " and todo_is_complete =0";
		}

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cursor = context.getContentResolver().query( url, null, null, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			do
			{
				TodoItem todoItem = new TodoItem( cursor.getInt(cursor.getColumnIndex( "todo_id" )),
						cursor.getInt(cursor.getColumnIndex( "todo_page_id" )),
						cursor.getString(cursor.getColumnIndex( "todo_description" )),
						cursor.getString(cursor.getColumnIndex( "todo_is_complete" )),
						cursor.getLong(cursor.getColumnIndex( "todo_start_time" )),
						cursor.getLong(cursor.getColumnIndex( "todo_end_time" )),
						cursor.getString(cursor.getColumnIndex( "todo_task_id" ))
				);
				Log.v("getTodoListByBookId", ""+cursor.getInt(cursor.getColumnIndex( "todo_id" )));
				todoList.add( todoItem );
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return todoList;

	}

	public static ArrayList<TodoItem> getTodoListByNoteId(int noteId, Context context, boolean onlyShowNotComplete){

		seeDB(context);

		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();

		String sql = "SELECT *  from PageTable" +
				" inner join TodoListTable" +
				" on PageTable.cp_id = TodoListTable.todo_page_id" +
				" and PageTable.p_noteid = " + noteId;

		if (onlyShowNotComplete)
		{
			sql += " and todo_is_complete =0";
		}

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cursor = context.getContentResolver().query( url, null, null, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			do
			{
				TodoItem todoItem = new TodoItem( cursor.getInt(cursor.getColumnIndex( "todo_id" )),
						cursor.getInt(cursor.getColumnIndex( "todo_page_id" )),
						cursor.getString(cursor.getColumnIndex( "todo_description" )),
						cursor.getString(cursor.getColumnIndex( "todo_is_complete" )),
						cursor.getLong(cursor.getColumnIndex( "todo_start_time" )),
						cursor.getLong(cursor.getColumnIndex( "todo_end_time" )),
						cursor.getString(cursor.getColumnIndex( "todo_task_id" ))
				);
				Log.v("getTodoListByNoteId", ""+cursor.getInt(cursor.getColumnIndex( "todo_id" )));
				todoList.add( todoItem );
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return todoList;

	}

	public static int getTodoItemCount(int pageId, Context context, boolean onlyShowNotComplete){
		int count = 0;
		String query = "todo_page_id = " + pageId;
		if (onlyShowNotComplete)
		{
			query = query + " and todo_is_complete =0";
		}

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriTodoList, null, query, null, null );

		if(cursor != null)
		{
			count = cursor.getCount();
		}
		cursor.close();
		return count;
	}

	/**
	 * Returns page_name for the page, or null when no page has that id.
	 */
	public static String getBookNotePageNameByPageId(int pageId, Context context){
		String string = null;
		String query = "cp_id = " + pageId;

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriPageTable, null, query, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{

			cursor.moveToFirst();
			int bookId = cursor.getInt( cursor.getColumnIndex( "p_bookid" ) );

			int noteId = cursor.getInt( cursor.getColumnIndex( "p_noteid" ) );

			string = cursor.getString( cursor.getColumnIndex( "page_name" ) );
		}
		if(cursor != null) cursor.close();

		return string;
	}

	public static ArrayList<TodoItem> getTodoListBykeyWord(String keyWord, Context context, int type, int id, int settingID, boolean onlyNcomplete){
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();

		// The type 60001 book's pages are always left out, even when type names that book's id.
		Cursor sysCur = querySystemBook(context,settingID);
		int sysBookId = getFieldID(sysCur, "cb_id");
		sysCur.close();

		String query = "todo_page_id IN ( SELECT cp_id from PageTable where p_settingID = "+settingID+" and p_bookid <> "+sysBookId;

		// type 1 limits to a book, 2 to a note, 3 to a single page; any other value leaves the
		// whole setting in scope.
		switch (type)
		{
			case 1:
				query = query + " and p_bookid = " + id;
				break;
			case 2:
				query = query + " and p_noteid = " + id;
				break;
			case 3:
				query = query + " and cp_id = " + id;
				break;
		}
		query = query + ")";
		String[] args = null;
		// A null or blank keyword skips the text filter. Otherwise "milk" is bound as "%milk%",
		// and a % or _ typed by the user acts as a LIKE wildcard.
		if (keyWord != null && !keyWord.trim().equals( "" )) {
			query = query + " and todo_description like ?";
			args = new String[]{"%" + keyWord + "%"};
		}

		if(onlyNcomplete){
			query = query + " and todo_is_complete = 0";
		}


		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriTodoList, null, query, args, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();

			do
			{
				TodoItem todoItem = new TodoItem( cursor.getInt(cursor.getColumnIndex( "todo_id" )),
						cursor.getInt(cursor.getColumnIndex( "todo_page_id" )),
						cursor.getString(cursor.getColumnIndex( "todo_description" )),
						cursor.getString(cursor.getColumnIndex( "todo_is_complete" )),
						cursor.getLong(cursor.getColumnIndex( "todo_start_time" )),
						cursor.getLong(cursor.getColumnIndex( "todo_end_time" )),
						cursor.getString(cursor.getColumnIndex( "todo_task_id" ))
				);
				todoList.add( todoItem );
			}
			while(cursor.moveToNext());
		}
		cursor.close();

		return todoList;
	}

	/**
	 * Client ids of the setting's books, excluding book_type 60001.
	 */
	public static ArrayList<Integer> getAllBookId(Context context, int settingId){

		ArrayList<Integer> mList = new ArrayList<Integer>();

		String sql = "SELECT * from BookTable where book_setingID = "+settingId+" and book_type<> 60001";
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cursor = context.getContentResolver().query(url, null, null, null, null);

		if ( cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			do
			{
				mList.add(cursor.getInt(cursor.getColumnIndex( "cb_id" )));
			}
			while(cursor.moveToNext());
		}
		cursor.close();

		return mList;
	}

	/**
	 * Client ids of the setting's notes whose book's book_type is not 60001, found by joining
	 * NoteTable to BookTable.
	 */
	public static ArrayList<Integer> getAllNoteId(Context context, int settingId){

		ArrayList<Integer> mList = new ArrayList<Integer>();

		String sql = "SELECT * " +
				" from NoteTable inner join BookTable" +
				" on NoteTable.n_bookid = BookTable.cb_id" +
				" and NoteTable.n_settingID = " + settingId +
				" and BookTable.book_type <> 60001";

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cursor = context.getContentResolver().query(url, null, null, null, null);

		if ( cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			do
			{
				mList.add(cursor.getInt(cursor.getColumnIndex( "cn_id" )));
			}
			while(cursor.moveToNext());
		}
		cursor.close();

		return mList;
	}

	/**
	 * Client ids of the setting's pages whose book's book_type is not 60001.
	 */
	public static ArrayList<Integer> getAllPageId(Context context, int settingId){

		ArrayList<Integer> mList = new ArrayList<Integer>();

		String sql = "SELECT * " +
				" from PageTable inner join BookTable" +
				" on PageTable.p_bookid = BookTable.cb_id" +
				" and PageTable.p_settingID = " + settingId +
				" and BookTable.book_type <> 60001";

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cursor = context.getContentResolver().query(url, null, null, null, null);

		if ( cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			do
			{
				mList.add(cursor.getInt(cursor.getColumnIndex( "cp_id" )));
			}
			while(cursor.moveToNext());
		}
		cursor.close();

		return mList;
	}

	/**
	 * Returns book_name for cb_id bookId, or null.
	 */
	public static String getBookNameById(int bookId, Context context)	{
		String string = null;
		String query = "cb_id = " + bookId;

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriBookTable, null, query, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			string = cursor.getString( cursor.getColumnIndex( "book_name" ) );
		}
		if(cursor != null) cursor.close();

		return string;
	}

	/**
	 * Returns note_name for cn_id noteId, or null.
	 */
	public static String getNoteNameById(int noteId, Context context)	{
		String string = null;
		String query = "cn_id = " + noteId;

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriNoteTable, null, query, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			string = cursor.getString( cursor.getColumnIndex( "note_name" ) );
		}
		if(cursor != null) cursor.close();

		return string;
	}

	/**
	 * Returns page_name for cp_id pageId, or null.
	 */
	public static String getPageNameById(int pageId, Context context){
		String string = null;
		String query = "cp_id = " + pageId;

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriPageTable, null, query, null, null );

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			string = cursor.getString( cursor.getColumnIndex( "page_name" ) );
		}
		if(cursor != null) cursor.close();

		return string;
	}

	/**
	 * Id of the trial settings row, taken from the last row if several exist, or -1.
	 */
	public static int getTrialSettingID(Context context){
		int retVal = -1;

		String sql = "SELECT * from Settings where Settings_TrialVersion= 1";
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cursor = context.getContentResolver().query(url, null, null, null, null);

		if(cursor != null && cursor.getCount()>0)
		{
			retVal = DBUtilityAP.getFieldID(cursor, "Settings_ID");
		}
		cursor.close();

		return retVal;
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal, so it's becomes it''s; keyWord
	 * must not be null.
	 */
	public static String sqliteEscape(String keyWord){
		return keyWord.replace("'", "''");
	}

	/**
	 * Stamps the setting with the current local time as yyyy-MM-dd HH:mm:ss, the column
	 * queryAllSettingsCursor sorts by.
	 */
	public static void updateSettingsMotifyTime(Context context, int settingId){

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(c.getTime());

		String selection = "Settings_ID = " + settingId;
		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_LastMotifyTime", formattedDate);
		context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
	}

	/**
	 * Unlike querySettingsCursor, it leaves the cursor before its first row.
	 */
	public static Cursor getSettings(Context context, int settingId){

		String selection = "Settings_ID = " + settingId;

		Cursor cursor = context.getContentResolver().query( QNoteProvider.uriSettings, null, selection, null, null );

		return cursor;
	}

	/**
	 * Server id sp_id of the page with p_app_type 2 that sits in both the setting's default book
	 * and its default note, or -1 when none does.
	 */
	public static int getDefaultTaskServerPageID(Context mContext, int settingID){

		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = "+settingID;
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = "+settingID;

		int cpid = -1;
		String sql = "SELECT * from PageTable"+
		" where p_bookid in ("+bkSql+")"+
		" and p_noteid in ("+ntSql+")"+
		" and p_settingID = "+settingID+
		" and p_app_type = 2";

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = mContext.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount()>0){
			cpid = DBUtilityAP.getFieldID(cur, "sp_id");
		}
		cur.close();
		return cpid;
	}

	/**
	 * Same search as getDefaultTaskServerPageID, returning the client id cp_id instead.
	 */
	public static int getDefaultTaskClientPageID(Context mContext, int settingID){

		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = "+settingID;
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = "+settingID;

		int cpid = -1;
		String sql = "SELECT * from PageTable"+
				" where p_bookid in ("+bkSql+")"+
				" and p_noteid in ("+ntSql+")"+
				" and p_settingID = "+settingID+
				" and p_app_type = 2";

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = mContext.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount()>0){
			cpid = DBUtilityAP.getFieldID(cur, "cp_id");
		}
		cur.close();
		return cpid;
	}

	/**
	 * Same search with p_app_type 1, returning sp_id.
	 */
	public static int getDefaultCalendarServerPageID(Context mContext, int settingID){

		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = "+settingID;
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = "+settingID;

		int cpid = -1;
		String sql = "SELECT * from PageTable"+
				" where p_bookid in ("+bkSql+")"+
				" and p_noteid in ("+ntSql+")"+
				" and p_settingID = "+settingID+
				" and p_app_type = 1";

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = mContext.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount()>0){
			cpid = DBUtilityAP.getFieldID(cur, "sp_id");
		}
		cur.close();
		return cpid;
	}

	/**
	 * Same search with p_app_type 1, returning cp_id.
	 */
	public static int getDefaultCalendarClientPageID(Context mContext, int settingID){

		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = "+settingID;
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = "+settingID;

		int cpid = -1;
		String sql = "SELECT * from PageTable"+
				" where p_bookid in ("+bkSql+")"+
				" and p_noteid in ("+ntSql+")"+
				" and p_settingID = "+settingID+
				" and p_app_type = 1";

		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = mContext.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount()>0){
			cpid = DBUtilityAP.getFieldID(cur, "cp_id");
		}
		cur.close();
		return cpid;
	}

	/**
	 * Base64-encodes the string's bytes in the platform default charset; with DEFAULT flags "abc"
	 * becomes "YWJj" followed by a newline.
	 */
	public static String pwdEncode(String pwd){
		String encodeString = new String(Base64.encodeToString(pwd.getBytes(),Base64.DEFAULT));

		return encodeString;
	}

	/**
	 * Reverses pwdEncode and tolerates the trailing newline. Any decoding error, such as invalid
	 * Base64, is caught and yields an empty string.
	 */
	public static String pwdDecode(String pwd){
		String decodeString = "";
		try {
			decodeString = new String(Base64.decode(pwd.getBytes(),Base64.DEFAULT));
		} catch (Exception e) {
		}

		return decodeString;
	}

	/**
	 * Client id of the first settings row marked current, or -1 when none is.
	 */
	public static int getCurrentSettingID(Context mContext) {
		int id = -1;
		Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(mContext);
		if(settingCur != null && settingCur.getCount()>0){
			settingCur.moveToFirst();
			id = settingCur.getInt(settingCur.getColumnIndex("Settings_ID"));
		}
		settingCur.close();
		return id;
	}

}
