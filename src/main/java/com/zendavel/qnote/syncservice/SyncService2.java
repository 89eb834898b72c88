/*
 * Runs a background service that turns rows of a pending-sync table into queued upload and
 * download jobs and hands them one at a time to QNoteSyncMachine2. A content observer on the
 * sync-meta URI calls refreshSync, which reads rows not yet taken, marks each as taken and queues
 * it; handleNextSyncData then starts the next job, always preferring uploads. Three handlers
 * receive each job's status messages, update the shared status text, delete or reset the job's
 * row, broadcast progress and start the next job. The queues, flags and running job are static so
 * static callers can query and steer them, and mutex guards them. Network changes and connection
 * errors drain the queues and start a re-login whose result arrives on reLoginHandler.
 */
package com.zendavel.qnote.syncservice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginAgain;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.ui.CollisionDialog;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * A non-null m_context is the test every static entry point uses for "service started and not
 * destroyed"; while it is null they return defaults or do nothing.
 */
public class SyncService2 extends Service{
	/**
	 * Kept so a second start can unregister the previous observer before registering a new one.
	 */
	private static SyncDBObserver m_syncDBobserver = null;
	/**
	 * Created in onStartCommand; handleNextSyncData always drains this queue before looking at
	 * downloadQ.
	 */
	private static Queue<SyncData> uploadQ;
	private static Queue<SyncData> downloadQ;
	/**
	 * True while a download-type job is running or a meta dump has been queued; cleared by the
	 * sync and partial handlers when a job ends.
	 */
	private static boolean bSyncing=false;
	private static boolean bUpload=false;
	/**
	 * Set false by a failed re-login or by finding no connection; while false, refreshSync queues
	 * nothing.
	 */
	private static boolean bNetWorkAvailable = false;
	/**
	 * Records a network change that could not be handled at once; refreshSync, handleNextSyncData
	 * and notifyActivityIsForeground act on it later.
	 */
	private static boolean bNetworkChanged = false;
	/**
	 * True from the start of a LoginAgain call until reLoginHandler gets its result; blocks
	 * refreshSync, job start and every broadcast.
	 */
	private static boolean bReLogin=false;
	/**
	 * Status text sent as the "sync_status" extra of each broadcast and returned by getSyncStatus.
	 */
	private static String updateString = "";
	private static Context m_context = null;
	static String TAG="SyncService";
	
	/**
	 * The one job handed to the sync machine and not yet finished; null means handleNextSyncData
	 * may start another.
	 */
	private static SyncData curTask = null;
	/**
	 * Shared lock taken by refreshSync, handleNextSyncData, the three job handlers and the static
	 * entry points that change state.
	 */
	private static Object mutex = new Object();
	private static GlobalSettingsApplication loginInfo = null;
	
	/**
	 * Held within 0..1 by notifyActivityIsForeground; re-login, and so network-change handling,
	 * only runs while it is above 0.
	 */
	private static int isForeground = 0;
	private static String curLan = "";
	
	/**
	 * Receives DONE after an ADD_PAGE upload, DONE or CONNECT_ERROR after a READ_PAGE download,
	 * and PWD_ERROR, each with the page value in arg1 where one is sent.
	 */
	private static Handler showEnterPasswordHandler = null;
	
