/*
 * Static entry points show book dialogs and hand the result to one of four private AsyncTask
 * subclasses, which add, rename, delete or sort books. Each task does the database work in the
 * background and queues a sync action through QNoteSyncMachine2. Each task shows a non-cancelable
 * spinner in onPreExecute and dismisses it in onPostExecute, so the spinner blocks input while the
 * database changes. The context must be an Activity, and for add, rename and delete also a
 * TabletMainActivity, because the code casts it. A negative book id makes the rename and delete
 * methods return without doing anything.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;

import java.util.Date;
import com.zendavel.qnote.sync.SyncParameter;

public class BookUtility {
	/**
	 * Shows a single-field dialog. A book can be created by the confirm button or by typing Enter,
	 * which the text watcher below treats as confirmation. Input that is empty or only whitespace
	 * becomes the unnamed_book string; other text is kept untrimmed, so "  Maths " is stored with
	 * its spaces.
	 */
	public static void addBook(final Context context) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);		
		final EditText edittext = new EditText(context);
		
		edittext.setHint(R.string.add_book_message);
		
		
		dialog.setTitle(context.getResources().getString(R.string.add_book_title));
		dialog.setView(edittext);
		dialog.setPositiveButton(context.getResources().getString(R.string.add_book_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String bookName;
				if (edittext.getText().toString().trim().equals(""))
					bookName = context.getResources().getString(R.string.unnamed_book);
				else
					bookName = edittext.getText().toString();
				new AddBookMachine(context, bookName).execute();
			}
		});
		// An empty listener is enough, because AlertDialog buttons dismiss the dialog on their
		// own.
		dialog.setNegativeButton(context.getResources().getString(R.string.add_book_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}			
		});
		
		// The shown dialog is kept so the watcher can dismiss it after an Enter-key confirmation,
		// and the watcher is attached only after show().
		final AlertDialog addBookDialog = dialog.show();
		edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Enter key confirms: strip newlines and add the book
				if (s.length() > 0 && s.charAt(s.length()-1)=='\n') {
					// Walks from the end so a removal never shifts indexes still to be visited.
					// Every newline is removed, not just the last: "a\nb\n" becomes "ab". The
					// watcher is detached first so the replaces do not call afterTextChanged again.
					edittext.removeTextChangedListener(this);
					for (int i = s.length(); i > 0; i--)
						if (s.subSequence(i - 1, i).toString().equals("\n"))
							s.replace(i - 1, i, "");
					String bookName;
					if (s.toString().trim().equals(""))
						bookName = context.getResources().getString(R.string.unnamed_book);
					else
						bookName = s.toString();
					// Here the task starts before the dialog is dismissed; renameBook does the two
					// in the opposite order.
					new AddBookMachine(context, bookName).execute();
					addBookDialog.dismiss();
				}
			}
		});
		edittext.requestFocus();
	}
	
	/**
	 * curSelectBookCID is a local book id, and below zero no dialog is shown. The field starts
	 * filled with the current name. The same blank-to-unnamed_book rule as in addBook applies on
	 * both the button path and the Enter path. The context is cast to Activity to reach its layout
	 * inflater.
	 */
	public static void renameBook(final Context context,final int curSelectBookCID, String bookName) {
		if (curSelectBookCID >= 0) {
			AlertDialog.Builder renameBookDialog = new AlertDialog.Builder(context);
			View dialoglayout = ((Activity)context).getLayoutInflater().inflate(R.layout.rename_dialog_layout, null);
			final EditText edittext = (EditText) dialoglayout.findViewById(R.id.rename_edittext);
			edittext.setText(bookName);
			edittext.setHint(R.string.add_book_message);
			
			TextView message = (TextView) dialoglayout.findViewById(R.id.rename_message);
			message.setText(context.getResources().getString(R.string.book_rename_message));
			
			
			renameBookDialog.setTitle(context.getResources().getString(R.string.rename));
			renameBookDialog.setView(dialoglayout);
			renameBookDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newBookName;
					if (edittext.getText().toString().trim().equals(""))
						newBookName = context.getResources().getString(R.string.unnamed_book);
					else
						newBookName = edittext.getText().toString();
					
					new RenameBookMachine(context,newBookName, curSelectBookCID).execute();
				}
			});
			renameBookDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}			
			});
			
			final AlertDialog renameDialog = renameBookDialog.show();
			edittext.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Enter key confirms: strip newlines and rename the book
					if (s.length() > 0 && s.charAt(s.length()-1)=='\n') {
						// The dialog is dismissed before the watcher is detached, and the loop
						// below removes every newline the same way as in addBook.
						renameDialog.dismiss();
						edittext.removeTextChangedListener(this);
						for (int i = s.length(); i > 0; i--)
							if (s.subSequence(i - 1, i).toString().equals("\n"))
								s.replace(i - 1, i, "");
						String newBookName;
						if (s.toString().trim().equals(""))
							newBookName = context.getResources().getString(R.string.unnamed_book);
						else
							newBookName = s.toString();
						
						new RenameBookMachine(context, newBookName, curSelectBookCID).execute();
					}
				}
			});
			edittext.requestFocus();
		}
	}
	
	/**
	 * Asks for confirmation before deleting. deleteBook, unlinkBook and instantDeleteBook all end
	 * in the same DeleteBookMachine and differ only in the dialog text or its absence.
	 */
	public static void deleteBook(final Context context, final int bookID) {
		if (bookID >= 0) {
			AlertDialog.Builder deleteBookDialog = new AlertDialog.Builder(context);
			
			deleteBookDialog.setTitle(context.getResources().getString(R.string.book_delete));
			deleteBookDialog.setMessage(context.getResources().getString(R.string.book_delete_message));
			deleteBookDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new DeleteBookMachine(context,bookID).execute();
				}
			});
			deleteBookDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}			
			});
			
			deleteBookDialog.show();
		}	
	}
	
	public static void instantDeleteBook(final Context context, final int bookID) {
		if (bookID >= 0) {
			new DeleteBookMachine(context,bookID).execute();
		}	
	}
	
	/**
	 * Unlinking runs the same DeleteBookMachine as deleting, so the local pages, notes and book
	 * row are removed; only the title and message differ.
	 */
	public static void unlinkBook(final Context context, final int bookID) {
		if (bookID >= 0) {
			AlertDialog.Builder deleteBookDialog = new AlertDialog.Builder(context);
			
			deleteBookDialog.setTitle(context.getResources().getString(R.string.book_unlink));
			deleteBookDialog.setMessage(context.getResources().getString(R.string.book_unlink_message));
			deleteBookDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new DeleteBookMachine(context,bookID).execute();
				}
			});
			deleteBookDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}			
			});
			
			deleteBookDialog.show();
		}	
	}
	
	/**
	 * Unlike the other entry points this has no id check and no dialog. The adapter's current list
	 * order is written back as book_sort values.
	 */
	public static void sortBook(BookSortAdapter adapter,final Context context) {
		new SortBookMachine(context, adapter).execute();
	}
	
	/**
	 * Inserts a new book for the current setting with the owner, read, edit and share flags all
	 * set, and gives it a sort value one above the current maximum. It then queues an add-book
	 * sync action.
	 */
	private static class AddBookMachine extends AsyncTask< Object, Object, Object> {
		ProgressDialog mDialog = null;
		Context m_context = null;
		String mBookName = null;
		
		int settingID = -1;
		
		public AddBookMachine(Context context, String bookName) {
			// The setting id is read on the calling thread in the constructor, so doInBackground
			// uses the value current when the dialog was confirmed.
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
			settingID = loginInfo.getSettingID();
			mBookName = bookName;
			m_context = context;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			BookInfoData bookData = new BookInfoData();
			// One millisecond timestamp is used for both create and update time, so a new book
			// starts with equal values.
			Long d = new Date().getTime();
			bookData.setBookName(mBookName);
			bookData.setBookCreateTime(String.valueOf(d));
			bookData.setBookUpdateTime(String.valueOf(d));
			bookData.setSettingID(settingID);
			// Example: if the largest book_sort for this setting is 7, the new book gets 8.
			bookData.setBookSort(DBUtilityAP.getMaxBookSort(m_context, settingID)+1);
			Authority.AuthSetting auth = new Authority.AuthSetting();
			auth.bOwner = true;
			auth.bRead = true;
			auth.bEdit = true;
			auth.bShare = true;
			bookData.setAuthority(Authority.getClientAuth(auth));

			// The long returned by the insert is narrowed to int. The sync action is queued only
			// for a positive id, with that id as the second argument and -1 for the others.
			int bCID = (int) DBUtilityAP.insertBookTable(m_context, bookData, true);
			if(bCID > 0)
				QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(bCID), SyncParameter.SYNC_ACTION_ADD_BOOK, -1, -1);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			// mDialog is set in onPreExecute, which AsyncTask runs before doInBackground, so it is
			// set by now. The refresh that follows casts the context to TabletMainActivity.
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
	/**
	 * Reloads the whole book row and changes only its name and update time. It marks the row as
	 * not synced and writes it back.
	 */
	private static class RenameBookMachine extends AsyncTask< Object, Object, Object> {
		ProgressDialog mDialog = null;
		Context m_context;
		String mBookName = null;
		int cbId;
		
		public RenameBookMachine(Context context, String bookName, int id) {
			mBookName = bookName;
			cbId = id;
			m_context = context;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(m_context, cbId);
			// The cursor is closed as soon as the BookInfoData has been built from it, before any
			// write.
			BookInfoData bookInfo = new BookInfoData(bkCur);
			bkCur.close();
			Long d = new Date().getTime();
			bookInfo.setBookName(mBookName);
			bookInfo.setBookUpdateTime(String.valueOf(d));
			bookInfo.setSyncDone(false);
			DBUtilityAP.updateBookByCID(m_context, bookInfo, true);
			// Only a book whose stored SID is positive queues an edit sync action; otherwise only
			// the local row and its sync flag change.
			if(bookInfo.getBookSID() > 0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(bookInfo.getBookSID()), "-1", SyncParameter.SYNC_ACTION_EDIT_BOOK, -1, -1);
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		
	}
	
	/**
	 * Removes a book's pages, then its notes, then the book row. It queues a remove sync action
	 * when the book had a positive SID.
	 */
	private static class DeleteBookMachine extends AsyncTask< Object, Object, Object> {
		ProgressDialog mDialog = null;
		Context m_context = null;
		int mBookID;
		
		public DeleteBookMachine(Context context, int cid) {
			mBookID = cid;
			m_context = context;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			Cursor cur = DBUtilityAP.queryBookByBookCID(m_context, mBookID);
			// sb_id is read before the deletes because the book row is gone afterwards. The cursor
			// stays open until the end of the method.
			int bookSID = DBUtilityAP.getFieldID(cur, "sb_id");
			DBUtilityAP.deletePageByBookCID(m_context, mBookID);
			DBUtilityAP.deleteNoteByBookCID(m_context, mBookID);
			DBUtilityAP.deleteBookByBookCID(m_context, mBookID);
			// A book with no positive SID is removed locally and nothing is queued.
			if(bookSID > 0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(bookSID), "-1", SyncParameter.SYNC_ACTION_REMOVE_BOOK, -1, -1);
			cur.close();
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}	
	}
	
	/**
	 * Writes a new book_sort for every book of the current setting from the adapter's order, then
	 * queues one sort sync action.
	 */
	private static class SortBookMachine extends AsyncTask< Object, Object, Object> {
		ProgressDialog mDialog = null;
		Context m_context = null;
		BookSortAdapter adapter = null;
		Cursor cur = null;
		GlobalSettingsApplication loginInfo = null;
		
		public SortBookMachine(Context context,  BookSortAdapter adapter) {
			m_context = context;
			loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
			// The cursor is queried on the calling thread in the constructor and closed in
			// onPostExecute, so it stays open for the whole background loop.
			cur = DBUtilityAP.queryAllBooksCursorForSort(m_context, loginInfo.getSettingID());
			this.adapter = adapter;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
			cur.close();
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.sort_loading));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			int count = cur.getCount();
			cur.moveToFirst();
			while(!cur.isAfterLast()) {
				ContentValues cv = new ContentValues();
				// Example with 3 books: a row the adapter shows at list position 0 gets 3, and a
				// row shown at list position 2 gets 1. Earlier list places therefore get larger
				// values.
				cv.put("book_sort", count-adapter.getListPosition(cur.getPosition()));
				DBUtilityAP.updateBookByCID(m_context, cv, loginInfo.getSettingID(),cur.getInt(cur.getColumnIndex("cb_id")),false);
				cur.moveToNext();
			}
			// Observers of the book table are notified once, after every row has been written.
			m_context.getContentResolver().notifyChange(QNoteProvider.uriBookTable, null);
			// The sort sync action is queued once per sort, not once per book, with -1 for both
			// ids.
			QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_SORT_BOOK, -1, -1);
			return null;
		}	
	}
}
