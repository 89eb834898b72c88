/*
 * Decides which screen a widget tap opens and launches it. The constructor reads the widget's page
 * id and page type from the shared settings object and the current setting id from the database.
 * When a setting exists, it also works out a book and note id. start() sends the user to login
 * when no setting id was found. Otherwise it opens the main book view, followed by the editor on a
 * default or fallback note unless a recent page was given. It finishes by resetting the widget
 * page id and type in the settings to -1.
 */
package com.zendavel.qnote.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;

public class WidgetToStartActivityMachine {

	private Context m_context = null;
	private GlobalSettingsApplication m_setting = null;
	private int bookId = -1;
	private int noteId = -1;
	private int pageId = -1;
	private int widgetType = -1;
	/**
	 * -1 means no current setting was found; start() then goes to the login screen instead of the
	 * book view.
	 */
	private int settingId = -1;
	
	public WidgetToStartActivityMachine(Context context,
			GlobalSettingsApplication setting) {
		m_context = context;
		m_setting = setting;
		pageId = m_setting.getWidgetPageId();
		widgetType = m_setting.getWidgetType();
		settingId = DBUtilityAP.getCurrentSettingID(m_context);
		Log.v("QNoteWidgetStartActivity", "settingId:" + settingId);
		// With no setting id, bookId and noteId stay at -1.
		if(settingId == -1){
			
		}else{
			if(pageId != -1){
				Log.v("QNoteWidgetStartActivity", "recent page:" + pageId);
				// A page id from the widget takes priority: its book and note come from that
				// page's row.
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageId);
				bookId = DBUtilityAP.getFieldID(cur, "p_bookid");
				noteId = DBUtilityAP.getFieldID(cur, "p_noteid");
				cur.close();
			}else{
				Log.v("QNoteWidgetStartActivity", "new");
				int currentSettingID = DBUtilityAP.getCurrentSettingID(m_context);
				Cursor defBookcursor = DBUtilityAP.queryDefaultBook(m_context, currentSettingID);
				if (defBookcursor != null && defBookcursor.getCount() > 0) {
					bookId = DBUtilityAP.getFieldID(defBookcursor, "cb_id");
					Cursor defNotecursor = DBUtilityAP.queryDefaultNote(m_context, bookId);
					
					if (defNotecursor != null && defNotecursor.getCount() > 0) {
						noteId = DBUtilityAP.getFieldID(defNotecursor, "cn_id");
						
					} 
					defNotecursor.close();
				}
				defBookcursor.close();
				// If the default book or its default note is missing, every book of this setting
				// is scanned in order, skipping rows whose book_type is 60001. The scan stops at
				// the first book that has a note and takes that book's first note row. bookId is
				// overwritten by each scanned book, so when no note is found it ends on the last
				// non-skipped book while noteId stays -1.
				if (bookId < 0 || noteId < 0) {
					Cursor booksCursor = DBUtilityAP.queryAllBooksCursor(m_context, currentSettingID);
					booksCursor.moveToFirst();
					while (booksCursor.isAfterLast() == false) {
						int bookType = booksCursor.getInt(booksCursor.getColumnIndex("book_type"));
						if (bookType != 60001) {
							bookId = booksCursor.getInt(booksCursor.getColumnIndex("cb_id"));
							String[] projections = {"cn_id", "note_name"};									
							Cursor notesCursor = DBUtilityAP.queryNotesCursorByBookID(m_context, bookId, projections);
							if (notesCursor.getCount() > 0) {
								noteId = DBUtilityAP.getFieldID(notesCursor, "cn_id");
							}
							notesCursor.close();
						}
						if (bookId >= 0 && noteId >= 0) {
							break;
						}	
						
						booksCursor.moveToNext();
					}
					booksCursor.close();
				}
			}
				
		}
		
	}
	
	/**
	 * The default book and note are looked up again here, using the settings object's setting id
	 * rather than settingId.
	 */
	public void start(){
		// With no setting, NEW_TASK together with CLEAR_TASK makes the login screen the root of a
		// fresh task; the cast requires the context to be an Activity.
		if(settingId == -1){
			Intent transfer = new Intent(m_context, LoginActivity.class);
			transfer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			transfer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			((Activity) m_context).startActivity(transfer);
		}else{
			int defaultNoteID = -1;
			int defaultBookID = -1;
			Cursor defBookcursor = DBUtilityAP.queryDefaultBook(m_context, m_setting.getSettingID());
			int count = defBookcursor.getCount();
			if (count > 0) {
				defaultBookID = DBUtilityAP.getFieldID(defBookcursor, "cb_id");
				Cursor defNotecursor = DBUtilityAP.queryDefaultNote(m_context, defaultBookID);
				count = defNotecursor.getCount();
				if (count > 0) {
					defaultNoteID = DBUtilityAP.getFieldID(defNotecursor, "cn_id");
					
				} 
				defNotecursor.close();
			}
			defBookcursor.close();
			
			// The main book view is started first in this branch; CLEAR_TOP closes activities
			// above an existing instance, and any editor started below lands on top of it.
			Intent transfer = new Intent(m_context, TabletMainActivity.class);
			
			transfer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			transfer.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			// Trial installs get the show_mag flag on the main view.
			if(m_setting.getIsTrialVersion()){
				transfer.putExtra("show_mag", true);
			}
			// A recent page from the widget is opened by the main screen, as after the editor saves.
			if (pageId != -1) {
				transfer.putExtra("tablet_show_index", 1);
				transfer.putExtra("pageID", pageId);
			}
			
			m_context.startActivity(transfer);
			if (pageId != -1) {
				// No editor: the main screen shows the page.
			} else if (defaultNoteID >= 0 && defaultBookID >= 0) {
				Intent transfer1 = new Intent(m_context, QNoteEditorActivity.class);
				Bundle bundle = new Bundle();
				// putExtras also adds the three keys directly to the intent's extras, next to the
				// pageEditorBundle entry.
				transfer1.putExtra("pageEditorBundle", bundle);
				// Pass required parameters into bundle.
				bundle.putInt("noteID", defaultNoteID);
				bundle.putInt("bookID", defaultBookID);
				bundle.putInt("pageType", widgetType);
				transfer1.putExtras(bundle);

				m_context.startActivity(transfer1);
			}else{
				// No widget page and no default note, so a page is searched for. The settings page
				// id is used when it is set. Otherwise the most recently read page is tried, then
				// the most recently updated one. Last comes the first note, in book order, that
				// has any page.
				int cpid = -1;
				int bookid = -1;
				int noteid = -1;
				Cursor booksCursor = DBUtilityAP.queryAllBooksCursor(m_context, m_setting.getSettingID());
				Cursor notesCursor = DBUtilityAP.queryAllNotesCursor(m_context, m_setting.getSettingID());
				int bookCount = booksCursor.getCount();
				int noteCount = notesCursor.getCount();
				// The book and note counts here are only logged.
				Log.d("Alex","bookCount :" + bookCount + " " + "noteCount :" + noteCount);
				booksCursor.close();
				notesCursor.close();
				if(m_setting.getPageId() < 0){
					Cursor pcur = DBUtilityAP.queryPageCursorByReadTime(m_context, m_setting.getSettingID());
					count = pcur.getCount();
					if (count > 0 ) {
						pcur.moveToFirst();
						int colIDIdx = pcur.getColumnIndex("cp_id");
						cpid = pcur.getInt(colIDIdx);
					} 
					pcur.close();
					if (cpid < 0 ) {
						cpid = DBUtilityAP.queryPageIdByUpdateTime(m_context, m_setting.getSettingID());
						if (cpid < 0) {
							Cursor booksCursor1 = DBUtilityAP.queryAllBooksCursor(m_context, m_setting.getSettingID());
							booksCursor1.moveToFirst();
							while (booksCursor1.isAfterLast() == false) {
								bookid = booksCursor1.getInt(booksCursor1.getColumnIndex("cb_id"));
								
								Cursor notesCursor1 = DBUtilityAP.queryNotesCursorByBookID(m_context, bookid);
								notesCursor1.moveToFirst();
								while (notesCursor1.isAfterLast() == false) {
									noteid = notesCursor1.getInt(notesCursor1.getColumnIndex("cn_id"));
									Cursor ncpcursor = DBUtilityAP.queryPageCursorByNoteID(m_context, noteid);
									if (ncpcursor.getCount() > 0) {
										ncpcursor.moveToFirst();
										int colIDIdx = ncpcursor.getColumnIndex("cp_id");
										cpid = ncpcursor.getInt(colIDIdx);
										ncpcursor.close();
										break;
									}
									ncpcursor.close();
									notesCursor1.moveToNext();
								}
								notesCursor1.close();
								// A found page ends the book scan as well as the inner note scan.
								if (cpid > 0) {
									break;
								}
								booksCursor1.moveToNext();
							}
							booksCursor1.close();
							
						}
						
					}
				}else{
					cpid = m_setting.getPageId();
				}
				// The editor opens on the book and note that own the found page; with no page
				// found, only the main view is started.
				if (cpid > 0) {
					String[] projections = {"sp_id", "p_bookid", "p_noteid", "p_encrypt"};
					Cursor pcursor = DBUtilityAP.queryPageByPageCID(m_context, cpid, projections);
					bookid = DBUtilityAP.getFieldID(pcursor, "p_bookid");
					noteid = DBUtilityAP.getFieldID(pcursor, "p_noteid");
					pcursor.close();
					
					Intent transfer1 = new Intent(m_context, QNoteEditorActivity.class);
					Bundle bundle = new Bundle();
					transfer1.putExtra("pageEditorBundle", bundle);
					// Pass required parameters into bundle.
					bundle.putInt("noteID", noteid);
					bundle.putInt("bookID", bookid);
					// Here the page type is read from the settings again; it still holds the
					// widget type because the reset happens only at the end.
					bundle.putInt("pageType", m_setting.getWidgetType());
					transfer1.putExtras(bundle);

					m_context.startActivity(transfer1);
				}
				
			
			}
			
			
		}
		
		
		// Reset after every branch, so a machine built later sees no widget page or type unless
		// the widget sets them again.
		m_setting.setWidgetPageId(-1);
		m_setting.setWidgetType(-1);
	}

}