	public static Handler getShowEnterPasswordHandler() {
		return showEnterPasswordHandler;
	}
	public static void setShowEnterPasswordHandler(Handler showEnterPasswordHandle) {
		SyncService2.showEnterPasswordHandler = showEnterPasswordHandle;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		synchronized (mutex) {
			getContentResolver().unregisterContentObserver(m_syncDBobserver);
		    m_context = null;
			uploadQ.clear();
			downloadQ.clear();
		}
	   
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		m_context = SyncService2.this;
		registerSyncContentObserver();
		uploadQ = new LinkedList<SyncData>();
		downloadQ = new LinkedList<SyncData>();
		loginInfo = (GlobalSettingsApplication)getApplication();
		bReLogin=false;
		bSyncing=false;
		bUpload=false;
		bNetWorkAvailable = true;
		bNetworkChanged = false;
		getBookWaiting = null;
		getNoteWaiting = null;
		getPageWaiting = null;
		readPageWaiting = null;
		syncMetaWaiting = null; 	
		curTask = null;
		// The observer was registered above, and its onChange is posted to a main-thread Handler,
		// so it runs after this method returns, when the queues already exist.
		m_context.getContentResolver().notifyChange(QNoteProvider.uriSyncMeta, null);
		curLan = Locale.getDefault().getLanguage();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate(){
		
		super.onCreate();
	}
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
		
	/**
	 * Unregistering first keeps repeated starts from stacking observers; passing true also reports
	 * changes to URIs below uriSyncMeta.
	 */
	private void registerSyncContentObserver(){

		if (m_syncDBobserver != null)
			getContentResolver().unregisterContentObserver(m_syncDBobserver);
		m_syncDBobserver = new SyncDBObserver();
		getContentResolver().registerContentObserver(QNoteProvider.uriSyncMeta, true, m_syncDBobserver);
	}
	/**
	 * Its Handler binds to the looper of the thread that builds it, the service's main thread, so
	 * onChange and refreshSync run there.
	 */
	public class SyncDBObserver extends ContentObserver{
	    @SuppressLint("UseSparseArrays")
		public  SyncDBObserver(){
			super(new Handler());
			
		}
	    @Override
	    public void onChange(boolean selfChange) {
	    	super.onChange(selfChange);
	    	refreshSync();
	    	
	    }
	}
	/**
	 * Takes the LoginAgain result from the "LoginStatus" data key; success re-enables the network
	 * and queues a SET_LANG action, failure marks the network unavailable.
	 */
	private static Handler reLoginHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(m_context != null) {
				int result = msg.getData().getInt("LoginStatus");
				if(result==Parameter.LOGIN_QNOTE_SUCCESS)
				{
					bNetWorkAvailable=true;
					bNetworkChanged = false;
					updateString = m_context.getResources().getString(R.string.press_to_sync);
					Toast.makeText(m_context.getApplicationContext(), m_context.getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
					QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_SET_LANG, -1, -1);
				}
				else
				{
					bNetWorkAvailable=false;
					updateString = m_context.getResources().getString(R.string.connect_nas_fail);
				}
				Log.d(TAG,"relogin done, result = "+result);
				// Must be cleared before the broadcast below, because syncBroadcast sends nothing
				// while bReLogin is true; the notifyChange then re-runs refreshSync so rows reset
				// to untaken are queued again.
				bReLogin=false;
				
				syncBroadcast("sync_relogin_done_broadcast");
				m_context.getContentResolver().notifyChange(QNoteProvider.uriSyncMeta, null);
			}
		}
	};
	
	/**
	 * One queued job; syncId is the sync-table row id, which the job's handler gets back in
	 * msg.obj to delete or reset that row, and -1 for jobs made by the collision path.
	 */
	private class SyncData {
		int actionCode;
		Object meta;
		Handler syncHandler;
		int syncId;
		public SyncData(int action, Object meta, Handler handler, int id) {
			this.actionCode = action;
			this.meta = meta;
			this.syncHandler = handler;
			this.syncId = id;
		}
	}
	/**
	 * Waiting slots hold the newest job of a kind that could not start at once; a newer row of the
	 * same kind removes the old job from downloadQ and sends its handler what -1 with its syncId.
	 */
	private SyncData getBookWaiting = null;
	private SyncData getNoteWaiting = null;
	private SyncData getPageWaiting = null;
	private SyncData getTagWaiting = null;
	private SyncData readPageWaiting = null;
	private SyncData syncMetaWaiting = null; 
	
	/**
	 * Does nothing during a re-login, and turns a pending network change into a queue drain plus
	 * re-login instead of reading rows.
	 */
	private synchronized void refreshSync() {
		synchronized (mutex) {
			if(bReLogin)
				return;
			if(bNetworkChanged) {
				recoverAllQueueTask();
				reLogin(); 
				bNetworkChanged = false;
				return;
			}
			
			m_context = SyncService2.this;
			// Rows are read only when a connection exists, the network is marked usable, no
			// re-login runs and a logged-in user is known; otherwise they stay untaken for the
			// next observer call.
			Cursor cur = DBUtilityAP.queryAllNonSyncData(m_context);
			
			if(Connectivity.isConnected(m_context) && bNetWorkAvailable && !bReLogin && loginInfo != null && loginInfo.getUser_2() != null) {
				cur.moveToFirst();
				String serverID, clientID;
				int action, id, extVal1, extVal2;
				String extVal3;
				while (!cur.isAfterLast()) {
					serverID = cur.getString(cur.getColumnIndex("sync_server_id"));
					clientID = cur.getString(cur.getColumnIndex("sync_client_id"));

					action = cur.getInt(cur.getColumnIndex("sync_action"));
					extVal1 = cur.getInt(cur.getColumnIndex("sync_ext1"));
					extVal2 = cur.getInt(cur.getColumnIndex("sync_ext2"));
					extVal3 = cur.getString(cur.getColumnIndex("sync_ext3"));
					id = cur.getInt(cur.getColumnIndex("sync_id"));

					SyncData syncData;
					Message msgObj;
					switch (action) {
					case SyncParameter.SYNC_ACTION_DUMP_META:
						syncData = new SyncData(action, null, syncHandler, id);
						// A job cannot start at once when another is running or other rows precede
						// it in this pass; only then is an older dump waiting job told -1 through
						// the new job's handler.
						if (curTask != null || !(cur.isFirst())) {
							if (syncMetaWaiting != null) {
								msgObj = new Message();
								msgObj.obj = syncMetaWaiting.syncId;
								msgObj.what = -1;
								syncData.syncHandler.sendMessage(msgObj);
							}
						}
						updateString = m_context.getResources().getString(R.string.start_sync_string);
						syncBroadcast("sync_start_broadcast");
						bSyncing = true;
						downloadQ.offer(syncData);
						break;
					case SyncParameter.SYNC_ACTION_GET_BOOK_LIST:
						syncData = new SyncData(action, serverID, partialSyncHandler, id);
						// Example: rows 5 and 9 both ask for the book list while a job runs; row 5
						// is queued and kept in getBookWaiting, then at row 9 it is removed, its
						// handler gets (-1, 5), and row 9 is queued and kept instead.
						if (curTask != null || !(cur.isFirst())) {
							if (getBookWaiting != null) {
								downloadQ.remove(getBookWaiting);
								msgObj = new Message();
								msgObj.obj = getBookWaiting.syncId;
								msgObj.what = -1;
								getBookWaiting.syncHandler.sendMessage(msgObj);
							}
							getBookWaiting = syncData;
						}
						downloadQ.offer(syncData);
						break;
					case SyncParameter.SYNC_ACTION_GET_NOTE_LIST:
						syncData = new SyncData(action, serverID, partialSyncHandler, id);
						if (curTask != null || !(cur.isFirst())) {
							if (getNoteWaiting != null) {
								downloadQ.remove(getNoteWaiting);
								msgObj = new Message();
								msgObj.obj = getNoteWaiting.syncId;
								msgObj.what = -1;
								getNoteWaiting.syncHandler.sendMessage(msgObj);
							}
							getNoteWaiting = syncData;
						}
						downloadQ.offer(syncData);
						break;
					case SyncParameter.SYNC_ACTION_GET_PAGE_LIST:
						syncData = new SyncData(action, serverID, partialSyncHandler, id);
						if (curTask != null || !(cur.isFirst())) {
							if (getPageWaiting != null) {
								downloadQ.remove(getPageWaiting);
								msgObj = new Message();
								msgObj.obj = getPageWaiting.syncId;
								msgObj.what = -1;
								getPageWaiting.syncHandler.sendMessage(msgObj);
							}
							getPageWaiting = syncData;
						}
						downloadQ.offer(syncData);
						break;
					case SyncParameter.SYNC_ACTION_GET_TAG_LIST:
						syncData = new SyncData(action, serverID, partialSyncHandler, id);
						if (curTask != null || !(cur.isFirst())) {
							if (getTagWaiting != null) {
								downloadQ.remove(getTagWaiting);
								msgObj = new Message();
								msgObj.obj = getTagWaiting.syncId;
								msgObj.what = -1;
								getTagWaiting.syncHandler.sendMessage(msgObj);
							}
							getTagWaiting = syncData;
						}
						downloadQ.offer(syncData);
						break;
					// These two kinds keep no waiting slot, so every row of them is queued.
					case SyncParameter.SYNC_ACTION_GET_TAG_PAGE_LIST:
					case SyncParameter.SYNC_ACTION_PUBLIC_PAGE:
						syncData = new SyncData(action, serverID, partialSyncHandler, id);
						downloadQ.offer(syncData);
						break;

					// The month query carries sync_ext1 and sync_ext2 in a CalendarSyncMeta rather
					// than a server id.
					case SyncParameter.SYNC_ACTION_GET_CALENDAR_BY_MONTH: {
						SyncParameter.CalendarSyncMeta mt = new SyncParameter.CalendarSyncMeta(extVal1, extVal2);
						syncData = new SyncData(action, mt, partialSyncHandler, id);
						downloadQ.offer(syncData);
						break;
					}
					case SyncParameter.SYNC_ACTION_READ_PAGE:
						Log.d("Tobias", "SYNC_ACTION_READ_PAGE:");
						// sync_server_id must hold a decimal integer here; Integer.parseInt throws
						// NumberFormatException otherwise.
						SyncParameter.ReadPageMeta mt = new SyncParameter.ReadPageMeta(Integer.parseInt(serverID), extVal3);
						syncData = new SyncData(action, mt, partialSyncHandler, id);
						if (curTask != null || !(cur.isFirst())) {
							if (readPageWaiting != null) {
								downloadQ.remove(readPageWaiting);
								msgObj = new Message();
								msgObj.obj = readPageWaiting.syncId;
								msgObj.what = -1;
								readPageWaiting.syncHandler.sendMessage(msgObj);
							}
							readPageWaiting = syncData;
						}
						downloadQ.offer(syncData);
						break;

					// These uploads send only the server id string as their meta.
					case SyncParameter.SYNC_ACTION_EDIT_BOOK:
					case SyncParameter.SYNC_ACTION_EDIT_NOTE:
					case SyncParameter.SYNC_ACTION_EDIT_PAGE:
					case SyncParameter.SYNC_ACTION_SHARE_BOOK:
					case SyncParameter.SYNC_ACTION_REMOVE_BOOK:
					case SyncParameter.SYNC_ACTION_REMOVE_NOTE:
					case SyncParameter.SYNC_ACTION_REMOVE_PAGE:
					case SyncParameter.SYNC_ACTION_RESTORE_PAGE:
					case SyncParameter.SYNC_ACTION_PRIVATE_PAGE: {
						syncData = new SyncData(action, serverID, uploadHandler, id);
						uploadQ.offer(syncData);
						updateString = m_context.getResources().getString(R.string.upload_string);
						bUpload = true;
						syncBroadcast("sync_start_broadcast");
						break;
					}
					case SyncParameter.SYNC_ACTION_ADD_PAGE: {
						// Adding a page uses the client id, parsed as an integer, with sync_ext3
						// as extra text.
						SyncParameter.AddPageMeta pageMeta = new SyncParameter.AddPageMeta(Integer.parseInt(clientID), extVal3);
						syncData = new SyncData(action, pageMeta, uploadHandler, id);
						uploadQ.offer(syncData);
						updateString = m_context.getResources().getString(R.string.upload_string);
						bUpload = true;
						syncBroadcast("sync_start_broadcast");
						break;
					}
					case SyncParameter.SYNC_ACTION_ADD_BOOK:
					case SyncParameter.SYNC_ACTION_ADD_NOTE:
					case SyncParameter.SYNC_ACTION_ADD_TASK:
					case SyncParameter.SYNC_ACTION_ADD_CALENDAR:
					case SyncParameter.SYNC_ACTION_CHECK_TASK:
					case SyncParameter.SYNC_ACTION_EDIT_TASK:
					case SyncParameter.SYNC_ACTION_EDIT_CALENDAR:
					case SyncParameter.SYNC_ACTION_SORT_NOTE:
					case SyncParameter.SYNC_ACTION_SORT_PAGE:
					case SyncParameter.SYNC_ACTION_SET_LANG: {
						// These uploads send the client id string as their meta.
						syncData = new SyncData(action, clientID, uploadHandler, id);
						uploadQ.offer(syncData);
						updateString = m_context.getResources().getString(R.string.upload_string);
						bUpload = true;
						syncBroadcast("sync_start_broadcast");
						break;
					}
					case SyncParameter.SYNC_ACTION_CLEAR_TRASH:
					case SyncParameter.SYNC_ACTION_SORT_BOOK: {
						syncData = new SyncData(action, null, uploadHandler, id);
						uploadQ.offer(syncData);
						updateString = m_context.getResources().getString(R.string.upload_string);
						bUpload = true;
						syncBroadcast("sync_start_broadcast");
						break;
					}
					case SyncParameter.SYNC_ACTION_MOVE_NOTE: {
						// Moves carry the item's server id and the target taken from sync_ext1.
						SyncParameter.MoveNoteMeta meta = new SyncParameter.MoveNoteMeta(Integer.parseInt(serverID), extVal1);
						syncData = new SyncData(action, meta, uploadHandler, id);
						uploadQ.offer(syncData);
						updateString = m_context.getResources().getString(R.string.upload_string);
						bUpload = true;
						syncBroadcast("sync_start_broadcast");
						break;
					}

					case SyncParameter.SYNC_ACTION_MOVE_PAGE: {
						SyncParameter.MovePageMeta meta = new SyncParameter.MovePageMeta(Integer.parseInt(serverID), extVal1);
						syncData = new SyncData(action, meta, uploadHandler, id);
						uploadQ.offer(syncData);
						updateString = m_context.getResources().getString(R.string.upload_string);
						bUpload = true;
						syncBroadcast("sync_start_broadcast");
						break;
					}
					case SyncParameter.SYNC_ACTION_EDIT_TAG: {
						// A tag rename carries sync_ext1 as tag id, sync_ext2 as the matching tag
						// id and sync_ext3 as the old name.
						String oldTagName = extVal3;
						int tagID = extVal1;
						int sameTagID = extVal2;
						SyncParameter.RenameTagMeta tagMeta = new SyncParameter.RenameTagMeta(tagID, oldTagName, sameTagID);
						syncData = new SyncData(action, tagMeta, uploadHandler, id);
						uploadQ.offer(syncData);
						updateString = m_context.getResources().getString(R.string.upload_string);
						bUpload = true;
						syncBroadcast("sync_start_broadcast");
						break;
					}

					// Unknown actions are not queued but are still marked as taken on the next
					// line.
					default:
						break;
					}
					// Marking the row as taken keeps later passes from queuing it again; failure
					// paths set it back to 0 so a later pass retries it.
					DBUtilityAP.updateSyncTableisSync(m_context, id, 1);
					cur.moveToNext();
				}
				// Starts a job only if none is running; otherwise the queued rows wait for the
				// current job's handler.
				handleNextSyncData();
			} else {
				if (bReLogin)
					updateString = m_context.getResources().getString(R.string.try_relogin);
				else
					updateString = m_context.getResources().getString(R.string.connect_nas_fail);
				syncBroadcast("sync_done_broadcast");
			}

			// The cursor is closed on both branches, after all its rows have been read.
			cur.close();
		}

	}
	
	/**
	 * Runs at most one job: it returns unless curTask is null and no re-login is in progress.
	 */
	private synchronized void handleNextSyncData() {
		synchronized (mutex) {
			if (curTask==null && !bReLogin) {
				SyncData nextSync = null;
				if(bNetworkChanged) {
					recoverAllQueueTask();
					reLogin();
					bNetworkChanged = false;
					return;
				}
				// Uploads win: with an EDIT_PAGE in uploadQ and a GET_BOOK_LIST in downloadQ, the
				// edit runs first and the list only after the edit's handler clears curTask and
				// calls back here.
				if(!uploadQ.isEmpty()) {
					nextSync = uploadQ.poll();
				} else if(!downloadQ.isEmpty()) {
					nextSync = downloadQ.poll();
				} 
				if(nextSync != null) {
					curTask = nextSync;
					// The sync machine reports progress and the final status to
					// nextSync.syncHandler, tagged with nextSync.syncId.
					QNoteSyncMachine2.syncActionForService(m_context, nextSync.actionCode, nextSync.meta, nextSync.syncHandler, nextSync.syncId);
					// Only download-type actions set the start status here; upload rows set theirs
					// in refreshSync.
					switch(nextSync.actionCode) {
					case SyncParameter.SYNC_ACTION_DUMP_META:
					case SyncParameter.SYNC_ACTION_GET_BOOK_LIST:
					case SyncParameter.SYNC_ACTION_GET_NOTE_LIST:
					case SyncParameter.SYNC_ACTION_GET_PAGE_LIST:
					case SyncParameter.SYNC_ACTION_GET_TAG_LIST:
					case SyncParameter.SYNC_ACTION_GET_TAG_PAGE_LIST:
					case SyncParameter.SYNC_ACTION_READ_PAGE:
						updateString = m_context.getResources().getString(R.string.start_sync_string);
						syncBroadcast("sync_start_broadcast");
						bSyncing = true;
						break;
					}
				}
			}
		}
	}
	/**
	 * Handles messages for meta dump jobs; every ending status clears curTask so the call at the
	 * end can start the next job.
	 */
	private Handler syncHandler = new Handler() {
		public void handleMessage(Message msg) {
			synchronized (mutex) {
				if (m_context != null) {
					super.handleMessage(msg);
					switch (msg.what) {
					case Parameter.SYNC_STATUS_DONE:
						// Formats the current time as year/month/day, two spaces, then 24-hour
						// hour and minute.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
						Date curDateTime = new Date();
						updateString = getResources().getString(R.string.sync_done) + formatter.format(curDateTime);
						bSyncing = false;
						DBUtilityAP.deleteSyncMeta(m_context, (Integer) msg.obj);
						curTask = null;
						syncBroadcast("sync_done_broadcast");
						break;
					case Parameter.SYNC_STATUS_UPDATE:
						updateString = (String) msg.obj;
						syncBroadcast("sync_update_broadcast");
						break;
					case Parameter.SYNC_STATUS_FAIL_BUT_SAVE:
						updateString = m_context.getResources().getString(R.string.sync_fail_string);
						DBUtilityAP.deleteSyncMeta(m_context, (Integer) msg.obj);
						curTask = null;
						bSyncing = false;
						syncBroadcast("sync_done_broadcast");
						break;
					case Parameter.SYNC_STATUS_FAIL_AND_DELETE:
					case Parameter.SYNC_STATUS_JASON_EXCEPTION:
						updateString = m_context.getResources().getString(R.string.sync_fail_string);
						DBUtilityAP.deleteSyncMeta(m_context, (Integer) msg.obj);
						curTask = null;
						bSyncing = false;
						syncBroadcast("sync_done_broadcast");
						break;	
					// A connection error keeps the row by resetting it to untaken, drains both
					// queues and starts a re-login.
					case Parameter.SYNC_STATUS_CONNECT_ERROR:
						curTask = null;
						updateString = m_context.getResources().getString(R.string.sync_fail_string);
						bSyncing = false;
						syncBroadcast("sync_done_broadcast");
						DBUtilityAP.updateSyncTableisSync(m_context, (Integer) msg.obj, 0);
						recoverAllQueueTask();
						reLogin();
						break;				
					default:
						// Only a message whose obj is an Integer row id deletes a row; the job is
						// treated as ended either way.
						if(msg.obj instanceof Integer) {
							DBUtilityAP.deleteSyncMeta(m_context, (Integer) msg.obj);
							syncBroadcast("sync_done_broadcast");
						}
						bSyncing = false;
						curTask = null;
						break;
					}
					// msg.obj is unboxed here, so this compare expects an Integer row id whenever
					// syncMetaWaiting is set.
					if (msg.what != 1 && syncMetaWaiting != null && syncMetaWaiting.syncId == ((Integer) msg.obj).intValue()) {
						syncMetaWaiting = null;
					}
					handleNextSyncData();
				}
			}
		}
	};

	/**
	 * Handles upload job messages; unlike the sync handler, its done text shows the last sync time
	 * stored for the current setting rather than the current time.
	 */
	private Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			synchronized (mutex) {
				if (m_context != null) {
					super.handleMessage(msg);
					Cursor cur;

					switch (msg.what) {
					case Parameter.SYNC_STATUS_DONE:
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
						Date curDateTime = new Date((DBUtilityAP.queryLastSyncTime(m_context, loginInfo.getSettingID())));
						updateString = getResources().getString(R.string.sync_done) + formatter.format(curDateTime);
						bUpload = false;
						DBUtilityAP.deleteSyncMeta(m_context, (Integer) msg.obj);
						curTask = null;	
						// Only an ADD_PAGE upload, named in arg1, tells the password handler it
						// finished.
						if(msg.arg1 == SyncParameter.SYNC_ACTION_ADD_PAGE && showEnterPasswordHandler != null) {
							Message tempMsg = new Message();
							tempMsg.what = Parameter.SYNC_STATUS_DONE;
							showEnterPasswordHandler.sendMessage(tempMsg);
						}
						break;

					// The row is deleted, so this upload is not retried.
					case Parameter.SYNC_STATUS_FAIL_AND_DELETE:
						DBUtilityAP.deleteSyncMeta(m_context, (Integer) msg.obj);
						curTask = null;
						updateString = m_context.getResources().getString(R.string.upload_fail_string);
						bUpload = false;
						break;
					case Parameter.SYNC_STATUS_UPDATE:
						updateString = (String) msg.obj;
						syncBroadcast("sync_update_broadcast");
						break;
					case Parameter.SYNC_STATUS_FAIL_BUT_SAVE:
						curTask = null;
						updateString = m_context.getResources().getString(R.string.upload_fail_string);
						bUpload = false;
						// These steps reset the row, empty both queues and call refreshSync
						// directly, which queues the row again if the connection checks pass.
						DBUtilityAP.updateSyncTableisSync(m_context, (Integer) msg.obj, 0);
						recoverAllQueueTask();
						refreshSync();						
						break;
					case Parameter.SYNC_STATUS_CONNECT_ERROR:
						curTask = null;
						updateString = m_context.getResources().getString(R.string.upload_fail_string);
						bUpload = false;
						DBUtilityAP.updateSyncTableisSync(m_context, (Integer) msg.obj, 0);
						recoverAllQueueTask();
						reLogin();
						break;	
					case Parameter.SYNC_STATUS_DATA_REMOVED:
						curTask = null;
						// Looks up the row of the removed data; for an edited page, the local page
						// with that server id is found and deleted by its client id.
						cur = DBUtilityAP.querySyncData(m_context, (Integer) msg.obj);
						int action = DBUtilityAP.getFieldID(cur, "sync_action");
						int sid = DBUtilityAP.getFieldID(cur,"sync_server_id");
						Cursor cp_cur;
						switch(action) {
						case SyncParameter.SYNC_ACTION_EDIT_PAGE:
							cp_cur = DBUtilityAP.queryPageByPageSID(m_context, sid, loginInfo.getSettingID());
							int gpi = DBUtilityAP.getFieldID(cp_cur, "cp_id");
							DBUtilityAP.deletePageByPageCID(m_context, gpi);
							cp_cur.close();
							break;
						default:
							break;
						}
						cur.close();
						DBUtilityAP.deleteSyncMeta(m_context, (Integer) msg.obj);
						updateString = m_context.getResources().getString(R.string.upload_fail_string);
						bUpload = false;
						AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
						builder.setTitle(m_context.getResources().getString(R.string.data_remove_title));
						builder.setMessage(m_context.getResources().getString(R.string.data_remove_msg));
						builder.setPositiveButton(m_context.getResources().getString(R.string.str_ok), null);
						AlertDialog dialog = builder.create();
						// A system-alert window type lets the dialog show from the service, which
						// has no activity window.
						dialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
						dialog.show();
						break;
					case Parameter.SYNC_STATUS_JASON_EXCEPTION:
						curTask = null;
						updateString = m_context.getResources().getString(R.string.upload_fail_string);
						bUpload = false;
						DBUtilityAP.updateSyncTableisSync(m_context, (Integer) msg.obj, 0);
						recoverAllQueueTask();
						refreshSync();
						break;
					case Parameter.SYNC_STATUS_COLLISION:
						// conflict: queue a re-read of the page and the system book, then show the collision dialog
						SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
						Date curDateTime2 = new Date((DBUtilityAP.queryLastSyncTime(m_context, loginInfo.getSettingID())));
						updateString = getResources().getString(R.string.sync_done) + formatter2.format(curDateTime2);
						bUpload = false;
						curTask = null;
						cur = DBUtilityAP.querySyncData(m_context, (Integer) msg.obj);
						String cid = String.valueOf(DBUtilityAP.getFieldID(cur,"sync_server_id"));
						// After a collision the page is read again with no extra text, and the
						// system book's note list is fetched; both jobs use syncId -1.
						SyncData refreshPage = new SyncData(SyncParameter.SYNC_ACTION_READ_PAGE, new SyncParameter.ReadPageMeta(Integer.parseInt(cid), null), partialSyncHandler, -1);
						cur.close();
						downloadQ.offer(refreshPage);
						
						Cursor sysCP = DBUtilityAP.querySystemBook(m_context, loginInfo.getSettingID());
						String bid = String.valueOf(DBUtilityAP.getFieldID(sysCP,"sb_id"));
						SyncData refreshTag = new SyncData(SyncParameter.SYNC_ACTION_GET_NOTE_LIST, bid, partialSyncHandler, -1);
						sysCP.close();
						downloadQ.offer(refreshTag);
						// The collided row is deleted before the dialog opens, so it is not
						// uploaded again.
						DBUtilityAP.deleteSyncMeta(m_context,(Integer) msg.obj);
						Intent collisionIntent = new Intent();
						collisionIntent.setClass(SyncService2.this, CollisionDialog.class);
						// NEW_TASK is required to start an activity from a service context.
						collisionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(collisionIntent);
						
						break;
					default:
						bUpload = false;
					}
					// The done broadcast is sent only once no upload is queued or running, as
					// isUpload decides.
					if(!isUpload())
						syncBroadcast("sync_done_broadcast");
					handleNextSyncData();
				}
			}
		}
	};
	
	/**
	 * Handles download job messages for lists, pages, calendar and public pages, and clears
	 * matching waiting slots after each message.
	 */
	private Handler partialSyncHandler = new Handler() {
		public void handleMessage(Message msg) {
			synchronized (mutex) {
				if (m_context != null) {
					super.handleMessage(msg);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
					// Read for every message, and used only by the done and failure texts.
					Date curDateTime = new Date((DBUtilityAP.queryLastSyncTime(m_context, loginInfo.getSettingID())));
					Cursor cur;
					switch (msg.what) {
					case Parameter.SYNC_STATUS_DONE:
						updateString = getResources().getString(R.string.sync_done) + formatter.format(curDateTime);
						bSyncing = false;
						DBUtilityAP.deleteSyncMeta(m_context,(Integer) msg.obj);
						curTask = null;
						syncBroadcast("sync_done_broadcast");
						if(msg.arg1== SyncParameter.SYNC_ACTION_READ_PAGE && showEnterPasswordHandler != null) {
							Message tempMsg = new Message();
							tempMsg.what = Parameter.SYNC_STATUS_DONE;
							// arg2 of the READ_PAGE result is forwarded to the password handler as
							// arg1.
							int bid = msg.arg2;
							tempMsg.arg1 = bid;
							showEnterPasswordHandler.sendMessage(tempMsg);
						}
						break;

					case Parameter.SYNC_STATUS_UPDATE:
						updateString = (String) msg.obj;
						syncBroadcast("sync_update_broadcast");
						break;
					case Parameter.SYNC_STATUS_JASON_EXCEPTION:
						updateString = m_context.getResources().getString(R.string.sync_fail_string);
						DBUtilityAP.deleteSyncMeta(m_context,(Integer) msg.obj);
						curTask = null;
						bSyncing = false;
						syncBroadcast("sync_done_broadcast");
						break;
					case Parameter.SYNC_STATUS_FAIL_BUT_SAVE:
					// Both failure kinds delete the row and show the normal done text with the
					// last sync time, so the user sees no failure.
					case Parameter.SYNC_STATUS_FAIL_AND_DELETE:
						updateString = getResources().getString(R.string.sync_done) + formatter.format(curDateTime);
						DBUtilityAP.deleteSyncMeta(m_context,(Integer) msg.obj);
						curTask = null;
						bSyncing = false;
						syncBroadcast("sync_done_broadcast");
						break;
					case Parameter.SYNC_STATUS_CONNECT_ERROR:
						curTask = null;
						updateString = m_context.getResources().getString(R.string.sync_fail_string);
						bSyncing = false;
						syncBroadcast("sync_done_broadcast");
						DBUtilityAP.updateSyncTableisSync(m_context, (Integer) msg.obj, 0);
						recoverAllQueueTask();
						reLogin();
						Log.d("Tobias", "SYNC_STATUS_CONNECT_ERROR");
						if(msg.arg1== SyncParameter.SYNC_ACTION_READ_PAGE && showEnterPasswordHandler != null) {
							Message tempMsg = new Message();
							tempMsg.what = Parameter.SYNC_STATUS_CONNECT_ERROR;
							int bid = msg.arg2;
							tempMsg.arg1 = bid;
							showEnterPasswordHandler.sendMessage(tempMsg);
						}
						break;
					case Parameter.SYNC_STATUS_PWD_ERROR:
						DBUtilityAP.deleteSyncMeta(m_context,(Integer) msg.obj);
						bSyncing = false;
						curTask = null;
						syncBroadcast("sync_done_broadcast");
						// arg1 is used as the page server id for the lookup and is forwarded
						// unchanged as arg1.
						int bid = msg.arg1;
						cur = DBUtilityAP.queryPageByPageSID(m_context, bid);
						String pwd = DBUtilityAP.getFieldText(cur,"p_encrypt_code");
						int p_encrypt =DBUtilityAP.getFieldID(cur,"p_encrypt");
						cur.close();
						Message tempMsg = new Message();
						tempMsg.what = Parameter.SYNC_STATUS_PWD_ERROR;
						tempMsg.arg1 = bid;
						if(showEnterPasswordHandler != null){
							showEnterPasswordHandler.sendMessage(tempMsg);
						}
						break;	
					default:
						if(msg.obj instanceof Integer) {
							DBUtilityAP.deleteSyncMeta(m_context,(Integer) msg.obj);
							syncBroadcast("sync_done_broadcast");
						}
						// what -1 comes from a superseded job that was removed from the queue and
						// never ran, so the job that is actually running keeps curTask and
						// bSyncing.
						if (msg.what != -1) {
							bSyncing = false;
							curTask = null;
						}
						break;
					}
					// Every non-null waiting slot, note, read page, page, book and tag, is
					// compared with the finished syncId.
					if (msg.what != 1) {
						if (getNoteWaiting != null) {
							if (getNoteWaiting.syncId == ((Integer) msg.obj).intValue()) {
								getNoteWaiting = null;
							}
						}
						if (readPageWaiting != null) {
							if (readPageWaiting.syncId == ((Integer) msg.obj).intValue()) {
								readPageWaiting = null;
							}
						}
						if (getPageWaiting != null) {
							if (getPageWaiting.syncId == ((Integer) msg.obj).intValue()) {
								getPageWaiting = null;
							}
						}
						if (getBookWaiting != null) {
							if (getBookWaiting.syncId == ((Integer) msg.obj).intValue()) {
								getBookWaiting = null;
							}
						}
						if (getTagWaiting != null) {
							if (getTagWaiting.syncId == ((Integer) msg.obj).intValue()) {
								getTagWaiting = null;
							}
						}
					}
					// Clearing a finished job's slot keeps a later row of the same kind from
					// trying to remove or notify it.
					handleNextSyncData();
				}
			}
		}
	};
		
	/**
	 * Sends nothing when the service is not running or a re-login is in progress.
	 */
	private static void syncBroadcast(String type){
		if(m_context!=null && !bReLogin){
			Intent syncIntent = new Intent(type);
			syncIntent.putExtra("sync_status",updateString);
			m_context.sendBroadcast(syncIntent);
		}

	}
	
	/**
	 * Defers the change while a job runs, a re-login is in progress or no activity is in the
	 * foreground; otherwise drains the queues and re-logs in at once.
	 */
	public static void notifyNetworkChange() {
		if(m_context==null)
			return;
		synchronized (mutex) {
			Log.d(TAG, "Network changed");
			// Checked again under the lock because onDestroy clears m_context while holding it.
			if(m_context==null)
				return;
			if(curTask != null || bReLogin || isForeground <= 0) {
				bNetworkChanged = true;
				return;
			}
			recoverAllQueueTask();
			reLogin();
		}
	}
	
	/**
	 * Takes no lock itself; every caller in this class already holds mutex. It leaves curTask and
	 * the waiting slots as they are.
	 */
	public static void recoverAllQueueTask() {
		if(m_context==null)
			return;
		SyncData syncData;
		// Queued uploads are reset to untaken so a later pass retries them.
		while(!uploadQ.isEmpty()) {
			syncData = uploadQ.poll();
			DBUtilityAP.updateSyncTableisSync(m_context, syncData.syncId, 0);
		}
		// Queued downloads lose their rows, so they are dropped rather than retried.
		while(!downloadQ.isEmpty()) {
			syncData = downloadQ.poll();
			DBUtilityAP.deleteSyncMeta(m_context, syncData.syncId);
		}
	}
	
	private static void reLogin(){
		if(m_context==null)
			return;
		// Runs only when no re-login is already in progress and an activity is in the foreground.
		if( bReLogin == false &&  isForeground > 0 ){
			updateString = m_context.getResources().getString(R.string.try_relogin);
			// This start broadcast goes out before bReLogin is set, since syncBroadcast is silent
			// once it is true.
			syncBroadcast("sync_relogin_start_broadcast");
			// Without a connection no login is tried; the network is marked unavailable, so
			// refreshSync queues nothing until a later re-login succeeds.
			if(Connectivity.isConnected(m_context)) {
				bReLogin=true;
				updateString = m_context.getResources().getString(R.string.try_relogin);
				
				LoginAgain reLoginTask = new LoginAgain(m_context,reLoginHandler);
				reLoginTask.login();
				Log.d(TAG,"relogin()");
			} else {
				bNetWorkAvailable=false;
				updateString = m_context.getResources().getString(R.string.connect_nas_fail);
				Toast.makeText(m_context.getApplicationContext(), updateString, Toast.LENGTH_SHORT).show();
				syncBroadcast("sync_relogin_done_broadcast");
			}			
		}


		
	}
	
	/**
	 * True from onStartCommand until onDestroy.
	 */
	public static boolean isServiceRunning() {
		if(m_context!=null)
			return true;
		return false;
	}
	
	/**
	 * Only uploads and the running job count; queued downloads do not keep this from returning
	 * true.
	 */
	public static boolean isQueueClear() {
		if(m_context==null)
			return true;
		if(uploadQ.isEmpty() && (curTask == null))
			return true;
		return false;
	}
	public static boolean isSyncing(){
		if(m_context==null)
			return false;
		return bSyncing;
	}
	/**
	 * True when any upload is queued, whatever job is running, or when the running job is an
	 * upload.
	 */
	public static boolean isUpload(){
		if(m_context==null)
			return false;
		// The 0x2000 bit of the running action, or action 16387, marks an upload, e.g.
		// 8211 & 0x2000 == 0x2000, while 4097 & 0x2000 == 0.
		if(!uploadQ.isEmpty() || (curTask != null && ((curTask.actionCode & 0x2000) == 0x2000 || curTask.actionCode == SyncParameter.SYNC_ACTION_PRIVATE_PAGE)))
			return true;
		return false;
	}
	public static boolean isRelogin(){
		if(m_context==null)
			return false;
		return bReLogin;
	}
	public static boolean isNetworkAvailable(){
		if(m_context==null)
			return false;
		return bNetWorkAvailable;
	}
	
	/**
	 * Returns the empty string when the service is not running.
	 */
	public static String getSyncStatus(){
		if(m_context==null)
			return "";
		return updateString;
	}
	public static void setSyncStatus(String val){
		if(m_context!=null)
			updateString = val;
	}
	
	public static String getCurLan() {
		if(m_context==null)
			return "";
		return curLan;
	}
	/**
	 * Records the current default locale language; does nothing when the service is not running.
	 */
	public static void setCurLan() {
		if(m_context!=null)
			curLan = Locale.getDefault().getLanguage();
	}
	
	/**
	 * Acts only when the network is marked unavailable, no job runs, no re-login is in progress
	 * and an activity is in the foreground.
	 */
	public static void tryRelogin() {
		if(m_context==null)
			return;
		synchronized (mutex) {
		if( m_context != null && curTask == null && bReLogin == false &&  isForeground > 0 ){	
			if(!bNetWorkAvailable) {
				recoverAllQueueTask();
				reLogin();
			}
		}
		}
		
		return;
	}
	public static void notifyActivityIsForeground(boolean val) {
		if(m_context==null)
			return;
		synchronized (mutex) {
			// Calls are not counted in pairs: two true calls give 1, then one false gives 0, and
			// another false gives -1, held at 0.
			if(val) {
				isForeground++;
			} else {
				isForeground--;
			}
			// keep the counter within 0..1
			isForeground = (isForeground <= 1) ? isForeground : 1;
			isForeground = (isForeground >= 0) ? isForeground : 0;
			// A network change deferred while no activity was in the foreground is handled as soon
			// as one is.
			if(isForeground > 0 && bNetworkChanged && !bReLogin) {
				recoverAllQueueTask();
				reLogin();
				bNetworkChanged = false;
			}
		}
	}

}
