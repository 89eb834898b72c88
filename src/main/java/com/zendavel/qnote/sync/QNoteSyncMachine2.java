/*
 * Keeps the app's local content-provider tables of books, notes, pages, tags, calendar events,
 * tasks and attachments in step with a remote server through the per-area Api classes. Pull
 * methods apply server lists with a mark and sweep: rows are flagged 0, each server item is
 * updated or inserted with flag 1, and rows still at 0 are deleted. The private *MetaFromServer
 * helpers do the per-item writes and must run books before notes before pages, because an item
 * whose parent is not local is skipped. Push methods read a local row, send it, then store the
 * server id, version and sync flag from the reply. syncAction queues one server method on a
 * single-thread executor through SyncActionAsyncTask, which turns the returned status into a
 * Parameter status message for the caller's Handler.
 */
package com.zendavel.qnote.sync;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBInsertAPI;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.CalendarApi;
import com.zendavel.qnote.api.DumpApi;
import com.zendavel.qnote.api.LangApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.SysApi;
import com.zendavel.qnote.api.TagApi;
import com.zendavel.qnote.api.TaskApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.AttachFileOutput;
import com.zendavel.qnote.api.model.BookAddOutput;
import com.zendavel.qnote.api.model.BookEditInput;
import com.zendavel.qnote.api.model.CalendarQueryInput;
import com.zendavel.qnote.api.model.CalendarQueryOutput;
import com.zendavel.qnote.api.model.CalendarSetInput;
import com.zendavel.qnote.api.model.CalendarSetOutput;
import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.DumpBookMetaOutput;
import com.zendavel.qnote.api.model.DumpNoteMetaOutput;
import com.zendavel.qnote.api.model.DumpPageMetaOutput;
import com.zendavel.qnote.api.model.FileOutput;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.GetDumpMetaOutput;
import com.zendavel.qnote.api.model.GetNoteListOutput;
import com.zendavel.qnote.api.model.GetPageListOutput;
import com.zendavel.qnote.api.model.GetPageListTagOutput;
import com.zendavel.qnote.api.model.GetSysInfoOutput;
import com.zendavel.qnote.api.model.GetSysNetworkOutput;
import com.zendavel.qnote.api.model.GetTagListOutput;
import com.zendavel.qnote.api.model.GetTagPageOutput;
import com.zendavel.qnote.api.model.GetTaskListOutput;
import com.zendavel.qnote.api.model.NoteAddOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageAddOutput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.api.model.PageEditOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SortInput;
import com.zendavel.qnote.api.model.TaskOutput;
import com.zendavel.qnote.api.model.TaskSetOutput;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.todolist.TodoUtility;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.LocaleUtility;
import com.zendavel.qnote.utility.NoteInfoData;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.TagInfoData;
import com.zendavel.qnote.utility.VersionUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QNoteSyncMachine2 {

    private static String TAG = "QNoteSyncMachine2";
    /**
     * Holds one worker thread, so actions queued through syncAction run one at a time in the order
     * they were submitted, on top of the class lock that the synchronized methods take.
     */
    private static ExecutorService SYNC_TASK_EXECUTOR = Executors.newFixedThreadPool(1);
    /**
     * Client page id that pageMetaFromServer compares with the page it has just stored; -1 means
     * no page is watched, since only values of 0 or more are compared.
     */
    private static int syncPageID = -1;
    /**
     * Receives an empty Message when the watched page is stored with its update flag set; it is
     * set only through setVerSetting, together with syncPageID.
     */
    private static Handler versionHandler = null;

    /**
     * Confirms the session with a system info request. On status 0 it stores the server's version
     * string in the settings row, where pageMetaFromServer later reads it. Returns the server
     * status; the initial -100 is always overwritten because the request is made unconditionally.
     */
    public synchronized static int loginUser(Context context) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            // The context is first cast to Activity; when that throws ClassCastException it is
            // treated as a Service. Any other kind of Context makes the second cast throw, and
            // that exception leaves the method. Most methods below open with the same lookup.
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }

        // The SSL port is handed to HttpUtil before the SysApi is built, and only when the setting
        // reads exactly "1"; any other value leaves HttpUtil's port as it was.
        if (loginInfo.getUseSSL().equals("1")) {
            HttpUtil.setSSL_port(loginInfo.getPortNum());
        }

        SysApi sysApi = new SysApi(loginInfo.getHost());
        // getUser_2() supplies the session id that every request in this class sends.
        ReturnMessage<GetSysInfoOutput> infoMsg = sysApi.info(loginInfo.getUser_2().getSid());
        retVal = infoMsg.getStatus();
        if (retVal == 0) {
            ContentValues cv = new ContentValues();
            // Stored under Settings_NoteStation_Ver. pageMetaFromServer compares this value with
            // "1.0.68" to decide whether list results may overwrite a page's public link.
            cv.put("Settings_NoteStation_Ver", infoMsg.getData().getVersion());
            DBUtilityAP.updateSettings(context, loginInfo.getSettingID(), cv);

        }
        return retVal;
    }

    /**
     * Full pull after login, done in two phases. First the share members, tags and dump meta are
     * fetched, then calendar and tasks unless the dump returned an empty page list. Any non-zero
     * status returns at once, before anything is written, so the database and the last sync time
     * stay as they were. Then, only with status 0, each result is written in a fixed order, the
     * default task and calendar pages are re-read, and the sync time is advanced. Returns the last
     * status seen, or -100 when the login has no user.
     */
    public synchronized static int loginDumpMeta(Context context, Handler syncHandler) {
        int retVal = -100;
        List<User> userList = null;
        List<GetTagListOutput> tagList = null;
        GetDumpMetaOutput meta = null;
        List<CalendarQueryOutput> cList = null;
        List<GetTaskListOutput> taskList = null;
        long start_time = -1;
        long end_time = -1;
        int dumpPageCount = -1;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        // The stored time is in milliseconds and dump_meta is given whole seconds, so integer
        // division turns 5,999 ms into 5.
        long lastSyncTime = DBUtilityAP.queryLastSyncTime(context, loginInfo.getSettingID());
        lastSyncTime = lastSyncTime / 1000;
        Log.d(TAG, "lastSyncTime = " + lastSyncTime);
        if (loginInfo != null) {
            User user = loginInfo.getUser_2();
            if (user != null) {
                // Each phase posts a SYNC_STATUS_UPDATE message whose obj is a localized status
                // string; with a null handler the phases run without posting anything.
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.get_user);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }

                // share user list
                UserApi userApi = new UserApi(loginInfo.getHost());
                // Share members are fetched first. bookMetaFromServer later resolves co-author
                // user names against the rows written from this list.
                ReturnMessage<List<User>> userMsg = userApi.list(user.getSid());
                retVal = userMsg.getStatus();
                if (retVal == 0) {
                    userList = userMsg.getData();
                } else {
                    Log.w(TAG, "Share Member List error status = " + userMsg.getStatus() + ", msg = " + userMsg.getMessage());
                    return retVal;
                }

                // Tag List
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.get_tag);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }

                TagApi tagApi = new TagApi(loginInfo.getHost());
                ReturnMessage<List<GetTagListOutput>> tagMsg = tagApi.list(user.getSid());
                retVal = tagMsg.getStatus();
                if (retVal == 0) {
                    tagList = tagMsg.getData();
                } else {
                    Log.w(TAG, "TAG List error status = " + tagMsg.getStatus() + ", msg = " + tagMsg.getMessage());
                    return retVal;
                }

                // Dump Meta
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.get_notes);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }

                DumpApi dumpApi = new DumpApi(loginInfo.getHost());
                // dump_meta returns the book, note and page metadata lists used in the write
                // phase; its time argument is the seconds value computed above.
                ReturnMessage<GetDumpMetaOutput> message = dumpApi.dump_meta(user.getSid(), lastSyncTime);
                retVal = message.getStatus();
                if (retVal == 0) {
                    meta = message.getData();
                    // dumpPageCount stays -1 when the page list is null and becomes 0 only for an
                    // empty list; the two cases are handled differently below.
                    int bookCount = -1;
                    int noteCount = -1;
                    dumpPageCount = -1;
                    if (meta.getBookList() != null) {
                        bookCount = meta.getBookList().size();
                    }
                    if (meta.getNoteList() != null) {
                        noteCount = meta.getNoteList().size();
                    }
                    if (meta.getPageList() != null) {
                        dumpPageCount = meta.getPageList().size();
                    }

                } else {
                    Log.w(TAG, "Dump Meta error status = " + message.getStatus() + ", msg = " + message.getMessage());
                    return retVal;
                }

                // Calendar and task lists are fetched only when dumpPageCount is not 0. A null
                // page list (-1) still fetches them. An empty list skips them, which leaves cList
                // and taskList null, so their write steps are skipped as well.
                if (dumpPageCount != 0) {
                    // Calendar
                    if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.get_calendar);
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }

                    CalendarApi cApi = new CalendarApi(loginInfo.getHost());
                    CalendarQueryInput cqInput = new CalendarQueryInput();
                    // The query window runs from three months before now to three months after.
                    // Calendar.add keeps the day of month when it can and clamps it otherwise:
                    // from the 31st of month 5, three months back gives the last day of month 2.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.MONTH, -3);
                    String start_date = sdf.format(calendar.getTime());
                    // The same bounds are kept in milliseconds for the local reset further down.
                    // Both stay -1 when this block is skipped, which turns off the calendar write
                    // step.
                    start_time = calendar.getTime().getTime();

                    // The calendar is set back to the saved instant before moving forward, so the
                    // end lies three months after now rather than three months after the start.
                    calendar.setTime(date);
                    calendar.add(Calendar.MONTH, 3);
                    String end_date = sdf.format(calendar.getTime());
                    end_time = calendar.getTime().getTime();

                    cqInput.setStart_date(start_date);
                    cqInput.setEnd_date(end_date);
                    // The server gets only the yyyy-MM-dd strings, so its window is whole days,
                    // while the local window keeps the current time of day.
                    ReturnMessage<List<CalendarQueryOutput>> calMsg = cApi.query(user.getSid(), cqInput);
                    retVal = calMsg.getStatus();
                    if (retVal == 0) {
                        cList = calMsg.getData();
                    } else {
                        Log.w(TAG, "getCalendar error status = " + calMsg.getStatus() + ", msg = " + calMsg.getMessage());
                        return retVal;
                    }

                    // Task List
                    if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.get_task);
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }

                    TaskApi taskApi = new TaskApi(loginInfo.getHost());
                    ReturnMessage<List<GetTaskListOutput>> taskMsg = taskApi.list(user.getSid());
                    retVal = taskMsg.getStatus();
                    if (retVal == 0) {
                        taskList = taskMsg.getData();
                    } else {
                        Log.w(TAG, "TASK List error status = " + taskMsg.getStatus() + ", msg = " + taskMsg.getMessage());
                        return retVal;
                    }
                }
            }
        }
        // Write phase. It is reached with 0 only when every fetch that was made succeeded, because
        // each failure returned early. When retVal is still -100, nothing is written and the sync
        // time is not touched.
        if (retVal == 0) {
            /* Share Member List */
            if (userList != null) {
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.update_user);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }

                int counter = 0;
                // counter always equals i, so every slot of the array is filled.
                ContentValues[] cvList = new ContentValues[userList.size()];
                for (int i = 0; i < userList.size(); i++) {

                    User tempUser = userList.get(i);

                    ContentValues cv = new ContentValues();
                    cv.put("share_member_name", tempUser.getUser_name());
                    cv.put("share_uid", tempUser.getUid());
                    cv.put("share_setting_id", loginInfo.getSettingID());
                    cvList[counter++] = cv;
                }
                // Share members for this setting are replaced wholesale, delete then bulk insert,
                // so members removed on the server disappear locally before the books are written.
                DBUtilityAP.deleteShareMember(context, loginInfo.getSettingID());
                DBUtilityAP.bulkInsertShareMember(context, cvList);
            }

            // Update Meta
            if (meta != null) {
                // Books are written before notes, and notes before pages. noteMetaFromServer and
                // pageMetaFromServer look up their parents' client ids and skip items whose parent
                // row is not yet local.
                List<DumpBookMetaOutput> bookList = meta.getBookList();
                if (bookList != null) {
                    for (int i = 0; i < bookList.size(); i++) {
                        if (syncHandler != null) {
                            // The counter in the status is zero-based: three books show 0/3, 1/3
                            // and 2/3.
                            String status = context.getResources().getString(R.string.update_book) + "\n" + i + "/" + bookList.size() + " ...";
                            Message msg = new Message();
                            msg.what = Parameter.SYNC_STATUS_UPDATE;
                            msg.obj = status;
                            syncHandler.sendMessage(msg);
                        }
                        DumpBookMetaOutput book = bookList.get(i);
                        bookMetaFromServer(book, context);
                    }
                }

                List<DumpNoteMetaOutput> noteList = meta.getNoteList();
                if (noteList != null) {
                    for (int i = 0; i < noteList.size(); i++) {
                        if (syncHandler != null) {
                            String status = context.getResources().getString(R.string.update_note) + "\n" + i + "/" + noteList.size() + " ...";
                            Message msg = new Message();
                            msg.what = Parameter.SYNC_STATUS_UPDATE;
                            msg.obj = status;
                            syncHandler.sendMessage(msg);
                        }
                        DumpNoteMetaOutput note = noteList.get(i);
                        noteMetaFromServer(note, context);
                    }
                }

                List<DumpPageMetaOutput> pageList = meta.getPageList();
                if (pageList != null) {
                    for (int i = 0; i < pageList.size(); i++) {
                        if (syncHandler != null) {
                            String status = context.getResources().getString(R.string.update_page) + "\n" + i + "/" + pageList.size() + " ...";
                            Message msg = new Message();
                            msg.what = Parameter.SYNC_STATUS_UPDATE;
                            msg.obj = status;
                            syncHandler.sendMessage(msg);
                        }
                        DumpPageMetaOutput page = pageList.get(i);
                        pageMetaFromServer(page, context);
                    }
                    // Only the widget page URI is notified after the page loop; the main tables
                    // are notified once at the end by notifyAllTable.
                    context.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);
                }

            }

            // TAG
            if (tagList != null) {
                // Mark and sweep: every tag of this setting is flagged 0, each server tag is
                // updated by its server id or inserted with flag 1, and rows still at 0 are
                // deleted, so tags gone from the server are removed locally.
                DBUtilityAP.updateAllTagCheckUpdate(context, loginInfo.getSettingID(), 0);
                for (int i = 0; i < tagList.size(); i++) {
                    if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_tag) + "\n" + i + "/" + tagList.size() + " ...";
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                    GetTagListOutput tag = tagList.get(i);
                    ContentValues cv = new ContentValues();
                    // An empty server tag name is stored as a single space; getTagList and
                    // pageMetaFromServer make the same substitution.
                    if (tag.getTag_name().equals("")) {
                        cv.put("tag_name", " ");
                    } else {
                        cv.put("tag_name", tag.getTag_name());
                    }
                    cv.put("st_id", tag.getTag_id());
                    cv.put("tag_setting_id", loginInfo.getSettingID());
                    cv.put("tag_check_update", 1);
                    cv.put("tag_user_id", tag.getTag_user_id());
                    cv.put("page_number", tag.getTag_page_number());
                    // updateTagBySID returns the number of rows changed; 0 or less means no row
                    // had this server id, so the same values are inserted.
                    if (DBUtilityAP.updateTagBySID(context, tag.getTag_id(), loginInfo.getSettingID(), cv) <= 0) {
                        DBUtilityAP.insertTag(context, cv);
                    }
                }
                DBUtilityAP.deleteAllNonUpdateTag(context, loginInfo.getSettingID());
                context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);

            }

            // Calendar
            if (cList != null && start_time > 0 && end_time > 0) {
                // The reset applies to this setting's calendar rows within the start and end
                // bounds; after the loop, rows of the setting still flagged 0 are deleted.
                DBUtilityAP.updateTimeCalendarCheckUpdate(context, 0, start_time, end_time, loginInfo.getSettingID());
                for (int i = 0; i < cList.size(); i++) {
                    if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_calendar) + "\n" + i + "/" + cList.size() + " ...";
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }

                    CalendarQueryOutput cqOutput = cList.get(i);
                    String[] projection = new String[] {
                        "cp_id"
                    };
                    // An event is stored only when the page it belongs to exists locally, because
                    // its row needs the client page id. Events of pages that are not local are not
                    // re-flagged.
                    Cursor cur = DBUtilityAP.queryPageByPageSID(context, cqOutput.getPage_id(), loginInfo.getSettingID(), projection);
                    if (cur.getCount() > 0) {
                        int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
                        ContentValues cv = new ContentValues();
                        cv.put("pageid", cpid);
                        cv.put("starttime", cqOutput.getStart_time());
                        cv.put("endtime", cqOutput.getEnd_time());
                        cv.put("descript", cqOutput.getDescription());
                        cv.put("c_calendar_id", cqOutput.getCalendar_id());
                        cv.put("c_all_day", cqOutput.getAll_day() ? 1 : 0);
                        cv.put("c_check_update", 1);
                        // The update matches on calendar id and client page id; when nothing
                        // matches, the event is inserted.
                        if (DBUtilityAP.updateCalendarByCalID(context, cv, cqOutput.getCalendar_id(), cpid) <= 0) {
                            DBUtilityAP.insertCalendar(context, cv, false);
                        }
                    }
                    // The cursor is closed whether or not a page was found.
                    cur.close();
                }
                DBUtilityAP.deleteAllNonUpdateCalendar(context, loginInfo.getSettingID());
            }

            // TODO list
            if (taskList != null) {
                // Tasks follow the same mark and sweep. Each server task group names a page, and
                // its tasks are stored against that page's client id.
                DBUtilityAP.updateAllTodoCheckUpdate(context, loginInfo.getSettingID(), 0);
                for (int i = 0; i < taskList.size(); i++) {
                    if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_task) + "\n" + i + "/" + taskList.size() + " ...";
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }

                    GetTaskListOutput task = taskList.get(i);

                    String[] projection = new String[] {
                        "cp_id"
                    };
                    Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, task.getPage_id(), loginInfo.getSettingID(), projection);
                    if (pgCur.getCount() > 0) {
                        int cpid = DBUtilityAP.getFieldID(pgCur, "cp_id");
                        List<TaskOutput> list = task.getTask_list();
                        for (int j = 0; j < list.size(); j++) {
                            TaskOutput output = list.get(j);
                            ContentValues cv = new ContentValues();
                            cv.put("todo_page_id", cpid);
                            cv.put("todo_is_complete", output.getIs_done());
                            cv.put("todo_description", output.getDescription());
                            cv.put("todo_task_id", output.getTaskID());
                            cv.put("todo_check_update", 1);
                            if (DBUtilityAP.updateToDoByTaskID(context, cv, output.getTaskID(), cpid, false) <= 0) {
                                DBInsertAPI.insertTodo(context, cv, false);
                            }
                        }
                    }
                    pgCur.close();
                }
                DBUtilityAP.deleteAllNonUpdateTodo(context, loginInfo.getSettingID());
            }

            // Unless the page list came back empty, the default task and default calendar pages
            // are read in full via readPage so that their content is refreshed. A server page id
            // of 0 or less skips the read.
            if (dumpPageCount != 0) {
                // get system default task page item
                int task_spid = DBUtilityAP.getDefaultTaskServerPageID(context, loginInfo.getSettingID());
                if (task_spid > 0) {
                    if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_default_task);
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                    // readPage is called with bNotify false and no handler. Its status is ignored,
                    // so a failed read does not change retVal.
                    readPage(context, false, task_spid, null);
                }

                // get system default calendar page item
                int calendar_spid = DBUtilityAP.getDefaultCalendarServerPageID(context, loginInfo.getSettingID());
                if (calendar_spid > 0) {
                    if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_default_calendar);
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                    readPage(context, false, calendar_spid, null);
                }
            }

            // The new sync time is saved in milliseconds, only after all writes; the next call
            // divides it by 1000.
            long currentTime = new Date().getTime();
            DBUtilityAP.updateLastSyncTime(context, loginInfo.getSettingID(), currentTime);

            notifyAllTable(context);
        }
        // Reset on every path that reaches the end, whatever the status; the early returns above
        // leave it unchanged.
        TodoUtility.disableSyncChanges = false;
        return retVal;
    }

    /**
     * Pulls the book list and applies it with a mark and sweep over this setting's books. All
     * books are flagged 0, each returned book goes through bookMetaFromServer, and books still at
     * 0 are deleted. GetBookListOutput is passed where DumpBookMetaOutput is expected, so it is
     * that type or a subtype. Returns the server status; bNotify controls the table notification.
     */
    public synchronized static int getBooks(Context context, boolean bNotify, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.now_updating) + " " + context.getResources().getString(R.string.book_list);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }
        BookApi bookApi = new BookApi(loginInfo.getHost());
        ReturnMessage<List<GetBookListOutput>> bookMsg = bookApi.get_list(loginInfo.getUser_2().getSid());
        int retVal = bookMsg.getStatus();
        if (retVal == 0) {
            // The reset happens only after a successful reply, so a failed request leaves every
            // book in place.
            DBUtilityAP.updateAllBooksCheckUpdate(context, loginInfo.getSettingID(), 0);
            List<GetBookListOutput> books = bookMsg.getData();
            for (int i = 0; i < books.size(); i++) {
                GetBookListOutput book = books.get(i);
                bookMetaFromServer(book, context);
            }
        }
        if (retVal == 0) {
            // The sweep and the notification share the success condition of the writes above.
            DBUtilityAP.deleteAllNonUpdateBook(context, loginInfo.getSettingID());
            if (bNotify) {
                notifyAllTable(context);
            }
        }
        return retVal;
    }

    /**
     * Pulls the notes of one book, given by server id sbid, with a mark and sweep limited to that
     * book's client id. Each note's pages are fetched right after the note is written. The book
     * row supplies cb_id before the request is made.
     */
    public synchronized static int getNotes(Context context, int sbid, boolean bNotify, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryBookByBookSID(context, sbid, loginInfo.getSettingID());
        int cbid = DBUtilityAP.getFieldID(cur, "cb_id");
        int bookType = DBUtilityAP.getFieldID(cur, "book_type");
        String bookName = "";
        if (bookType == 60001) {
            bookName = context.getResources().getString(R.string.system_book);
        } else {
            bookName = DBUtilityAP.getFieldText(cur, "book_name");
        }
        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.now_updating) + " " + context.getResources().getString(R.string.note_list);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }
        cur.close();
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        ReturnMessage<List<GetNoteListOutput>> noteMsg = noteApi.get_list(loginInfo.getUser_2().getSid(), sbid);
        int retVal = noteMsg.getStatus();
        if (retVal == 0) {
            DBUtilityAP.updateAllNotesCheckUpdate(context, cbid, loginInfo.getSettingID(), 0);
            List<GetNoteListOutput> notes = noteMsg.getData();
            for (int i = 0; i < notes.size(); i++) {
                GetNoteListOutput note = notes.get(i);

                noteMetaFromServer(note, context);
                // getPages runs on the same thread while the class lock is held; Java monitors are
                // reentrant, so this does not block. Its status is ignored, and with bNotify false
                // nothing is notified until the end of this method.
                getPages(context, note.getNote_id(), false, null);
            }
        }
        if (retVal == 0) {
            // Only this book's notes still flagged 0 are deleted; notes of other books are not
            // touched.
            DBUtilityAP.deleteAllNonUpdateNote(context, cbid, loginInfo.getSettingID());
            if (bNotify) {
                notifyAllTable(context);
            }
        }
        return retVal;
    }

    /**
     * Pulls the page list of one note, given by server id snid, with a mark and sweep limited to
     * that note's client id. Each entry goes through pageMetaFromServer, which writes content, tag
     * links and attachments only for ReadPageOutput instances.
     */
    public synchronized static int getPages(Context context, int snid, boolean bNotify, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryNoteByNoteSID(context, snid, loginInfo.getSettingID());
        int cnid = DBUtilityAP.getFieldID(cur, "cn_id");
        int noteType = DBUtilityAP.getFieldID(cur, "note_type");
        String noteName = "";
        if (noteType == 30003) {
            noteName = context.getResources().getString(R.string.conflicted_note);
        } else if (noteType == 30002) {
            noteName = context.getResources().getString(R.string.trash_note);
        } else {
            noteName = DBUtilityAP.getFieldText(cur, "note_name");
        }
        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.now_updating) + " " + context.getResources().getString(R.string.page_list);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }
        cur.close();
        PageApi pageApi = new PageApi(loginInfo.getHost());
        ReturnMessage<List<GetPageListOutput>> pageMsg = pageApi.get_list(loginInfo.getUser_2().getSid(), snid);
        int retVal = pageMsg.getStatus();
        if (retVal == 0) {
            // The reset follows a successful reply only, so a failed request deletes nothing.
            DBUtilityAP.updateAllPagesCheckUpdate(context, cnid, loginInfo.getSettingID(), 0);
            List<GetPageListOutput> pages = pageMsg.getData();
            for (int i = 0; i < pages.size(); i++) {
                GetPageListOutput page = pages.get(i);
                pageMetaFromServer(page, context);
            }
        }
        if (retVal == 0) {
            // Only pages of this note still flagged 0 are deleted.
            DBUtilityAP.deleteAllNonUpdatePage(context, cnid, loginInfo.getSettingID());
            if (bNotify) {
                notifyAllTable(context);
            }
        }
        return retVal;
    }

    /**
     * Uploads a local book, given by client id cbid. A row whose server id is 0 or more is sent as
     * an edit. A row without one is created with mk, its new server id and sync flag are written
     * back to the same client row, and the new book's notes are pulled. When no local row exists,
     * 0 is returned, and onPostExecute reports that as done.
     */
    public synchronized static int addBook(Context context, int cbid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        BookApi bookApi = new BookApi(loginInfo.getHost());
        int retVal = -100;
        Cursor cur = DBUtilityAP.queryBookByBookCID(context, cbid);
        if (cur.getCount() > 0) {
            // getFieldID's result is boxed and checked for null before the comparison; a server id
            // of exactly 0 counts as existing here.
            Integer sbid = DBUtilityAP.getFieldID(cur, "sb_id");
            if (sbid != null && sbid >= 0) {
                retVal = editBook(context, sbid, syncHandler);
            } else {
                String bookName = DBUtilityAP.getFieldText(cur, "book_name");
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.notebook) + " " + bookName;
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                ReturnMessage<BookAddOutput> bookMsg = bookApi.mk(loginInfo.getUser_2().getSid(), bookName);
                retVal = bookMsg.getStatus();
                if (retVal == 0) {
                    BookAddOutput bkOutput = bookMsg.getData();
                    // BookInfoData is built from the still-open cursor, so it carries the row's
                    // current values plus the new server id and sync flag.
                    BookInfoData bkInfoData = new BookInfoData(cur);
                    bkInfoData.setBookSID(bkOutput.getBook_id());
                    bkInfoData.setSyncDone(true);
                    DBUtilityAP.updateBookByCID(context, bkInfoData, false);
                    // Pulling notes right after creation writes locally any notes the server lists
                    // for the new book; that status does not affect retVal.
                    getNotes(context, bkOutput.getBook_id(), false, null);
                }
                cur.close();
                if (retVal == 0) {
                    notifyAllTable(context);
                }
            }

        } else {
            // Nothing to upload, so 0 is returned and the queued action counts as done.
            cur.close();
            retVal = 0;
        }
        return retVal;
    }

    /**
     * Uploads a local note, given by client id cnid. Without a server id it needs the parent
     * book's server id: when that is 0 or less no request is made, retVal stays -100, and
     * onPostExecute reports FAIL_AND_DELETE. On success the server note id is stored and the
     * note's pages are pulled. A note that already has a server id is edited instead.
     */
    public synchronized static int addNote(Context context, int cnid, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryNoteByNoteCID(context, cnid);
        if (cur.getCount() > 0) {
            Integer snid = DBUtilityAP.getFieldID(cur, "sn_id");
            if (snid == null || snid < 0) {

                String sid = loginInfo.getUser_2().getSid();
                String note_name = DBUtilityAP.getFieldText(cur, "note_name");
                String color = DBUtilityAP.getFieldText(cur, "note_color");
                // The parent book is found through the note's n_bookid client id; its cursor is
                // closed before any request.
                Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, DBUtilityAP.getFieldID(cur, "n_bookid"));
                int sbid = DBUtilityAP.getFieldID(bkCur, "sb_id");
                bkCur.close();
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.session) + "...";
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                if (sbid > 0) {
                    ReturnMessage<NoteAddOutput> noteMsg = noteApi.mk(sid, note_name, color, sbid);
                    retVal = noteMsg.getStatus();
                    if (retVal == 0) {
                        NoteAddOutput ntOutput = noteMsg.getData();
                        NoteInfoData ntInfoData = new NoteInfoData(cur);
                        ntInfoData.setNoteSID(ntOutput.getNote_id());
                        ntInfoData.setSyncDone(true);
                        DBUtilityAP.updateNoteByCID(context, ntInfoData, false);
                        // Pages are pulled with the new server note id, not the client id.
                        getPages(context, ntOutput.getNote_id(), false, null);
                    }
                }
                cur.close();
                if (retVal == 0) {
                    notifyAllTable(context);
                }
            } else {
                // editNote gets a null handler, so this path posts no upload status message.
                retVal = editNote(context, snid, null);
            }
        } else {
            cur.close();
            retVal = 0;
        }
        return retVal;
    }

    /**
     * Same flow as addNote, but the note is created with noteApi.mk_only instead of mk. The edit
     * path, the -100 result when the book has no server id, and the follow-up page pull are
     * identical.
     */
    public synchronized static int addNoteOnly(Context context, int cnid, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryNoteByNoteCID(context, cnid);
        if (cur.getCount() > 0) {
            Integer snid = DBUtilityAP.getFieldID(cur, "sn_id");
            if (snid == null || snid < 0) {

                String sid = loginInfo.getUser_2().getSid();
                String note_name = DBUtilityAP.getFieldText(cur, "note_name");
                String color = DBUtilityAP.getFieldText(cur, "note_color");
                Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, DBUtilityAP.getFieldID(cur, "n_bookid"));
                int sbid = DBUtilityAP.getFieldID(bkCur, "sb_id");
                bkCur.close();
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.session) + "...";
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                if (sbid > 0) {
                    ReturnMessage<NoteAddOutput> noteMsg = noteApi.mk_only(sid, note_name, color, sbid);
                    retVal = noteMsg.getStatus();
                    if (retVal == 0) {
                        NoteAddOutput ntOutput = noteMsg.getData();
                        NoteInfoData ntInfoData = new NoteInfoData(cur);
                        ntInfoData.setNoteSID(ntOutput.getNote_id());
                        ntInfoData.setSyncDone(true);
                        DBUtilityAP.updateNoteByCID(context, ntInfoData, false);
                        getPages(context, ntOutput.getNote_id(), false, null);
                    }
                }
                cur.close();
                if (retVal == 0) {
                    notifyAllTable(context);
                }
            } else {
                retVal = editNote(context, snid, null);
            }
        } else {
            cur.close();
            retVal = 0;
        }

        return retVal;
    }

    /**
     * Uploads a local page described by meta, which holds the client page id and an optional
     * encrypt code. A new page is converted from client XML to server XML, tagged, and created
     * under the parent note's server id. Its local images are then uploaded, the content is pushed
     * again if that changed it, and its attachments are handled. A page that has a server id is
     * edited instead. A missing row returns 0, and a parent note without a server id leaves -100.
     */
    public synchronized static int addPage(Context context, SyncParameter.AddPageMeta meta, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        int cpid = meta.cpid;
        PageApi pageApi = new PageApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryPageByPageCID(context, cpid);
        if (cur.getCount() > 0) {
            Integer spid = DBUtilityAP.getFieldID(cur, "sp_id");
            if (spid == null || spid < 0) {

                String pageName = DBUtilityAP.getFieldText(cur, "page_name");
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.note) + "...";
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                String sid = loginInfo.getUser_2().getSid();
                PageAddInput pgInput = new PageAddInput();
                pgInput.setPage_name(pageName);

                String encrypt_code = meta.encrypted_code;
                // Only a non-empty encrypt code is sent; null or "" leaves the input without one.
                if (encrypt_code != null && !encrypt_code.equals("")) {
                    pgInput.setEncrypt_code(encrypt_code);
                }

                String clientContent = DBUtilityAP.getFieldText(cur, "p_content");
                String serverContent = null;
                if (clientContent != null) {
                    // Null local content stays null and is sent that way.
                    serverContent = ServerClientXmlMap.cXmltoSXml(clientContent);
                }
                pgInput.setContent(serverContent);
                Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(context, DBUtilityAP.getFieldID(cur, "p_noteid"));
                int snid = DBUtilityAP.getFieldID(ntCur, "sn_id");
                pgInput.setNote_id(snid);
                ntCur.close();
                Cursor tagCur = DBUtilityAP.queryTagsNameByPageID(context, cpid);
                if (tagCur.getCount() > 0) {

                    // Tag names are read in cursor order into an array sized to the row count; a
                    // page with no tags gets no tag list on the input.
                    String[] tagList = new String[tagCur.getCount()];
                    tagCur.moveToFirst();
                    for (int i = 0; i < tagCur.getCount(); i++) {
                        tagList[i] = tagCur.getString(tagCur.getColumnIndex("tag_name"));
                        tagCur.moveToNext();
                    }
                    pgInput.setTag_list(tagList);
                }
                tagCur.close();

                if (snid > 0) {
                    ReturnMessage<PageAddOutput> pageMsg = pageApi.mk(sid, pgInput);
                    retVal = pageMsg.getStatus();
                    if (retVal == 0) {
                        PageAddOutput pgOutput = pageMsg.getData();

                        // Images can be uploaded only now, because add_image needs the server page
                        // id that mk has just returned.
                        String uploadImgContent = handlePageImage(context, serverContent, pgOutput.getPage_id());

                        ContentValues cv = new ContentValues();
                        cv.put("sp_id", pgOutput.getPage_id());
                        cv.put("p_content", ServerClientXmlMap.sXmltoCXml(uploadImgContent));
                        // A newly created page starts at version 1 locally. The stored content is
                        // the image-replaced XML mapped back to client form.
                        cv.put("p_ver", 1);
                        cv.put("p_sync_done", 1);
                        DBUtilityAP.updatePageByCID(context, cv, cpid, false);
                        // When image upload replaced any src, the string differs from what was
                        // sent, so the page is pushed again through editPage; editPage's status is
                        // not kept.
                        if (!uploadImgContent.equals(serverContent)) {
                            editPage(context, pgOutput.getPage_id(), null);
                        }

                        // retVal is overwritten by the attachment result. A failed attachment
                        // upload therefore makes the whole action non-zero, although the page was
                        // created and its server id stored.
                        retVal = handlePageAttach(context, pgOutput.getPage_id());

                        // This second write replaces the content stored a few lines above with the
                        // XML from before the image upload, so local file paths stay in place of
                        // server URLs.
                        if (loginInfo.getIsTrialVersion()) {
                            // trial version keeps the original content locally
                            ContentValues cv2 = new ContentValues();
                            cv2.put("p_content", ServerClientXmlMap.sXmltoCXml(serverContent));
                            DBUtilityAP.updatePageByCID(context, cv2, cpid, false);
                        }
                    }
                }
                cur.close();
                if (retVal == 0) {
                    // Only the page table is notified here, not the other tables.
                    context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
                }

            } else {
                retVal = editPage(context, spid, null);
            }
        } else {
            cur.close();
            retVal = 0;
        }

        return retVal;
    }

    /**
     * Same flow as addBook, but the book is created with bookApi.mk_only. Books that already have
     * a server id go through editBook, and a missing row returns 0.
     */
    public synchronized static int addBookOnly(Context context, int cbid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        BookApi bookApi = new BookApi(loginInfo.getHost());
        int retVal = -100;
        Cursor cur = DBUtilityAP.queryBookByBookCID(context, cbid);
        if (cur.getCount() > 0) {
            Integer sbid = DBUtilityAP.getFieldID(cur, "sb_id");
            if (sbid != null && sbid >= 0) {
                retVal = editBook(context, sbid, syncHandler);
            } else {
                String bookName = DBUtilityAP.getFieldText(cur, "book_name");
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.notebook) + " " + bookName;
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                ReturnMessage<BookAddOutput> bookMsg = bookApi.mk_only(loginInfo.getUser_2().getSid(), bookName);
                retVal = bookMsg.getStatus();
                if (retVal == 0) {
                    BookAddOutput bkOutput = bookMsg.getData();
                    BookInfoData bkInfoData = new BookInfoData(cur);
                    bkInfoData.setBookSID(bkOutput.getBook_id());
                    bkInfoData.setSyncDone(true);
                    DBUtilityAP.updateBookByCID(context, bkInfoData, false);
                    getNotes(context, bkOutput.getBook_id(), false, null);
                }
                cur.close();
                if (retVal == 0) {
                    notifyAllTable(context);
                }
            }

        } else {
            cur.close();
            retVal = 0;
        }
        return retVal;
    }

    /**
     * Uploads a local task, looked up by its task id string, with its description and completion
     * state. The server answers with the page that holds the task and that page's new version.
     * That version is copied onto the local page, whose p_ver is what editPage later sends. A
     * missing task leaves -100.
     */
    public synchronized static int addTask(Context context, String taskID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryTodoByTaskID(context, taskID);
        if (cur.getCount() > 0) {
            boolean isFinished = DBUtilityAP.getFieldID(cur, "todo_is_complete") > 0 ? true : false;
            String desp = DBUtilityAP.getFieldText(cur, "todo_description");

            if (syncHandler != null) {
                String status = context.getResources().getString(R.string.now_uploading_task);
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
            }

            TaskApi taskApi = new TaskApi(loginInfo.getHost());
            String sid = loginInfo.getUser_2().getSid();
            ReturnMessage<TaskSetOutput> taskMsg = taskApi.mk(sid, taskID, desp, isFinished);
            retVal = taskMsg.getStatus();
            if (retVal == 0) {
                TaskSetOutput output = taskMsg.getData();
                int spid = output.getPage_id();
                int ver = output.getVer();
                Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID());
                if (pgCur.getCount() > 0) {
                    PageInfoData pgInfo = new PageInfoData(pgCur);
                    pgInfo.setVer(ver);
                    // Only the version is changed on the PageInfoData built from the page row; the
                    // update is keyed by server id and sends no notification.
                    DBUtilityAP.updatePageBySID(context, pgInfo, false);
                }
                pgCur.close();
            }
        }
        cur.close();
        return retVal;
    }

    /**
     * Uploads a local calendar event by its calendar id. The stored start and end are millisecond
     * numbers kept as text. They are formatted as yyyy-MM-dd for all-day events and as yyyy-MM-dd
     * HH:mm otherwise, in the device time zone. On success the owning page's version is stored, as
     * in addTask. A missing event leaves -100.
     */
    public synchronized static int addCalendar(Context context, String calendarID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryCalendarByCalID(context, calendarID);
        if (cur.getCount() > 0) {
            if (syncHandler != null) {
                String status = context.getResources().getString(R.string.now_uploading_calendar);
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
            }

            SimpleDateFormat sdf;
            if (DBUtilityAP.getFieldID(cur, "c_all_day") > 0) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            }
            CalendarSetInput input = new CalendarSetInput();
            // Long.valueOf parses the stored text, so starttime and endtime must hold decimal
            // milliseconds; any other text throws NumberFormatException.
            String start_date = sdf.format(new Date(Long.valueOf(DBUtilityAP.getFieldText(cur, "starttime"))));
            String end_date = sdf.format(new Date(Long.valueOf(DBUtilityAP.getFieldText(cur, "endtime"))));

            input.setStart_date(start_date);
            input.setEnd_date(end_date);
            input.setDesc(DBUtilityAP.getFieldText(cur, "descript"));
            input.setCalendar_id(DBUtilityAP.getFieldText(cur, "c_calendar_id"));
            input.setAll_day(DBUtilityAP.getFieldID(cur, "c_all_day") > 0 ? true : false);
            CalendarApi calendarApi = new CalendarApi(loginInfo.getHost());
            String sid = loginInfo.getUser_2().getSid();
            ReturnMessage<CalendarSetOutput> calendarMsg = calendarApi.mk(sid, input);
            retVal = calendarMsg.getStatus();
            if (retVal == 0) {
                CalendarSetOutput output = calendarMsg.getData();
                int spid = output.getPage_id();
                int ver = output.getVer();
                String[] projection = new String[] {
                    "p_settingID"
                };
                // Only p_settingID is projected, because the version update is keyed by the server
                // page id together with the row's own setting id.
                Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID(), projection);
                if (pgCur.getCount() > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("p_ver", ver);
                    // The update sends no notification; only p_ver changes.
                    DBUtilityAP.updatePageBySID(context, cv, spid, DBUtilityAP.getFieldID(pgCur, "p_settingID"), false);
                }
                pgCur.close();
            }
        }
        cur.close();
        return retVal;
    }

    /**
     * Sends the sort order of every book in this setting as pairs of server id and book_sort.
     * Success notifies all tables, and no local row changes.
     */
    public synchronized static int sortBook(Context context, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        int settingID = loginInfo.getSettingID();
        BookApi bookApi = new BookApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryAllBooksCursor(context, settingID);
        ArrayList<SortInput> list = new ArrayList<SortInput>();
        cur.moveToFirst();
        // An empty cursor already reports isAfterLast, so the loop adds nothing and an empty list
        // is still sent.
        while (!cur.isAfterLast()) {
            SortInput input = new SortInput();
            input.setId(cur.getInt(cur.getColumnIndex("sb_id")));
            input.setSort(cur.getInt(cur.getColumnIndex("book_sort")));
            list.add(input);
            cur.moveToNext();
        }
        cur.close();
        ReturnMessage<?> bookMsg = bookApi.sort(loginInfo.getUser_2().getSid(), list);
        int retVal = bookMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Same as sortBook for the notes of one book given by client id cbid, sending sn_id and
     * note_sort pairs.
     */
    public synchronized static int sortNote(Context context, Handler syncHandler, int cbid) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryNotesCursorByBookID(context, cbid);
        ArrayList<SortInput> list = new ArrayList<SortInput>();
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            SortInput input = new SortInput();
            input.setId(cur.getInt(cur.getColumnIndex("sn_id")));
            input.setSort(cur.getInt(cur.getColumnIndex("note_sort")));
            list.add(input);
            cur.moveToNext();
        }
        cur.close();
        ReturnMessage<?> noteMsg = noteApi.sort(loginInfo.getUser_2().getSid(), list);
        int retVal = noteMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Same as sortBook for the pages of one note given by client id cnid, sending sp_id and p_sort
     * pairs.
     */
    public synchronized static int sortPage(Context context, Handler syncHandler, int cnid) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        PageApi pageApi = new PageApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryPageCursorByNoteID(context, cnid);
        ArrayList<SortInput> list = new ArrayList<SortInput>();
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            SortInput input = new SortInput();
            input.setId(cur.getInt(cur.getColumnIndex("sp_id")));
            input.setSort(cur.getInt(cur.getColumnIndex("p_sort")));
            list.add(input);
            cur.moveToNext();
        }
        cur.close();
        ReturnMessage<?> pageMsg = pageApi.sort(loginInfo.getUser_2().getSid(), list);
        int retVal = pageMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Asks the server to move note snid into book sbid, both server ids. No local row is written
     * here; success only notifies observers.
     */
    public synchronized static int moveNote(Context context, Handler syncHandler, int snid, int sbid) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        ReturnMessage<?> noteMsg = noteApi.move(loginInfo.getUser_2().getSid(), snid, sbid);
        int retVal = noteMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Moves server page spid into server note snid. As with moveNote, only a notification follows
     * success.
     */
    public synchronized static int movePage(Context context, Handler syncHandler, int spid, int snid) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        PageApi pageApi = new PageApi(loginInfo.getHost());
        ReturnMessage<?> pageMsg = pageApi.move(loginInfo.getUser_2().getSid(), spid, snid);
        int retVal = pageMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Restores server page spid on the server. The local tables are not written here, only
     * notified on success.
     */
    public synchronized static int restorePage(Context context, int spid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        PageApi pageApi = new PageApi(loginInfo.getHost());
        ReturnMessage<?> pageMsg = pageApi.restore(loginInfo.getUser_2().getSid(), spid);
        int retVal = pageMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Pushes a book's name and co-author list. Each co-author row becomes a CoAuthor carrying the
     * share member's name for its uid and the share type converted by Authority.getServerAuth.
     * Success marks the row synced and notifies all tables; a missing book returns 0.
     */
    public synchronized static int editBook(Context context, int sbid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        int settingID = loginInfo.getSettingID();
        // Trial mode replaces settingID with the Settings_ID of the trial settings row. shareBook,
        // editNote, editPage and handlePageAttach make the same swap.
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
            settingCur.close();
        }
        BookApi bookApi = new BookApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryBookByBookSID(context, sbid, settingID);
        if (cur.getCount() > 0) {
            int cbid = DBUtilityAP.getFieldID(cur, "cb_id");
            String sid = loginInfo.getUser_2().getSid();
            String bookName = DBUtilityAP.getFieldText(cur, "book_name");
            if (syncHandler != null) {
                String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.notebook) + "...";
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
            }

            List<CoAuthor> list = new ArrayList<CoAuthor>();
            Cursor coCur = DBUtilityAP.queryCoAuthorByBookCID(context, cbid);
            // The co-author list is rebuilt from the local table on every call, so the server
            // receives every local co-author, not only the changed ones.
            coCur.moveToFirst();
            while (!coCur.isAfterLast()) {
                CoAuthor coAuthor = new CoAuthor();
                int uid = coCur.getInt(coCur.getColumnIndex("coAuthor_uid"));
                int shareType = Authority.getServerAuth(coCur.getInt(coCur.getColumnIndex("coAuthor_share_type")));
                coAuthor.setUser_name(DBUtilityAP.queryShareMemberNameByUID(context, uid, settingID));
                coAuthor.setShareType(shareType);
                list.add(coAuthor);
                coCur.moveToNext();
            }
            coCur.close();
            BookEditInput input = new BookEditInput();
            input.setBook_name(bookName);
            input.setCoauthor_list(list);
            ReturnMessage<?> bookMsg = bookApi.edit(sid, sbid, input);
            int retVal = bookMsg.getStatus();
            if (retVal == 0) {
                // Built from the book cursor before it is closed, with only the sync flag changed.
                BookInfoData bkInfo = new BookInfoData(cur);
                bkInfo.setSyncDone(true);
                DBUtilityAP.updateBookByCID(context, bkInfo, false);
            }
            cur.close();
            if (retVal == 0) {
                notifyAllTable(context);
            }
            return retVal;
        }
        cur.close();
        return 0;
    }

    /**
     * Sends only the co-author list of a book, through the share call, built the same way as in
     * editBook; the book name is not set on the input. Success marks the row synced, and a missing
     * book returns 0.
     */
    public synchronized static int shareBook(Context context, int sbid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        int settingID = loginInfo.getSettingID();
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
            settingCur.close();
        }
        BookApi bookApi = new BookApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryBookByBookSID(context, sbid, settingID);
        if (cur.getCount() > 0) {
            int cbid = DBUtilityAP.getFieldID(cur, "cb_id");
            String sid = loginInfo.getUser_2().getSid();
            if (syncHandler != null) {
                String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.notebook) + "...";
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
            }

            List<CoAuthor> list = new ArrayList<CoAuthor>();
            Cursor coCur = DBUtilityAP.queryCoAuthorByBookCID(context, cbid);
            coCur.moveToFirst();
            while (!coCur.isAfterLast()) {
                CoAuthor coAuthor = new CoAuthor();
                int uid = coCur.getInt(coCur.getColumnIndex("coAuthor_uid"));
                int shareType = Authority.getServerAuth(coCur.getInt(coCur.getColumnIndex("coAuthor_share_type")));
                coAuthor.setUser_name(DBUtilityAP.queryShareMemberNameByUID(context, uid, settingID));
                coAuthor.setShareType(shareType);
                list.add(coAuthor);
                coCur.moveToNext();
            }
            coCur.close();
            BookEditInput input = new BookEditInput();
            input.setCoauthor_list(list);
            // The reply data is not read; only the status decides the local update.
            ReturnMessage<?> bookMsg = bookApi.share(sid, sbid, input);
            int retVal = bookMsg.getStatus();
            if (retVal == 0) {
                BookInfoData bkInfo = new BookInfoData(cur);
                bkInfo.setSyncDone(true);
                DBUtilityAP.updateBookByCID(context, bkInfo, false);
            }
            cur.close();
            if (retVal == 0) {
                notifyAllTable(context);
            }
            return retVal;
        }
        cur.close();
        return 0;
    }

    /**
     * Pushes a note's name and color by server id snid, looking the note up under the trial
     * settings row in trial mode. Success marks the local row synced and notifies all tables; a
     * missing note returns 0.
     */
    public synchronized static int editNote(Context context, int snid, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        int settingID = loginInfo.getSettingID();
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
            settingCur.close();
        }

        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryNoteByNoteSID(context, snid, settingID);
        if (cur.getCount() > 0) {
            String sid = loginInfo.getUser_2().getSid();
            String noteName = DBUtilityAP.getFieldText(cur, "note_name");
            String noteColor = DBUtilityAP.getFieldText(cur, "note_color");
            if (syncHandler != null) {
                String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.notebook) + "...";
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
            }
            ReturnMessage<?> noteMsg = noteApi.edit(sid, snid, noteName, noteColor);
            retVal = noteMsg.getStatus();
            if (retVal == 0) {
                NoteInfoData ntInfoData = new NoteInfoData(cur);
                ntInfoData.setSyncDone(true);
                DBUtilityAP.updateNoteByCID(context, ntInfoData, false);
            }
            cur.close();
            if (retVal == 0) {
                notifyAllTable(context);
            }
        } else {
            cur.close();
            retVal = 0;
        }
        return retVal;
    }

    /**
     * Pushes a page's name, content, tags, parent note and local version. The content is mapped to
     * server XML and its local images are uploaded first, so the content sent already points at
     * server URLs. Status 0 stores the returned version, the sync flag and the sent content, then
     * handles attachments, whose status replaces retVal. Status 208 sets only the sync flag and is
     * returned as is. A parent note without a server id leaves -100, and a missing page returns 0.
     */
    public synchronized static int editPage(Context context, int spid, Handler syncHandler) {

        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        PageApi pageApi = new PageApi(loginInfo.getHost());
        int settingID = loginInfo.getSettingID();
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
            settingCur.close();
        }
        Cursor cur = DBUtilityAP.queryPageByPageSID(context, spid, settingID);
        if (cur.getCount() > 0) {
            String sid = loginInfo.getUser_2().getSid();
            int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
            String pageName = DBUtilityAP.getFieldText(cur, "page_name");
            PageEditInput pgInput = new PageEditInput();
            pgInput.setPage_name(pageName);
            if (syncHandler != null) {
                String status = context.getResources().getString(R.string.now_uploading) + " " + context.getResources().getString(R.string.notebook) + "...";
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
            }

            String clientContent = DBUtilityAP.getFieldText(cur, "p_content");
            String serverContent = null;
            if (clientContent != null) {
                serverContent = ServerClientXmlMap.cXmltoSXml(clientContent);
                // handlePageImage runs only for non-null content; this path can call it before the
                // request because spid is already known.
                serverContent = handlePageImage(context, serverContent, spid);
            }

            Cursor tagCur = DBUtilityAP.queryTagsNameByPageID(context, cpid);
            if (tagCur.getCount() > 0) {
                String[] tagList = new String[tagCur.getCount()];
                tagCur.moveToFirst();
                for (int i = 0; i < tagCur.getCount(); i++) {
                    tagList[i] = tagCur.getString(tagCur.getColumnIndex("tag_name"));
                    tagCur.moveToNext();
                }
                pgInput.setTag_list(tagList);
            }
            tagCur.close();

            pgInput.setContent(serverContent);
            Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(context, DBUtilityAP.getFieldID(cur, "p_noteid"));
            int snid = DBUtilityAP.getFieldID(ntCur, "sn_id");
            pgInput.setNote_id(snid);
            // The local p_ver goes out with the edit; addTask, addCalendar, checkTask, editTask
            // and editCalendar update it from their server replies.
            pgInput.setVer(DBUtilityAP.getFieldID(cur, "p_ver"));
            ntCur.close();

            Log.d("ServerClientXmlMap", "clientContent " + clientContent);
            Log.d("ServerClientXmlMap", "serverContent" + serverContent);

            if (snid > 0) {
                ReturnMessage<PageEditOutput> pageMsg = pageApi.edit(sid, spid, pgInput);
                retVal = pageMsg.getStatus();
                if (retVal == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("p_ver", pageMsg.getData().getVersion());
                    cv.put("p_sync_done", 1);
                    // Content, when sent, is stored converted back from serverContent. The local
                    // copy then holds the server image URLs that handlePageImage put in, not the
                    // local paths.
                    if (serverContent != null) {
                        cv.put("p_content", ServerClientXmlMap.sXmltoCXml(serverContent));
                    }
                    DBUtilityAP.updatePageByCID(context, cv, cpid, false);
                    retVal = handlePageAttach(context, spid);
                } else if (retVal == 208) {
                    // collision: mark the page as synced anyway
                    ContentValues cv = new ContentValues();
                    // Version and content stay as they were locally; retVal keeps 208, which
                    // onPostExecute reports as SYNC_STATUS_COLLISION.
                    cv.put("p_sync_done", 1);
                    DBUtilityAP.updatePageByCID(context, cv, cpid, false);
                }
            }
            cur.close();
            if (retVal == 0) {
                context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
            }
        } else {
            cur.close();
            retVal = 0;
        }

        return retVal;
    }

    public synchronized static int checkTask(Context context, String taskID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryTodoByTaskID(context, taskID);
        if (cur.getCount() > 0) {
            boolean isFinished = DBUtilityAP.getFieldID(cur, "todo_is_complete") > 0 ? true : false;
            // The null argument is passed through to contentEditTask as given.
            TodoUtility.contentEditTask(context, taskID, isFinished, null);

            TaskApi taskApi = new TaskApi(loginInfo.getHost());
            String sid = loginInfo.getUser_2().getSid();
            ReturnMessage<TaskSetOutput> taskMsg = taskApi.set(sid, taskID, isFinished);
            retVal = taskMsg.getStatus();
            if (retVal == 0) {
                TaskSetOutput output = taskMsg.getData();
                int spid = output.getPage_id();
                int ver = output.getVer();
                Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID());
                if (pgCur.getCount() > 0) {
                    PageInfoData pgInfo = new PageInfoData(pgCur);
                    pgInfo.setVer(ver);
                    DBUtilityAP.updatePageBySID(context, pgInfo, false);
                }
                pgCur.close();
            }
        }
        cur.close();
        return retVal;
    }

    /**
     * Sends a task's completion state and description with taskApi.edit. The page version from the
     * reply is stored as in addTask, and a missing task leaves -100.
     */
    public synchronized static int editTask(Context context, String taskID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryTodoByTaskID(context, taskID);
        if (cur.getCount() > 0) {
            boolean isFinished = DBUtilityAP.getFieldID(cur, "todo_is_complete") > 0 ? true : false;
            String desc = DBUtilityAP.getFieldText(cur, "todo_description");

            TaskApi taskApi = new TaskApi(loginInfo.getHost());
            String sid = loginInfo.getUser_2().getSid();
            ReturnMessage<TaskSetOutput> taskMsg = taskApi.edit(sid, taskID, isFinished, desc);
            retVal = taskMsg.getStatus();
            if (retVal == 0) {
                TaskSetOutput output = taskMsg.getData();
                int spid = output.getPage_id();
                int ver = output.getVer();
                Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID());
                if (pgCur.getCount() > 0) {
                    PageInfoData pgInfo = new PageInfoData(pgCur);
                    pgInfo.setVer(ver);
                    DBUtilityAP.updatePageBySID(context, pgInfo, false);
                }
                pgCur.close();
            }
        }
        cur.close();
        return retVal;
    }

    /**
     * Sends a calendar event with calendarApi.edit. Here the dates are always formatted with hours
     * and minutes, and the all-day flag goes separately on the input. On success the owning page's
     * version is stored; a missing event leaves -100.
     */
    public synchronized static int editCalendar(Context context, String calendarID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryCalendarByCalID(context, calendarID);
        if (cur.getCount() > 0) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            CalendarSetInput input = new CalendarSetInput();
            String start_date = sdf.format(new Date(Long.valueOf(DBUtilityAP.getFieldText(cur, "starttime"))));
            String end_date = sdf.format(new Date(Long.valueOf(DBUtilityAP.getFieldText(cur, "endtime"))));
            input.setStart_date(start_date);
            input.setEnd_date(end_date);
            input.setDesc(DBUtilityAP.getFieldText(cur, "descript"));
            input.setCalendar_id(DBUtilityAP.getFieldText(cur, "c_calendar_id"));
            input.setAll_day(DBUtilityAP.getFieldID(cur, "c_all_day") > 0 ? true : false);
            CalendarApi calendarApi = new CalendarApi(loginInfo.getHost());
            String sid = loginInfo.getUser_2().getSid();
            ReturnMessage<CalendarSetOutput> calendarMsg = calendarApi.edit(sid, input);
            retVal = calendarMsg.getStatus();
            if (retVal == 0) {
                CalendarSetOutput output = calendarMsg.getData();
                int spid = output.getPage_id();
                int ver = output.getVer();
                Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID());
                if (pgCur.getCount() > 0) {
                    PageInfoData pgInfo = new PageInfoData(pgCur);
                    pgInfo.setVer(ver);
                    DBUtilityAP.updatePageBySID(context, pgInfo, false);
                }
                pgCur.close();
            }
        }
        cur.close();
        return retVal;
    }

    /**
     * Removes server book sbid on the server. No local row is deleted here, and only a
     * notification follows success.
     */
    public synchronized static int removeBook(Context context, int sbid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.remove_book);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }
        BookApi bookApi = new BookApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
        ReturnMessage<?> bookMsg = bookApi.rm(sid, sbid);
        int retVal = bookMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Removes server note snid on the server. Local rows are not deleted here, only notified on
     * success.
     */
    public synchronized static int removeNote(Context context, int snid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.remove_note);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
        ReturnMessage<?> noteMsg = noteApi.rm(sid, snid);
        int retVal = noteMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Empties the trash on the server. Local rows are left as they are and only notified on
     * success.
     */
    public synchronized static int clearTrash(Context context, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.clear_trash);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
        ReturnMessage<?> noteMsg = noteApi.clear_trash(sid);
        int retVal = noteMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Removes server page spid on the server. The local row stays, and success only notifies
     * observers.
     */
    public synchronized static int removePage(Context context, int spid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.remove_page);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }

        PageApi pageApi = new PageApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
        ReturnMessage<?> pageMsg = pageApi.rm(sid, spid);
        int retVal = pageMsg.getStatus();
        if (retVal == 0) {
            notifyAllTable(context);
        }
        return retVal;
    }

    /**
     * Reads one page in full by server id. The ReadPageOutput reply is the type for which
     * pageMetaFromServer also writes content, tag links and attachments. bNotify controls only the
     * page-table notification.
     */
    public synchronized static int readPage(Context context, boolean bNotify, int spid, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();

        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }

        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.read_page);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }

        PageApi pageApi = new PageApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();

        ReturnMessage<ReadPageOutput> pageMsg = pageApi.read(sid, spid);
        int retVal = pageMsg.getStatus();
        if (retVal == 0) {
            ReadPageOutput pgOutput = pageMsg.getData();
            pageMetaFromServer(pgOutput, context);
        }
        if (retVal == 0 && bNotify) {
            context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
        }
        return retVal;
    }

    /**
     * Same as readPage, but the meta's encrypt code is passed with the read. onPostExecute uses
     * the meta's spid to label the done, connect-error and password-error messages.
     */
    public synchronized static int readPageWithEncryptCode(Context context, boolean bNotify, SyncParameter.ReadPageMeta meta, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();

        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }

        if (syncHandler != null) {
            String status = context.getResources().getString(R.string.read_page);
            Message msg = new Message();
            msg.what = Parameter.SYNC_STATUS_UPDATE;
            msg.obj = status;
            syncHandler.sendMessage(msg);
        }

        int spid = meta.spid;
        String encrypt_code = meta.encrypt_code;

        PageApi pageApi = new PageApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();

        ReturnMessage<ReadPageOutput> pageMsg = pageApi.readWithEncryptCode(sid, spid, encrypt_code);
        int retVal = pageMsg.getStatus();
        if (retVal == 0) {
            ReadPageOutput pgOutput = pageMsg.getData();
            pageMetaFromServer(pgOutput, context);
        }
        if (retVal == 0 && bNotify) {
            context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
        }
        Log.d("Dana", "status:" + retVal);

        return retVal;
    }

    /**
     * Same tag mark and sweep as loginDumpMeta. After each tag is stored,
     * its page map is rebuilt through getTagPageList, one request per tag.
     */
    public synchronized static int getTagList(Context context, boolean bNotify, Handler syncHandler) {
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        TagApi tagApi = new TagApi(loginInfo.getHost());
        ReturnMessage<List<GetTagListOutput>> tagMsg = tagApi.list(loginInfo.getUser_2().getSid());
        int retVal = tagMsg.getStatus();
        if (retVal == 0) {
            List<GetTagListOutput> tagList = tagMsg.getData();
            DBUtilityAP.updateAllTagCheckUpdate(context, loginInfo.getSettingID(), 0);
            for (int i = 0; i < tagList.size(); i++) {
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.update_tag) + "\n" + i + "/" + tagList.size() + " ...";
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                GetTagListOutput tag = tagList.get(i);
                ContentValues cv = new ContentValues();
                if (tag.getTag_name().equals("")) {
                    cv.put("tag_name", " ");
                } else {
                    cv.put("tag_name", tag.getTag_name());
                }
                cv.put("st_id", tag.getTag_id());
                cv.put("tag_setting_id", loginInfo.getSettingID());
                cv.put("tag_check_update", 1);
                cv.put("tag_user_id", tag.getTag_user_id());
                cv.put("page_number", tag.getTag_page_number());
                if (DBUtilityAP.updateTagBySID(context, tag.getTag_id(), loginInfo.getSettingID(), cv) <= 0) {
                    DBUtilityAP.insertTag(context, cv);
                }
                Log.d("getTagList", "tag id: " + tag.getTag_id());
                // Each tag's page links are rebuilt right after the tag row is written, with
                // bNotify true, so the page-tag map URI is notified once per tag whose request
                // succeeds; the returned status is ignored.
                getTagPageList(context, tag.getTag_id(), true, null);

            }
            // The sweep runs after the loop, once every tag still on the server has been
            // re-flagged.
            DBUtilityAP.deleteAllNonUpdateTag(context, loginInfo.getSettingID());
        }
        if (retVal == 0 && bNotify) {
            context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);
        }
        return retVal;
    }

    /**
     * Rebuilds the page links of one tag from the server. The tag must exist locally with a client
     * id above 0, or no request is made and -100 is returned. The user id stored with the tag is
     * sent along. With a non-null page list, every existing link of the tag is deleted, then one
     * link is inserted for each listed page found locally; listed pages that are not local get no
     * link.
     */
    public synchronized static int getTagPageList(Context context, int stid, boolean bNotify, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            String sid = loginInfo.getUser_2().getSid();
            TagApi tagApi = new TagApi(loginInfo.getHost());
            // Both lookups use the server tag id and current setting; the client id gates the
            // request and the user id is sent with it.
            int ctid = DBUtilityAP.queryTagIDbyTagSID(context, stid, settingID);
            int sharedUID = DBUtilityAP.queryUserIDbyTagSID(context, stid, settingID);
            if (ctid > 0) {
                ReturnMessage<List<GetTagPageOutput>> msg = tagApi.get_page(sid, stid, sharedUID);
                retVal = msg.getStatus();
                if (retVal == 0) {
                    List<GetTagPageOutput> pages = msg.getData();
                    // A null list leaves the existing links untouched, while an empty list deletes
                    // them all.
                    if (pages != null) {
                        DBUtilityAP.deleteTagMapByTagCID(context, ctid);
                        for (int i = 0; i < pages.size(); i++) {
                            GetTagPageOutput page = pages.get(i);
                            int spid = page.getPage_id();
                            String[] projection = new String[] {
                                "cp_id"
                            };
                            Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, settingID, projection);
                            if (pgCur.getCount() > 0) {
                                int cpid = DBUtilityAP.getFieldID(pgCur, "cp_id");
                                DBUtilityAP.insertTagMap(context, ctid, cpid);
                            }
                            pgCur.close();
                        }
                    }
                }
            }

        }
        if (retVal == 0 && bNotify) {
            context.getContentResolver().notifyChange(QNoteProvider.uriPageTagMap, null);
        }
        return retVal;
    }

    /**
     * Pulls one month of events, given as year and month in meta, and applies a mark and sweep
     * over that month. The window starts at 00:00 on the 1st and ends one calendar month later, so
     * month 4 runs to 00:00 on the 1st of month 5. Returns the server status.
     */
    public synchronized static int getCalendarByMonth(Context context, boolean bNotify, SyncParameter.CalendarSyncMeta meta, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            String sid = loginInfo.getUser_2().getSid();
            CalendarApi cApi = new CalendarApi(loginInfo.getHost());
            CalendarQueryInput cqInput = new CalendarQueryInput();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Calendar calendar = Calendar.getInstance();
            try {
                // If parsing fails, the error is logged and the calendar keeps the current time,
                // so the window starts now and ends one month later.
                Date start_date = sdf.parse(meta.year + "-" + meta.month + "-01 00:00");
                calendar.setTime(start_date);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
            long start_time = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            long end_time = calendar.getTimeInMillis();
            ReturnMessage<List<CalendarQueryOutput>> msg = cApi.query_by_month(sid, cqInput, meta.year, meta.month);
            retVal = msg.getStatus();
            if (retVal == 0) {
                List<CalendarQueryOutput> cList = msg.getData();
                // The reset and sweep follow the calendar step of loginDumpMeta with this month as
                // the window; events whose page is not local are skipped.
                DBUtilityAP.updateTimeCalendarCheckUpdate(context, 0, start_time, end_time, loginInfo.getSettingID());
                for (int i = 0; i < cList.size(); i++) {

                    CalendarQueryOutput cqOutput = cList.get(i);
                    String[] projection = new String[] {
                        "cp_id"
                    };
                    Cursor cur = DBUtilityAP.queryPageByPageSID(context, cqOutput.getPage_id(), settingID, projection);
                    if (cur.getCount() > 0) {
                        int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
                        ContentValues cv = new ContentValues();
                        cv.put("pageid", cpid);
                        cv.put("starttime", cqOutput.getStart_time());
                        cv.put("endtime", cqOutput.getEnd_time());
                        cv.put("descript", cqOutput.getDescription());
                        cv.put("c_calendar_id", cqOutput.getCalendar_id());
                        cv.put("c_all_day", cqOutput.getAll_day() ? 1 : 0);
                        cv.put("c_check_update", 1);
                        if (DBUtilityAP.updateCalendarByCalID(context, cv, cqOutput.getCalendar_id(), cpid) <= 0) {
                            DBUtilityAP.insertCalendar(context, cv, false);
                        }
                    }
                    cur.close();
                }
                DBUtilityAP.deleteAllNonUpdateCalendar(context, loginInfo.getSettingID());

            }
        }
        return retVal;

    }

    /**
     * Requests a public link for server page spid and stores the returned link string on the local
     * page row, updating it by client id with bNotify. Without a user or session id nothing is
     * sent and -100 is returned.
     */
    public synchronized static int publicPage(Context context, int spid, boolean bNotify, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            PageApi pageApi = new PageApi(loginInfo.getHost());
            if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
                ReturnMessage<String> msg = pageApi.public_link(loginInfo.getUser_2().getSid(), spid);
                retVal = msg.getStatus();
                if (retVal == 0) {
                    // The page row is read into PageInfoData and the cursor is closed before the
                    // update.
                    Cursor cur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID());
                    PageInfoData pgInfo = new PageInfoData(cur);
                    cur.close();
                    pgInfo.setPublicLink(msg.getData());
                    DBUtilityAP.updatePageByCID(context, pgInfo, bNotify);
                }
            }
        }
        return retVal;
    }

    /**
     * Same as publicPage, with a password passed to the link request.
     */
    public synchronized static int publicPageWithPassword(Context context, int spid, boolean bNotify, Handler syncHandler, String password) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            PageApi pageApi = new PageApi(loginInfo.getHost());
            if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
                ReturnMessage<String> msg = pageApi.public_link_with_password(loginInfo.getUser_2().getSid(), spid, password);
                retVal = msg.getStatus();
                if (retVal == 0) {
                    Cursor cur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID());
                    PageInfoData pgInfo = new PageInfoData(cur);
                    cur.close();
                    pgInfo.setPublicLink(msg.getData());
                    DBUtilityAP.updatePageByCID(context, pgInfo, bNotify);
                }
            }
        }
        return retVal;
    }

    /**
     * Asks the server to make page spid private and returns its status; the local row is not
     * written here.
     */
    public synchronized static int privatePage(Context context, int spid, boolean bNotify, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            PageApi pageApi = new PageApi(loginInfo.getHost());
            if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
                ReturnMessage<?> msg = pageApi.private_link(loginInfo.getUser_2().getSid(), spid);
                retVal = msg.getStatus();
            }
        }
        return retVal;
    }

    /**
     * Returns the server's network info, or null when there is no user or session id or the status
     * is not 0.
     */
    public synchronized static GetSysNetworkOutput getSysNetwork(Context context, Handler syncHandler) {
        GetSysNetworkOutput networkOutput = null;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            SysApi sysApi = new SysApi(loginInfo.getHost());
            if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
                ReturnMessage<GetSysNetworkOutput> msg = sysApi.network(loginInfo.getUser_2().getSid());
                if (msg.getStatus() == 0) {
                    networkOutput = msg.getData();
                }
            }
        }
        return networkOutput;
    }

    /**
     * Sends the device's default locale as the server language, mapped by LocaleUtility from its
     * Locale.toString() form such as en_US.
     */
    public synchronized static int setLang(Context context, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            LangApi api = new LangApi(loginInfo.getHost());
            if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
                String localeString = LocaleUtility.getNotestationLang(Locale.getDefault().toString());
                ReturnMessage<?> msg = api.setLang(loginInfo.getUser_2().getSid(), localeString);
                retVal = msg.getStatus();
            }
        }
        return retVal;
    }

    /**********************************************************************************************
     * 
     * Qnote Sync DB logic
     */

    private static boolean bookMetaFromServer(DumpBookMetaOutput bkOutput, Context context) {
        // Applies one server book to the local tables. A book whose enable value is 0 is deleted
        // together with its notes and pages. Otherwise it is updated by server id or inserted, and
        // its co-author rows are replaced. Returns true once login info was found.
        boolean bSyncSuccess = false;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();

            // A null enable value counts as enabled; only an explicit 0 deletes.
            if (bkOutput.getEnable() != null && bkOutput.getEnable() == 0) {
                Cursor cur = DBUtilityAP.queryBookByBookSID(context, bkOutput.getBook_id(), settingID);
                if (cur.getCount() > 0) {
                    int cbid = DBUtilityAP.getFieldID(cur, "cb_id");
                    // page => note => book
                    DBUtilityAP.deletePageByBookCID(context, cbid);
                    DBUtilityAP.deleteNoteByBookCID(context, cbid);
                    DBUtilityAP.deleteBookByBookCID(context, cbid);
                }
                cur.close();
                bSyncSuccess = true;
            } else {
                BookInfoData bkInfoData = new BookInfoData();
                bkInfoData.setBookSID(bkOutput.getBook_id());
                bkInfoData.setBookName(bkOutput.getBook_name());
                bkInfoData.setBookCreateTime(bkOutput.getCreate_time().toString());
                bkInfoData.setBookUpdateTime(bkOutput.getUpdate_time().toString());
                bkInfoData.setAuthority(Authority.covertAuthfromServer(bkOutput.getAuthority()));
                bkInfoData.setSettingID(settingID);
                bkInfoData.setBookType(bkOutput.getBook_type());
                bkInfoData.setSyncDone(true);
                // Books of type 60001 always get sort -1, whatever sort the server sent; other
                // books keep the server's value.
                if (bkInfoData.getBookType() == 60001) {
                    bkInfoData.setBookSort(-1);
                } else {
                    bkInfoData.setBookSort(bkOutput.getSort());
                }
                bkInfoData.setVer(bkOutput.getVer());
                bkInfoData.setBookCreator(bkOutput.getCreator());
                // the default flag is kept only for books with server authority 40001
                if (bkOutput.getIs_default() && bkOutput.getAuthority() == 40001) {
                    bkInfoData.setIsDefault(bkOutput.getIs_default());
                }
                // The update check flag marks the row as seen in this pass, so the sweep in
                // getBooks keeps it.
                bkInfoData.setUpdateCheck(true);
                // A result of 0 or less means no row matched the server id, so the book is
                // inserted.
                if (DBUtilityAP.updateBookBySID(context, bkInfoData, false) <= 0) {
                    DBUtilityAP.insertBookTable(context, bkInfoData, false);
                }

                // The book is queried again by server id for its client id, which is needed
                // whether the row was just updated or inserted.
                Cursor bkCur = DBUtilityAP.queryBookByBookSID(context, bkOutput.getBook_id(), settingID);
                int clientBookID = DBUtilityAP.getFieldID(bkCur, "cb_id");
                bkCur.close();

                List<CoAuthor> coAuthorList = bkOutput.getCoAuthorList();
                // Existing co-authors are deleted before the new list is inserted, so an empty
                // server list leaves the book with none.
                DBUtilityAP.deleteCoAuthorByBookCID(context, clientBookID);
                if (coAuthorList.size() > 0) {
                    ContentValues[] cvList = new ContentValues[coAuthorList.size()];
                    for (int i = 0; i < coAuthorList.size(); i++) {
                        CoAuthor coAuthor = coAuthorList.get(i);
                        // Co-authors are matched to share members by user name. The share_uid
                        // found is stored, and the share type is converted from the server's value
                        // by Authority.covertAuthfromServer.
                        Cursor cur = DBUtilityAP.queryShareMemberByUserName(context, coAuthor.getUser_name(), settingID);
                        if (cur.getCount() > 0) {
                            int uid = DBUtilityAP.getFieldID(cur, "share_uid");
                            ContentValues cv = new ContentValues();
                            cv.put("coAuthor_book_id", clientBookID);
                            cv.put("coAuthor_share_type", Authority.covertAuthfromServer(coAuthor.getShareType()));
                            cv.put("coAuthor_uid", uid);
                            cvList[i] = cv;
                        }
                        cur.close();
                    }
                    DBUtilityAP.bulkInsertCoAuthor(context, cvList);
                }
                bSyncSuccess = true;
            }
        }
        return bSyncSuccess;
    }

    /**
     * Applies one server note. An enable value of 0 deletes the note and its pages. Otherwise the
     * parent book is looked up by server id, and when it is not local the method returns true
     * without writing, so the note is skipped. Otherwise the note is updated by server id or
     * inserted.
     */
    private static boolean noteMetaFromServer(DumpNoteMetaOutput ntOutput, Context context) {
        boolean bSyncSuccess = false;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            if (ntOutput.getEnable() != null && ntOutput.getEnable() == 0) {
                Cursor cur = DBUtilityAP.queryNoteByNoteSID(context, ntOutput.getNote_id(), settingID);
                if (cur.getCount() > 0) {
                    int cnid = DBUtilityAP.getFieldID(cur, "cn_id");
                    DBUtilityAP.deletePageByNoteCID(context, cnid);
                    DBUtilityAP.deleteNoteByNoteCID(context, cnid);
                }
                cur.close();
                bSyncSuccess = true;
            } else {
                NoteInfoData ntInfoData = new NoteInfoData();
                Cursor bkCur = DBUtilityAP.queryBookByBookSID(context, ntOutput.getBook_id(), settingID);
                if (bkCur != null) {
                    int cbid = -1;
                    if (bkCur.getCount() > 0) {
                        bkCur.moveToFirst();
                        cbid = bkCur.getInt(bkCur.getColumnIndex("cb_id"));
                        ntInfoData.setBookID(cbid);
                    }
                    bkCur.close();
                    // cbid stays -1 for an empty cursor; returning true counts the skip as
                    // success.
                    if (cbid < 0) {
                        return true;
                    }
                }

                ntInfoData.setNoteSID(ntOutput.getNote_id());
                ntInfoData.setNoteName(ntOutput.getNote_name());
                ntInfoData.setNoteCreateTime(ntOutput.getCreate_time().toString());
                ntInfoData.setNoteUpdateTime(ntOutput.getUpdate_time().toString());
                ntInfoData.setSettingID(settingID);
                ntInfoData.setNoteType(ntOutput.getNote_type());
                ntInfoData.setNoteDefaultPageType(ntOutput.getDefault_page_type());
                ntInfoData.setNoteSort(ntOutput.getSort());
                ntInfoData.setNoteVer(ntOutput.getVer());
                ntInfoData.setColor(ntOutput.getColor());
                ntInfoData.setIsDefault(ntOutput.getIs_default());
                ntInfoData.setUpdateCheck(true);
                ntInfoData.setSyncDone(true);
                if (DBUtilityAP.updateNoteBySID(context, ntInfoData, false) <= 0) {
                    DBUtilityAP.insertNoteTable(context, ntInfoData, false);
                }

                bSyncSuccess = true;
            }
        }
        return bSyncSuccess;
    }

    /**
     * Chooses which client page pageMetaFromServer watches and which Handler it tells; passing -1
     * stops matching any page.
     */
    public static void setVerSetting(int id, Handler handler) {
        syncPageID = id;
        QNoteSyncMachine2.versionHandler = handler;
    }

    /**
     * Applies one server page. An enable value of 0 deletes the local page. Otherwise the existing
     * row, or a new PageInfoData holding the server id, takes the server's metadata; the method
     * returns true without writing when the parent book or note is not local. Full reads
     * (ReadPageOutput) also replace the content when the version changed, and rebuild the page's
     * tag links and attachments. When the stored page is the watched one and its update flag is
     * set, versionHandler is told.
     */
    private static boolean pageMetaFromServer(DumpPageMetaOutput pgOutput, Context context) {
        boolean bSyncSuccess = false;
        GlobalSettingsApplication loginInfo = null;
        int pageCID = -1;
        PageInfoData pgInfoData = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
            // The server version saved by loginUser; below it decides whether list results may set
            // the public link.
            String noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
            settingCur.close();

            if (pgOutput.getEnable() != null && pgOutput.getEnable() == 0) {
                String[] projection = new String[] {
                    "cp_id"
                };
                Cursor cur = DBUtilityAP.queryPageByPageSID(context, pgOutput.getPage_id(), settingID, projection);
                if (cur.getCount() > 0) {
                    int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
                    DBUtilityAP.deletePageByPageCID(context, cpid);
                }
                cur.close();
                return true;
            } else {
                // An existing row keeps its other local values; a new page starts from an empty
                // PageInfoData with only the server id set.
                Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, pgOutput.getPage_id(), settingID);
                if (pgCur.getCount() > 0) {
                    pgInfoData = new PageInfoData(pgCur);
                } else {
                    pgInfoData = new PageInfoData();
                    pgInfoData.setServerPageID(pgOutput.getPage_id());
                }
                pgCur.close();

                // check version with local
                int oldVer = pgInfoData.getVer();
                String oldPageContent = pgInfoData.getPageContent();

                Cursor bkCur = DBUtilityAP.queryBookByBookSID(context, pgOutput.getBook_id(), settingID);
                if (bkCur != null) {
                    int cbid = -1;
                    if (bkCur.getCount() > 0) {
                        bkCur.moveToFirst();
                        cbid = bkCur.getInt(bkCur.getColumnIndex("cb_id"));
                        pgInfoData.setBookID(cbid);
                    }
                    bkCur.close();
                    // As in noteMetaFromServer, a missing parent book or note returns true without
                    // writing anything.
                    if (cbid < 0) {
                        return true;
                    }
                }

                Cursor ntCur = DBUtilityAP.queryNoteByNoteSID(context, pgOutput.getNote_id(), settingID);
                if (ntCur != null) {
                    int cnid = -1;
                    if (ntCur.getCount() > 0) {
                        ntCur.moveToFirst();
                        cnid = ntCur.getInt(ntCur.getColumnIndex("cn_id"));
                        pgInfoData.setNoteID(cnid);
                    }
                    ntCur.close();
                    if (cnid < 0) {
                        return true;
                    }
                }

                pgInfoData.setPageName(pgOutput.getPage_name());
                pgInfoData.setCreateTime(pgOutput.getCreate_time().toString());
                pgInfoData.setUpdateTime(pgOutput.getUpdate_time().toString());
                pgInfoData.setSettingID(settingID);
                pgInfoData.setPageType(pgOutput.getPage_type());
                pgInfoData.setPageSort(pgOutput.getSort());
                pgInfoData.setVer(pgOutput.getVer());
                pgInfoData.setAppTtpe(pgOutput.getApp_type());
                pgInfoData.setSyncDone(true);
                pgInfoData.setEncrypt(pgOutput.getEncrypt());
                pgInfoData.setEncrypt_code_MD5(pgOutput.getEncrypt_code());
                // Example: stored version 3 and server version 4 set the update flag, so a full
                // read replaces the content; equal versions leave the flag as loaded and the
                // content untouched.
                if (oldVer != pgInfoData.getVer()) {
                    pgInfoData.setPageUpdate(true);
                }

                // Full reads always copy the public link; other results copy it only when the
                // saved server version compared with "1.0.68" gives 1.
                int verCompare = VersionUtility.versionCompare(noteStationVer, "1.0.68");
                if (pgOutput instanceof ReadPageOutput || verCompare == 1) {
                    pgInfoData.setPublicLink(pgOutput.getPublic_link());
                }
                // Tag page results leave the summary unchanged. For other results, encrypted pages
                // (encrypt 1) get an empty summary and unencrypted ones (0) get the server's.
                if (!(pgOutput instanceof GetTagPageOutput)) {
                    if (pgOutput.getEncrypt() == 0) {
                        pgInfoData.setSummary(pgOutput.getSummary());
                    } else if (pgOutput.getEncrypt() == 1) {
                        pgInfoData.setSummary("");
                    }
                }
                String cover = pgOutput.getCover_url();
                if (cover != null && !cover.trim().equals("")) {
                    // The placeholder is replaced by the host, and a scheme from getHttpProtocol
                    // is prefixed when the result contains no "http". A cover that differs from
                    // the stored one clears the cached image location, as does a null or blank
                    // cover.
                    cover = cover.replace("@@_BASE_URL_@@", loginInfo.getHost());
                    if (!TextUtils.isEmpty(cover) && !cover.equalsIgnoreCase("null") && !cover.contains("http")) {
                        cover = loginInfo.getHttpProtocol() + cover;
                    }

                    if (!cover.equals(pgInfoData.getCoverUrl())) {
                        pgInfoData.setImgLoc(null);
                    }
                } else {
                    pgInfoData.setImgLoc(null);

                }

                // When the previous cover URL differs from the new one, the page's cached
                // thumbnail is deleted; it is named by the client id under Qnotes/thumb on
                // external storage, and the delete runs only for a client id of 0 or more.
                if (pgInfoData.getCoverUrl() != null && !pgInfoData.getCoverUrl().equals(cover)) {
                    if (pgInfoData.getPageID() >= 0) {
                        File SDCard = Environment.getExternalStorageDirectory();
                        FileUtility.deleteFile(new File(SDCard.getParent() + "/" + SDCard.getName() + "/" + "Qnotes" + "/" + "thumb" + "/" + pgInfoData.getPageID() + ".jpg"));
                    }
                }

                // The new cover is stored only for unencrypted pages; encrypted ones get an empty
                // cover.
                if (pgOutput.getEncrypt() == 0) {
                    pgInfoData.setCoverUrl(cover);
                } else if (pgOutput.getEncrypt() == 1) {
                    pgInfoData.setCoverUrl("");
                }
                pgInfoData.setUpdateCheck(true);
                // Content is written only for a full read whose version changed. The server XML is
                // mapped to client XML, parsed into the database by ParseCXmlTagToDB, and stored
                // on the row.
                if (pgOutput instanceof ReadPageOutput && pgInfoData.getPageUpdate()) {
                    String clientPageContent = "";
                    if (pgOutput instanceof ReadPageOutput) {
                        clientPageContent = ServerClientXmlMap.sXmltoCXml(((ReadPageOutput) pgOutput).getContent());
                    }
                    ServerClientXmlMap.ParseCXmlTagToDB(clientPageContent, pgInfoData.getPageID(), context);
                    pgInfoData.setPageContent(clientPageContent);
                    pgInfoData.setPageUpdate(true);
                }

                // For a new page, insertPage's row id becomes the client id used below and in the
                // version check.
                if (DBUtilityAP.updatePageBySID(context, pgInfoData, false) <= 0) {
                    pgInfoData.setPageID((int)DBUtilityAP.insertPage(context, pgInfoData, false));
                }

                if (pgOutput instanceof ReadPageOutput) {
                    Log.d("utf8FileName", "utf8FileName");

                    String[] projection = new String[] {
                        "cp_id"
                    };
                    // The page is queried again for its client id, which covers both the updated
                    // row and the newly inserted one.
                    pgCur = DBUtilityAP.queryPageByPageSID(context, pgOutput.getPage_id(), settingID, projection);
                    // All tag links of the page are deleted first, then one is inserted per tag in
                    // the reply, so the links match the server's list.
                    DBUtilityAP.deleteTagMapByPageCID(context, DBUtilityAP.getFieldID(pgCur, "cp_id"));
                    List<GetPageListTagOutput> tagList = pgOutput.getTag_list();
                    if (tagList.size() > 0) {
                        for (int i = 0; i < tagList.size(); i++) {
                            GetPageListTagOutput tag = tagList.get(i);
                            ContentValues cv = new ContentValues();
                            if (tag.getTag_name().equals("")) {
                                cv.put("tag_name", " ");
                            } else {
                                cv.put("tag_name", tag.getTag_name());
                            }
                            cv.put("st_id", tag.getTag_id());
                            cv.put("tag_setting_id", loginInfo.getSettingID());
                            cv.put("tag_check_update", 1);
                            Cursor memberCur = DBUtilityAP.queryShareMemberByUserName(context, loginInfo.getUserName(), loginInfo.getSettingID());
                            // Tags created here are owned by the current user's share member uid,
                            // looked up by the login user name.
                            cv.put("tag_user_id", DBUtilityAP.getFieldID(memberCur, "share_uid"));
                            memberCur.close();

                            // look up the tag by name, falling back to the server id
                            int tagID = -1;
                            try {
                                tagID = DBUtilityAP.queryTagIDbyTagName(context, tag.getTag_name(), settingID);
                            } catch (Exception e) {
                                e.printStackTrace();
                                tagID = DBUtilityAP.queryTagIDbyTagSID(context, tag.getTag_id(), settingID);
                            }

                            // A tag found neither by name nor by id is inserted, and insertTag's
                            // row id is used for the link.
                            if (tagID <= 0) {
                                tagID = (int) DBUtilityAP.insertTag(context, cv);
                            }
                            DBUtilityAP.insertTagMap(context, tagID, DBUtilityAP.getFieldID(pgCur, "cp_id"));
                        }
                    }
                    // Attachments use a mark and sweep per page: all are flagged 0, each server
                    // file is updated by server file id or inserted with flag 1, then rows still
                    // at 0 are deleted.
                    DBUtilityAP.updateAllPageAttachCheckUpdate(context, DBUtilityAP.getFieldID(pgCur, "cp_id"), 0);
                    List<FileOutput> attachList = ((ReadPageOutput) pgOutput).getAttach_list();
                    for (int i = 0; i < attachList.size(); i++) {
                        FileOutput fileOutput = attachList.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("sa_id", fileOutput.getFile_id());
                        String utf8FileName = fileOutput.getFile_name();
                        if (utf8FileName != null) {
                            Charset.forName("UTF-8").encode(utf8FileName);
                        }
                        cv.put("file_name", fileOutput.getFile_name());
                        cv.put("file_size", fileOutput.getFile_size());
                        cv.put("ext", fileOutput.getExt());
                        cv.put("file_time", fileOutput.getFile_time());
                        cv.put("mime", fileOutput.getMime());
                        cv.put("page_id", DBUtilityAP.getFieldID(pgCur, "cp_id"));
                        cv.put("file_check_update", 1);
                        // getFileType maps the extension to the stored type number.
                        cv.put("type", getFileType(fileOutput.getExt()));

                        String fileServerUrl = "";
                        String NSversion = VersionUtility.getNoteStationVer(context);
                        int versionCompare = VersionUtility.versionCompare(NSversion, "2.0.0");
                        // The read URL is the host followed by api/v1/page/item-<server page
                        // id>/attachement/read/ and then the file id when versionCompare gives 0,
                        // 1 or 3, or the file name otherwise; for page 12 and file 7 the id form
                        // ends in item-12/attachement/read/7.
                        if (versionCompare == 0 || versionCompare == 1 || versionCompare == 3) {
                            Log.d("pageMeta", "versionCompare =  " + versionCompare);
                            Log.d("pageMeta", "fileOutput.getFile_id() =  " + fileOutput.getFile_id());
                            fileServerUrl = loginInfo.getHost() + "api/v1/page/item-" + pgOutput.getPage_id() + "/attachement/read/" + fileOutput.getFile_id();
                        } else {
                            Log.d("pageMeta", "versionCompare =  " + versionCompare);
                            Log.d("pageMeta", "fileOutput.getFile_id() =  " + fileOutput.getFile_id());
                            fileServerUrl = loginInfo.getHost() + "api/v1/page/item-" + pgOutput.getPage_id() + "/attachement/read/" + fileOutput.getFile_name();
                        }

                        Log.d("pageMeta", "" + fileServerUrl);
                        cv.put("file_url", fileServerUrl);

                        if (DBUtilityAP.updatePageAttachBySID(context, DBUtilityAP.getFieldID(pgCur, "cp_id"), fileOutput.getFile_id(), cv) <= 0) {
                            DBUtilityAP.insertAttach(context, cv);
                        }
                    }
                    DBUtilityAP.deleteAllNonUpdateAttach(context, DBUtilityAP.getFieldID(pgCur, "cp_id"));
                    pgCur.close();

                }
                bSyncSuccess = true;
                pageCID = pgInfoData.getPageID();
            }
        }

        // Handler for sync return to alert the different result
        if (bSyncSuccess && pgInfoData != null) {
            // The handler gets an empty message only when a page is watched, it is the page just
            // stored, and its update flag is set.
            if (syncPageID >= 0 && syncPageID == pageCID) {
                if (versionHandler != null && pgInfoData.getPageUpdate()) {
                    android.os.Message msg = new android.os.Message();
                    versionHandler.sendMessage(msg);
                }
            }
        }
        return bSyncSuccess;
    }

    /**
     * Uploads the local images of a page's server XML and returns the content with their src
     * values replaced by server URLs. Each img whose src starts with "/" and names an existing
     * file is sent with add_image. The returned markup is parsed, its img elements (or, failing
     * those, image elements) give the server src, and each local-to-server pair is recorded in the
     * image cache. Content that does not parse is returned as given; content that parses comes
     * back re-serialized, even when nothing changed.
     */
    private static String handlePageImage(Context context, String content, int spid) {
        String uploadImgContent = content;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {

            DomBuilder domBuilder = new DomBuilder();
            Document doc = domBuilder.domBuildFromContent(content);
            if (doc != null) {
                NodeList imgNodeList = doc.getElementsByTagName("img");
                PageApi pgApi = new PageApi(loginInfo.getHost());

                for (int i = 0; i < imgNodeList.getLength(); i++) {
                    NamedNodeMap attr = imgNodeList.item(i).getAttributes();
                    if (attr != null) {
                        Node srcNode = attr.getNamedItem("src");
                        if (srcNode != null) {

                            String src = srcNode.getNodeValue();
                            // Only absolute local paths are uploaded; relative and server src
                            // values are left as they are.
                            if (src.startsWith("/")) // local path
                            {
                                File file = new File(src);
                                if (file.exists()) {
                                    String url = pgApi.add_image(loginInfo.getUser_2().getSid(), spid, file);
                                    // Wrapping gives the returned fragment a single root element
                                    // so that it can be parsed as a document.
                                    url = "<body>" + url + "</body>";
                                    DomBuilder domBuilder2 = new DomBuilder();
                                    Document doc2 = domBuilder2.domBuildFromContent(url);
                                    if (doc2 != null) {
                                        NodeList nodeList = doc2.getElementsByTagName("img");
                                        if (nodeList.getLength() <= 0) {
                                            nodeList = doc2.getElementsByTagName("image");
                                        }
                                        for (int j = 0; j < nodeList.getLength(); j++) {
                                            NamedNodeMap attr2 = nodeList.item(j).getAttributes();
                                            Node nodeAttr = attr2.getNamedItem("src");
                                            if (nodeAttr != null) {
                                                String webSrc = nodeAttr.getNodeValue();
                                                // Each src found in the reply is written into the
                                                // original node, so with several the last one wins.
                                                srcNode.setNodeValue(webSrc);

                                                ContentValues cv = new ContentValues();
                                                String[] projection = new String[] {
                                                    "cp_id"
                                                };
                                                Cursor cur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID(), projection);
                                                int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
                                                cur.close();
                                                cv.put("img_cache_page_id", cpid);
                                                cv.put("img_cache_url", webSrc);
                                                cv.put("img_cache_file", src);
                                                cv.put("img_cache_time", new Date().getTime());
                                                // The cache row for this local file is updated, or
                                                // inserted when none exists, with the client page
                                                // id, the server URL and the current time.
                                                if (DBUtilityAP.updateImgCacheByFile(context, cv, src) <= 0) {
                                                    DBUtilityAP.insertImgCache(context, cv);
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        }
                    }
                }
                uploadImgContent = domBuilder.domtoString(doc);
            }
        }
        return uploadImgContent;
    }

    /**
     * Reconciles a page's attachments with the server after the page itself was sent. It runs only
     * when isAllupload() is true; otherwise 0 is returned without looking at the rows. Rows
     * flagged to keep and lacking a server id are uploaded from the local path in file_url, and
     * the reply's metadata is written back. Rows flagged 0 are removed on the server by file name
     * when they have a server id, and are deleted locally either way. Returns 0, or the status of
     * the last failed request.
     */
    private static int handlePageAttach(Context context, int spid) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            if (loginInfo.getIsTrialVersion()) {
                Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
                settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
                settingCur.close();
            }
            String[] projection = new String[] {
                "cp_id"
            };
            Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, settingID, projection);
            // The page's client id is found from its server id under the setting id chosen above,
            // and all attachments of that client page are walked.
            Cursor attachCur = DBUtilityAP.queryAllAttachByPageCID(context, DBUtilityAP.getFieldID(pgCur, "cp_id"));
            retVal = 0;
            if (loginInfo.isAllupload()) {
                attachCur.moveToFirst();
                while (!attachCur.isAfterLast()) {
                    boolean bUploaded = false;
                    String serverId = attachCur.getString(attachCur.getColumnIndex("sa_id"));
                    // A non-blank sa_id marks a file that already exists on the server.
                    if (serverId != null && !serverId.trim().equals("")) {
                        bUploaded = true;
                    }
                    boolean bExsit = false;
                    if (attachCur.getInt(attachCur.getColumnIndex("file_check_update")) > 0) {
                        bExsit = true;
                    }
                    String filePath = attachCur.getString(attachCur.getColumnIndex("file_url"));
                    String sid = loginInfo.getUser_2().getSid();
                    if (bExsit) {
                        if (!bUploaded) {
                            // For rows not yet uploaded, file_url holds the local path; a missing
                            // file is skipped and leaves retVal unchanged.
                            File file = new File(filePath);
                            if (file.exists()) {
                                PageApi pgApi = new PageApi(loginInfo.getHost());

                                ReturnMessage<AttachFileOutput> msg = pgApi.add_attachement(sid, spid, file);
                                if (msg.getStatus() == 0) {
                                    AttachFileOutput atOutput = msg.getData();
                                    ContentValues cv = new ContentValues();
                                    cv.put("sa_id", atOutput.getFile_id());
                                    cv.put("file_name", atOutput.getFile_name());
                                    cv.put("file_size", atOutput.getFile_size());
                                    cv.put("ext", atOutput.getExt());
                                    cv.put("file_time", atOutput.getFile_time());
                                    cv.put("mime", atOutput.getMime());
                                    cv.put("file_check_update", 1);
                                    // Outside trial mode, file_url becomes the server read URL,
                                    // built as in pageMetaFromServer but using the id form only
                                    // for versionCompare 0 or 1. In trial mode the local path is
                                    // kept.
                                    if (!loginInfo.getIsTrialVersion()) {
                                        String fileServerUrl = "";
                                        String NSversion = VersionUtility.getNoteStationVer(context);
                                        int versionCompare = VersionUtility.versionCompare(NSversion, "2.0.0");
                                        if (versionCompare == 0 || versionCompare == 1) {
                                            Log.d("handlePage", "versionCompare =  " + versionCompare);
                                            fileServerUrl = loginInfo.getHost() + "api/v1/page/item-" + spid + "/attachement/read/" + atOutput.getFile_id();
                                        } else {
                                            Log.d("handlePage", "versionCompare =  " + versionCompare);
                                            fileServerUrl = loginInfo.getHost() + "api/v1/page/item-" + spid + "/attachement/read/" + atOutput.getFile_name();
                                        }
                                        cv.put("file_url", fileServerUrl);
                                        Log.d("handlePage", "" + fileServerUrl);

                                    }
                                    DBUtilityAP.updatePageAttachByCID(context, attachCur.getInt(attachCur.getColumnIndex("ca_id")), cv);
                                } else {
                                    retVal = msg.getStatus();
                                }

                            }
                        }
                    } else {
                        // Removal on the server uses the file name, not the server id, and the
                        // local row is deleted even if the request fails.
                        if (bUploaded) {
                            PageApi pgApi = new PageApi(loginInfo.getHost());
                            ReturnMessage<AttachFileOutput> msg = pgApi.rm_attachement(sid, spid, attachCur.getString(attachCur.getColumnIndex("file_name")));
                            if (msg.getStatus() != 0) {
                                retVal = msg.getStatus();
                            }
                        }
                        DBUtilityAP.deleteAttachByCID(context, attachCur.getInt(attachCur.getColumnIndex("ca_id")));
                    }
                    attachCur.moveToNext();
                }
            }
            pgCur.close();
            attachCur.close();
        }
        return retVal;
    }

    /**
     * Entry point for services; it queues the action in the same way as syncAction.
     */
    public static WeakReference<AsyncTask<Object, Object, Object>> syncActionForService(Context context, int actionCode, Object meta, Handler syncHandler, int syncId) {
        return syncAction(context, actionCode, meta, syncHandler, syncId);
    }

    /**
     * Queues one action on the single-thread executor and returns at once; the result reaches
     * syncHandler from onPostExecute. The caller gets only a weak reference to the task, which
     * stops yielding it once nothing else holds the task strongly.
     */
    public static WeakReference<AsyncTask<Object, Object, Object>> syncAction(Context context, int actionCode, Object meta, Handler syncHandler, int syncId) {
        SyncActionAsyncTask task = new SyncActionAsyncTask(context, actionCode, meta, syncHandler, syncId);
        task.executeOnExecutor(SYNC_TASK_EXECUTOR);
        return new WeakReference<AsyncTask<Object, Object, Object>>(task);
    }

    /**
     * Runs one queued action. doInBackground calls the method that actionCode selects, after
     * checking meta's type, and onPostExecute turns its status into a message for the handler.
     * retVal starts at -1 and stays there when meta is missing or of the wrong type.
     */
    private static class SyncActionAsyncTask extends AsyncTask<Object, Object, Object> {
        Context m_context = null;
        int actionCode = -1;
        Object meta = null;
        int retVal = -1;
        Handler handler = null;
        /**
         * Returned to the handler as msg.obj with every result.
         */
        int syncId = -1;

        public SyncActionAsyncTask(Context context, int actionCode, Object meta, Handler syncHandler, int syncId) {
            m_context = context;
            this.actionCode = actionCode;
            this.meta = meta;
            this.handler = syncHandler;
            this.syncId = syncId;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // String metas carry ids as decimal text and are parsed with Integer.parseInt, so
                // "42" selects id 42; the other actions take the typed meta classes of
                // SyncParameter.
                switch (actionCode) {

                // login
                    case SyncParameter.SYNC_ACTION_DUMP_META: // login_dump_meta
                        retVal = QNoteSyncMachine2.loginDumpMeta(m_context, handler);
                        break;

                    // Get data
                    case SyncParameter.SYNC_ACTION_GET_BOOK_LIST: // get_books
                        if (meta != null && meta instanceof String) {
                            retVal = QNoteSyncMachine2.getBooks(m_context, true, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_GET_NOTE_LIST: // get_notes
                        if (meta != null && meta instanceof String) {
                            int sbid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.getNotes(m_context, sbid, true, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_GET_PAGE_LIST: // get_pages
                        if (meta != null && meta instanceof String) {
                            int snid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.getPages(m_context, snid, true, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_GET_TAG_LIST: // get_tags
                        if (meta != null && meta instanceof String) {
                            retVal = QNoteSyncMachine2.getTagList(m_context, true, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_GET_CALENDAR_BY_MONTH: // get_calendar
                        if (meta != null && meta instanceof SyncParameter.CalendarSyncMeta) {
                            retVal = QNoteSyncMachine2.getCalendarByMonth(m_context, true, (SyncParameter.CalendarSyncMeta) meta, handler);
                        }
                        break;
                    // Upload data
                    case SyncParameter.SYNC_ACTION_ADD_BOOK: // set_book
                        if (meta != null && meta instanceof String) {
                            int cbid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.addBook(m_context, cbid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_ADD_NOTE: // set_note
                        if (meta != null && meta instanceof String) {
                            int cnid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.addNote(m_context, cnid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_ADD_PAGE: // set_page
                        if (meta != null && meta instanceof SyncParameter.AddPageMeta) {
                            retVal = QNoteSyncMachine2.addPage(m_context, (SyncParameter.AddPageMeta) meta, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_ADD_TASK: // set_task
                        if (meta != null && meta instanceof String) {
                            retVal = QNoteSyncMachine2.addTask(m_context, (String) meta, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_ADD_CALENDAR: // set_calendar
                        if (meta != null && meta instanceof String) {
                            retVal = QNoteSyncMachine2.addCalendar(m_context, (String) meta, handler);
                        }
                        break;
                    // Edit data
                    case SyncParameter.SYNC_ACTION_EDIT_BOOK: // edit_book
                        if (meta != null && meta instanceof String) {
                            int sbid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.editBook(m_context, sbid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_EDIT_NOTE: // edit_note
                        if (meta != null && meta instanceof String) {
                            int snid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.editNote(m_context, snid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_EDIT_PAGE: // edit_page
                        if (meta != null && meta instanceof String) {
                            int spid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.editPage(m_context, spid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_CHECK_TASK: // edit_task_checked
                        if (meta != null && meta instanceof String) {
                            retVal = QNoteSyncMachine2.checkTask(m_context, (String) meta, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_EDIT_TASK: // edit_task
                        if (meta != null && meta instanceof String) {
                            retVal = QNoteSyncMachine2.editTask(m_context, (String) meta, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_EDIT_CALENDAR: // edit_calendar
                        if (meta != null && meta instanceof String) {
                            retVal = QNoteSyncMachine2.editCalendar(m_context, (String) meta, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_EDIT_TAG: // edit_tag
                        if (meta != null && meta instanceof SyncParameter.RenameTagMeta) {
                            retVal = QNoteSyncMachine2.editTag(m_context, (SyncParameter.RenameTagMeta) meta, handler);
                        }
                        break;
                    // Remove data
                    case SyncParameter.SYNC_ACTION_REMOVE_BOOK: // rm_book
                        if (meta != null && meta instanceof String) {
                            int sbid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.removeBook(m_context, sbid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_REMOVE_NOTE: // rm_note
                        if (meta != null && meta instanceof String) {
                            int snid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.removeNote(m_context, snid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_REMOVE_PAGE: // rm_page
                        if (meta != null && meta instanceof String) {
                            int spid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.removePage(m_context, spid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_CLEAR_TRASH: // clear_trash
                        retVal = QNoteSyncMachine2.clearTrash(m_context, handler);
                        break;

                    // Sort Data
                    case SyncParameter.SYNC_ACTION_SORT_BOOK: // sort_book
                        retVal = QNoteSyncMachine2.sortBook(m_context, handler);
                        break;
                    case SyncParameter.SYNC_ACTION_SORT_NOTE: // sort_note
                        if (meta != null && meta instanceof String) {
                            int cbid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.sortNote(m_context, handler, cbid);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_SORT_PAGE: // sort_page
                        if (meta != null && meta instanceof String) {
                            int cnid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.sortPage(m_context, handler, cnid);
                        }
                        break;

                    // Move Data
                    case SyncParameter.SYNC_ACTION_MOVE_NOTE: // move_note
                        if (meta != null && meta instanceof SyncParameter.MoveNoteMeta) {
                            SyncParameter.MoveNoteMeta moveNoteMeta = (SyncParameter.MoveNoteMeta) meta;
                            retVal = QNoteSyncMachine2.moveNote(m_context, handler, moveNoteMeta.snid, moveNoteMeta.sbid);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_MOVE_PAGE: // move_page
                        if (meta != null && meta instanceof SyncParameter.MovePageMeta) {
                            SyncParameter.MovePageMeta movePageMeta = (SyncParameter.MovePageMeta) meta;
                            retVal = QNoteSyncMachine2.movePage(m_context, handler, movePageMeta.spid, movePageMeta.snid);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_RESTORE_PAGE: // restore_page
                        if (meta != null && meta instanceof String) {
                            int spid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.restorePage(m_context, spid, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_SHARE_BOOK: // share_book
                        if (meta != null && meta instanceof String) {
                            int sbid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.shareBook(m_context, sbid, handler);
                        }
                        break;

                    // Read Data
                    case SyncParameter.SYNC_ACTION_READ_PAGE: // read_page
                        if (meta != null && meta instanceof SyncParameter.ReadPageMeta) {
                            retVal = QNoteSyncMachine2.readPageWithEncryptCode(m_context, true, (SyncParameter.ReadPageMeta) meta, handler);
                        }
                        break;

                    // Lang
                    case SyncParameter.SYNC_ACTION_SET_LANG: // set_lang
                        retVal = QNoteSyncMachine2.setLang(m_context, handler);
                        break;

                    // Public Page
                    case SyncParameter.SYNC_ACTION_PUBLIC_PAGE: // public_page
                        if (meta != null && meta instanceof String) {
                            int spid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.publicPage(m_context, spid, true, handler);
                        }
                        break;
                    case SyncParameter.SYNC_ACTION_PRIVATE_PAGE: // private_page
                        if (meta != null && meta instanceof String) {
                            int spid = Integer.parseInt((String) meta);
                            retVal = QNoteSyncMachine2.privatePage(m_context, spid, true, handler);
                        }
                        break;
                }
            } catch (NullPointerException e) {
                // abort the action silently
            }

            // A NullPointerException inside the called method leaves retVal at -1, since the
            // assignment never completes; onPostExecute then takes its default branch.
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. Status 0, 101 and 210 count as done; 208
         * is a collision; 209 and 211 report removed data; 103 is a password error; -2 is a
         * connect error; -100 and 502 give FAIL_AND_DELETE. Any other status, including the -1 of
         * a skipped action, is decided by actionCode.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (handler != null) {
                android.os.Message msg = new android.os.Message();
                // The caller's syncId goes in msg.obj in every branch.
                msg.obj = Integer.valueOf(syncId);
                Log.d(TAG, "sync action: " + actionCode + ", return value = " + retVal);
                switch (retVal) {

                    case 0:
                    case 101:
                    case 210:
                        msg.what = Parameter.SYNC_STATUS_DONE;
                        msg.arg1 = actionCode;
                        // For page reads, arg2 carries the server page id, so the done message
                        // names the page.
                        if (meta instanceof SyncParameter.ReadPageMeta) {
                            msg.arg2 = ((SyncParameter.ReadPageMeta) meta).spid;
                        }
                        break;
                    case 208:
                        Log.d(TAG, "Collision occurred!!");
                        msg.what = Parameter.SYNC_STATUS_COLLISION;
                        break;
                    case 209:
                    case 211:
                        Log.d(TAG, "Data Removed!!!");
                        msg.what = Parameter.SYNC_STATUS_DATA_REMOVED;
                        break;
                    case 103:
                        msg.what = Parameter.SYNC_STATUS_PWD_ERROR;
                        if (meta instanceof SyncParameter.ReadPageMeta) {
                            // Here the page id goes in arg1, because no action code is sent with a
                            // password error.
                            msg.arg1 = ((SyncParameter.ReadPageMeta) meta).spid;
                        }
                        break;
                    case -2: // Connect timeout error
                        Log.d(TAG, "Connect Error!!!");
                        msg.what = Parameter.SYNC_STATUS_CONNECT_ERROR;
                        msg.arg1 = actionCode;
                        if (meta instanceof SyncParameter.ReadPageMeta) {
                            msg.arg2 = ((SyncParameter.ReadPageMeta) meta).spid;
                        }
                        break;
                    case -100: // Not execute
                    case 502:
                        msg.what = Parameter.SYNC_STATUS_FAIL_AND_DELETE;
                        break;
                    default:
                        // Example: action code 0x2005 has bit 0x2000 set and gives FAIL_BUT_SAVE,
                        // while 0x0005 gives FAIL_AND_DELETE.
                        if ((actionCode & 0x2000) == 0x2000) {
                            msg.what = Parameter.SYNC_STATUS_FAIL_BUT_SAVE;
                        } else {
                            msg.what = Parameter.SYNC_STATUS_FAIL_AND_DELETE;
                        }
                        break;
                }
                handler.sendMessage(msg);
            }
        }

    }

    private static void notifyAllTable(Context context) {
        context.getContentResolver().notifyChange(QNoteProvider.uriBookTable, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriNoteTable, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriTodoList, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriSchedule, null);
    }

    /**
     * Queues an action in the local sync table with sync_is_sync 0 and returns the new row id. In
     * trial mode nothing is queued and -1 is returned.
     */
    public static long addSyncAction(Context context, String sid, String cid, int action, int ext1, int ext2) {
        long retVal = -1;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (!loginInfo.getIsTrialVersion()) { // Skip during trial version
            ContentValues cv = new ContentValues();
            cv.put("sync_client_id", cid);
            cv.put("sync_server_id", sid);
            cv.put("sync_action", action);
            cv.put("sync_ext1", ext1);
            cv.put("sync_ext2", ext2);
            cv.put("sync_is_sync", 0);
            retVal = DBUtilityAP.insertSyncTable(context, cv);
        }
        return retVal;
    }

    /**
     * Same as the six-argument form, also storing ext3.
     */
    public static long addSyncAction(Context context, String sid, String cid, int action, int ext1, int ext2, String ext3) {
        long retVal = -1;
        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        if (!loginInfo.getIsTrialVersion()) { // Skip during trial version
            ContentValues cv = new ContentValues();
            cv.put("sync_client_id", cid);
            cv.put("sync_server_id", sid);
            cv.put("sync_action", action);
            cv.put("sync_ext1", ext1);
            cv.put("sync_ext2", ext2);
            cv.put("sync_ext3", ext3);
            cv.put("sync_is_sync", 0);
            retVal = DBUtilityAP.insertSyncTable(context, cv);
        }
        return retVal;
    }

    /**
     * Renames a tag on the server from the name the caller passed as the old one to the name now
     * stored locally for client tag tagID. On success the reply data, a tag id held as a String,
     * becomes the row's server id, and the row is updated with notification. Returns the server
     * status.
     */
    public static int editTag(Context context, SyncParameter.RenameTagMeta renameTagMeta, Handler handler) {
        int retVal = -100;

        GlobalSettingsApplication loginInfo = null;
        try {
            loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }

        int sameStid = renameTagMeta.sameStid;

        // query data by client tag id
        Cursor cursor = DBUtilityAP.queryTagByTagCID(context, renameTagMeta.tagID);
        String tagName = DBUtilityAP.getFieldText(cursor, "tag_name");

        // request data
        TagApi tagApi = new TagApi(loginInfo.getHost());
        // The old name is HTML-escaped and the new one HTML-decoded. For example "a&b" is sent as
        // "a&amp;b", and a stored "a&amp;b" goes out as "a&b".
        String oldTagName = TextUtils.htmlEncode(renameTagMeta.oldTagName);
        String newTagName = Html.fromHtml(tagName).toString();

        ReturnMessage message = tagApi.updateTagName(loginInfo.getUser_2().getSid(), oldTagName, newTagName);

        retVal = message.getStatus();

        if (retVal == 0) {
            // store the server tag id returned by the rename
            TagInfoData tagInfoData = new TagInfoData(cursor);
            // getData() is cast to String and parsed with Integer.valueOf, so the reply must carry
            // the id as decimal text.
            Log.d("msg", message.getMessage());
            String stid = (String) message.getData();
            tagInfoData.setTagSID(Integer.valueOf(stid));
            DBUtilityAP.updateTagByCID(context, tagInfoData, true);
        }
        // The tag cursor stays open through the request so that TagInfoData can be built from it,
        // and it is closed on both outcomes.
        cursor.close();

        return retVal;
    }

    /**
     * Maps a file extension, compared without regard to case, to the type number stored with
     * attachments. jpg, png and gif give 1; mp3, amr, wav and m4a give 2; the listed video
     * extensions give 3; txt gives 6; pdf and the doc, ppt and xls families give 4; anything else
     * gives 7. So "PNG" gives 1 and "zip" gives 7.
     */
    public static int getFileType(String ext) {
        int type ;
        if (ext.equalsIgnoreCase("jpg")
                || ext.equalsIgnoreCase("png")
                || ext.equalsIgnoreCase("gif")) {
            type = 1;
        } else if (ext.equalsIgnoreCase("mp3")
                || ext.equalsIgnoreCase("amr")
                || ext.equalsIgnoreCase("wav")
                || ext.equalsIgnoreCase("m4a")) {
            type = 2;
        } else if(ext.equalsIgnoreCase("mp4")
                || ext.equalsIgnoreCase("3gp")
                || ext.equalsIgnoreCase("3gpp")
                || ext.equalsIgnoreCase("ts")
                || ext.equalsIgnoreCase("webm")
                || ext.equalsIgnoreCase("mkv")
                || ext.equalsIgnoreCase("dat")
                || ext.equalsIgnoreCase("mpeg")
                || ext.equalsIgnoreCase("mpg")
                || ext.equalsIgnoreCase("avi")
                || ext.equalsIgnoreCase("mov")
                || ext.equalsIgnoreCase("wmv")
                || ext.equalsIgnoreCase("asf")
                || ext.equalsIgnoreCase("swf")
                || ext.equalsIgnoreCase("flv")
                || ext.equalsIgnoreCase("dv")) {
            type = 3;
        } else if (ext.equalsIgnoreCase("txt")) {
            type = 6;
        } else if (ext.equalsIgnoreCase("pdf")
                || ext.equalsIgnoreCase("doc")
                || ext.equalsIgnoreCase("docx")
                || ext.equalsIgnoreCase("ppt")
                || ext.equalsIgnoreCase("pptx")
                || ext.equalsIgnoreCase("xls")
                || ext.equalsIgnoreCase("xlsx")) {
            type = 4;
        } else {
            type = 7;
        }
        return type;
    }
}
