/*
 * Shows the note-level dialogs of the book view (add, rename, color, delete, clear trash, restore
 * pages, move). Each confirmed change runs in a private AsyncTask that shows a spinner the user
 * cannot dismiss, does its DBUtilityAP reads and writes on a background thread, queues a
 * QNoteSyncMachine2 action, and then updates the UI. addNote, renameNote, setNoteColor and
 * deleteNote do nothing when the id they get is negative. Most tasks cast their Context to
 * TabletMainActivity, so callers must pass that activity. Moving a note chains two tasks:
 * StartMoveMachine shows a book picker, and picking a row starts MoveNoteMachine.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.NoteInfoData;

import java.util.Date;
import com.zendavel.qnote.sync.SyncParameter;

/**
 * Holds only static helpers and task classes, plus the two static color-row listeners that
 * setNoteColor rebuilds on each call.
 */
public class NoteUtility {

	/**
	 * Prompts for the name of a new note in book curSelectBookCID. The confirm button and the
	 * Enter key both pass the name to AddNoteMachine. A blank or whitespace-only entry becomes the
	 * unnamed_note string. Any other entry is kept untrimmed, so " a " is stored with its spaces.
	 */
	public static void addNote(final Context context, final int curSelectBookCID)
	{
		if(curSelectBookCID>=0)
		{
			AlertDialog.Builder addNoteDialog= new AlertDialog.Builder(context);
			final EditText edittext= new EditText(context);
			edittext.setHint(R.string.add_note_message);
			addNoteDialog.setTitle(context.getResources().getString(R.string.add_note_title));
			addNoteDialog.setView(edittext);
			addNoteDialog.setPositiveButton(context.getResources().getString(R.string.add_note_confirm), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String noteName=null;
					if(edittext.getText().toString().trim().equals(""))
						noteName=context.getResources().getString(R.string.unnamed_note);
					else
						noteName=edittext.getText().toString();
					new AddNoteMachine(context, noteName, curSelectBookCID).execute();
				}
			});
			addNoteDialog.setNegativeButton(context.getResources().getString(R.string.add_note_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					//Do nothing
				}
			});
			// The watcher is attached after show() because it needs the returned dialog to close
			// it when Enter submits the name.
			final AlertDialog addDialog=addNoteDialog.show();
			edittext.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				@Override
				public void afterTextChanged(Editable s)
				{
					// A trailing newline (Enter) strips all newlines and submits the name
					if (s.length()>0 && s.charAt(s.length()-1)=='\n')
					{
						// Walking from the end keeps the indices still to be checked valid after
						// each one-character removal. Every '\n' in the text is removed, not just
						// the trailing one. The watcher is detached first so the replaces do not call
						// afterTextChanged again.
						edittext.removeTextChangedListener(this);
						for(int i=s.length();i>0;i--)
						{
							// Example: for "a\nb\n" the loop starts at i=4, removes index 3, skips
							// "b", then removes index 1, leaving "ab".
							if (s.subSequence(i-1, i).toString().equals("\n"))
							{
								s.replace(i-1, i, "");
							}
						}
						String noteName=null;
						if(s.toString().trim().equals(""))
							noteName=context.getResources().getString(R.string.unnamed_note);
						else
							noteName=s.toString();
						// The Enter path bypasses the positive button, so it starts the task and
						// closes the dialog itself.
						new AddNoteMachine(context, noteName, curSelectBookCID).execute();
						addDialog.dismiss();
					}
				}
			});
			// Puts focus in the name field once the dialog is up.
			edittext.requestFocus();
		}
	}

	/**
	 * Works like addNote, but inflates rename_dialog_layout, fills in the current name and runs
	 * RenameNoteMachine on noteID. The cast to Activity means context must be an Activity.
	 * Clearing the field does not cancel the rename: a blank name still saves the note as
	 * unnamed_note.
	 */
	public static void renameNote(final Context context, final int noteID, final String noteName)
	{
		if(noteID>=0)
		{
			AlertDialog.Builder renameNoteDialog= new AlertDialog.Builder(context);
			View dialoglayout=((Activity)context).getLayoutInflater().inflate(R.layout.rename_dialog_layout, null);
			final EditText edittext= (EditText) dialoglayout.findViewById(R.id.rename_edittext);
			edittext.setText(noteName);
			edittext.setHint(R.string.add_note_message);
			TextView message=(TextView)dialoglayout.findViewById(R.id.rename_message);
			message.setText(context.getResources().getString(R.string.note_rename_message));
			renameNoteDialog.setTitle(context.getResources().getString(R.string.rename));
			renameNoteDialog.setView(dialoglayout);
			renameNoteDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String newNoteName=null;
					if(edittext.getText().toString().trim().equals(""))
						newNoteName=context.getResources().getString(R.string.unnamed_note);
					else
						newNoteName=edittext.getText().toString();
					new RenameNoteMachine(context, newNoteName, noteID).execute();
				}
			});
			renameNoteDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					//Do nothing
				}
			});
			final AlertDialog renameDialog=renameNoteDialog.show();
			edittext.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Same Enter handling as in addNote: only a trailing newline triggers it, and
					// all newlines are stripped with the watcher detached.
					if (s.length()>0 && s.charAt(s.length()-1)=='\n')
					{
						edittext.removeTextChangedListener(this);
						for(int i=s.length();i>0;i--)
						{
							if (s.subSequence(i-1, i).toString().equals("\n"))
							{
								s.replace(i-1, i, "");
							}
						}
						String newNoteName=null;
						if(s.toString().trim().equals(""))
							newNoteName=context.getResources().getString(R.string.unnamed_note);
						else
							newNoteName=s.toString();
						// Saves through RenameNoteMachine without the OK button and closes the
						// dialog from here.
						new RenameNoteMachine(context, newNoteName, noteID).execute();
						renameDialog.dismiss();
					}
				}
			});
			edittext.requestFocus();
		}
	}

	/**
	 * The listeners are static so each one can reinstall the other after muting it. Each
	 * setNoteColor call replaces both with listeners bound to the new dialog's rows.
	 */
	static RadioGroup.OnCheckedChangeListener listener1 = null;
	static RadioGroup.OnCheckedChangeListener listener2 = null;
	/**
	 * Shows the palette from color_dialog in two RadioGroup rows, with curColor preselected. On
	 * confirm it starts SetNoteColorMachine with the checked button's hex string. Two RadioGroups
	 * do not share one checked state, so the listeners below clear one row whenever the other gets
	 * a check.
	 */
	public static void setNoteColor(final Context context, final int noteID, String curColor)
	{
		if (noteID >= 0) {
			RelativeLayout clorGroup = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.color_dialog, null);
			final RadioGroup colorRow1 = (RadioGroup) clorGroup.findViewById(R.id.color_row1);
			final RadioGroup colorRow2 = (RadioGroup) clorGroup.findViewById(R.id.color_row2);
			// Checking a color in one row clears the other row
			listener1 = new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId != -1) {
						// Detaching first keeps clearCheck from calling listener2. Reattaching it
						// means later taps in row 2 still clear row 1.
						colorRow2.setOnCheckedChangeListener(null);
						colorRow2.clearCheck();
						colorRow2.setOnCheckedChangeListener(listener2);
					}
				}
			};

			listener2 = new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId != -1) {
						colorRow1.setOnCheckedChangeListener(null);
						colorRow1.clearCheck();
						colorRow1.setOnCheckedChangeListener(listener1);
					}
				}
			};
			// Preselection runs before the listeners are attached, so checking the current color
			// does not go through them.
			setDefaultColor(clorGroup, curColor);
			colorRow1.setOnCheckedChangeListener(listener1);
			colorRow2.setOnCheckedChangeListener(listener2);
			AlertDialog.Builder addNoteDialog= new AlertDialog.Builder(context);
			addNoteDialog.setTitle(context.getResources().getString(R.string.color_title));
			addNoteDialog.setView(clorGroup);
			addNoteDialog.setPositiveButton(context.getResources().getString(R.string.add_note_confirm), new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					// Row 1 wins when it has a check. Otherwise the id comes from row 2, which is
					// -1 when neither row is checked.
					int checkBtnID = -1;
					if(colorRow1.getCheckedRadioButtonId() == -1) {
						checkBtnID = colorRow2.getCheckedRadioButtonId();
					} else {
						checkBtnID = colorRow1.getCheckedRadioButtonId();
					}
					// Skips the nothing-checked case (-1). getColorString returns null for an id
					// outside its eight cases, and then nothing is saved.
					if (checkBtnID > 0) {
						String color = getColorString(checkBtnID);
						if (color != null) {
							new SetNoteColorMachine(context, color, noteID).execute();
						}
					}
				}
			});
			addNoteDialog.setNegativeButton(context.getResources().getString(R.string.add_note_cancel), new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{

					//Do nothing
				}
			});
			addNoteDialog.show();
		}
	}

	/**
	 * Checks the button whose hex string equals curColor. Any other value, including the same
	 * color in upper case, leaves every button unchecked. curColor must not be null, because
	 * equals is called on it.
	 */
	private static void setDefaultColor(RelativeLayout clorGroup, String curColor) {
		if (curColor.equals("#e25253")){
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_red);
			btn.setChecked(true);
		} else if (curColor.equals("#efa449")) {
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_orange);
			btn.setChecked(true);
		} else if (curColor.equals("#76af52")) {
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_green);
			btn.setChecked(true);
		} else if (curColor.equals("#3ea1a7")) {
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_lightseagreen);
			btn.setChecked(true);
		} else if (curColor.equals("#018ec4")) {
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_steelblue);
			btn.setChecked(true);
		} else if (curColor.equals("#7c7db6")) {
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_mediumslateblue);
			btn.setChecked(true);
		} else if (curColor.equals("#a07daf")) {
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_mediumpurple);
			btn.setChecked(true);
		} else if (curColor.equals("#9b9b9b")) {
			RadioButton btn = (RadioButton) clorGroup.findViewById(R.id.color_gray);
			btn.setChecked(true);
		}
	}

	/**
	 * Reverse of setDefaultColor. It maps each of the eight button ids to the same string that
	 * setDefaultColor matches, for example color_red to "#e25253", and returns null for any other
	 * id.
	 */
	private static String getColorString(int id) {
		String color = null;
		switch(id) {
			case R.id.color_orange:
				color = "#efa449";
				break;
			case R.id.color_red:
				color = "#e25253";
				break;
			case R.id.color_green:
				color = "#76af52";
				break;
			case R.id.color_lightseagreen:
				color = "#3ea1a7";
				break;
			case R.id.color_steelblue:
				color = "#018ec4";
				break;
			case R.id.color_mediumslateblue:
				color = "#7c7db6";
				break;
			case R.id.color_mediumpurple:
				color = "#a07daf";
				break;
			case R.id.color_gray:
				color = "#9b9b9b";
				break;
			default:
		}

		return color;
	}

	/**
	 * Asks for confirmation, then runs DeleteNoteMachine, which deletes the note's pages and then
	 * the note row.
	 */
	public static void deleteNote(final Context context, final int noteID)
	{
		if(noteID >= 0)
		{
			AlertDialog.Builder deleteNoteDialog= new AlertDialog.Builder(context);
			deleteNoteDialog.setTitle(context.getResources().getString(R.string.note_delete));
			deleteNoteDialog.setMessage(context.getResources().getString(R.string.note_delete_message));
			deleteNoteDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					new DeleteNoteMachine(context, noteID).execute();
				}
			});
			deleteNoteDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					//Do nothing
				}
			});
			deleteNoteDialog.show();
		}
	}

	/**
	 * No id is involved, so the confirmation is always shown. OK runs ClearTrashMachine for the
	 * current setting.
	 */
	public static void clearTrashNote(final Context context)
	{
		AlertDialog.Builder deleteNoteDialog= new AlertDialog.Builder(context);
		deleteNoteDialog.setTitle(context.getResources().getString(R.string.trash_clear_title));
		deleteNoteDialog.setMessage(context.getResources().getString(R.string.trash_clear_msg));
		deleteNoteDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				new ClearTrashMachine(context).execute();
			}
		});
		deleteNoteDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				//Do nothing
			}
		});
		deleteNoteDialog.show();
	}

	/**
	 * On OK, passes book cbid to PageUtility.restoreAllPage on the UI thread. This class shows no
	 * progress dialog for it.
	 */
	public static void restoreAllPages(final Context context, final int cbid)
	{
		AlertDialog.Builder restoreAllDialog= new AlertDialog.Builder(context);
		restoreAllDialog.setTitle(context.getResources().getString(R.string.all_page_restore));
		restoreAllDialog.setMessage(context.getResources().getString(R.string.all_page_restore_msg));
		restoreAllDialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				PageUtility.restoreAllPage(context, cbid);
			}
		});
		restoreAllDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Do nothing
			}
		});
		restoreAllDialog.show();
	}

	/**
	 * Starts SortNoteMachine at once, with no confirmation. The adapter must hold the order the
	 * user arranged, because the new sort values are read from it.
	 */
	public static void sortNote(final int cbid, final Context context, final NoteSortAdapter adapter)
	{
		new SortNoteMachine(cbid, context, adapter).execute();
	}

	/**
	 * Starts StartMoveMachine with curSelectBookCID, which that task keeps as the id of the note
	 * to move.
	 */
	public static void moveNote(final Context context, final int curSelectBookCID)
	{
		new StartMoveMachine(context, curSelectBookCID).execute();
		
	}
	
	/**
	 * Read-modify-write of one note. It loads the note by local id, sets the new name and an
	 * update time of now in epoch milliseconds as a decimal string, clears the sync-done flag and
	 * writes the note back. The edit action is queued only when the note already has a positive
	 * server id, so notes without one queue nothing here.
	 */
	private static class RenameNoteMachine extends AsyncTask<Object,Object,Object>
	{
		ProgressDialog mDialog= null;
		Context m_context= null;
		String mNoteName=null;
		int cnId;
		
		public RenameNoteMachine(Context context, String noteName, int id)
		{
			super();
			mNoteName=noteName;
			cnId=id;
			m_context=context;
		}
		/**
		 * Runs on the UI thread after doInBackground. It closes the spinner from onPreExecute and
		 * calls handleSlideDefaultSetting on the activity.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}
		
		/**
		 * Runs before the background work. setCancelable(false) keeps the user from dismissing the
		 * spinner until onPostExecute closes it.
		 */
		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			Cursor ntCur=DBUtilityAP.queryNoteByNoteCID(m_context, cnId);
			NoteInfoData noteInfo=new NoteInfoData(ntCur);
			// NoteInfoData is built from the cursor before it is closed, so later steps use only
			// the copied fields.
			ntCur.close();
			Long date= new Date().getTime();
			noteInfo.setNoteName(mNoteName);
			noteInfo.setNoteUpdateTime(String.valueOf(date));
			noteInfo.setSyncDone(false);
			DBUtilityAP.updateNoteByCID(m_context, noteInfo, true);
			
			if(noteInfo.getNoteSID()>0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteInfo.getNoteSID()), "-1", SyncParameter.SYNC_ACTION_EDIT_NOTE, -1, -1);
			return null;
		}
		
	}
	
	/**
	 * Same read-modify-write as RenameNoteMachine, but it sets the color hex string instead of the
	 * name and queues the same edit action.
	 */
	private static class SetNoteColorMachine extends AsyncTask<Object,Object,Object>
	{
		ProgressDialog mDialog= null;
		Context m_context= null;
		String mColor=null;
		int cnId;
		
		public SetNoteColorMachine(Context context, String color, int id)
		{
			super();
			mColor=color;
			cnId=id;
			m_context=context;
		}
		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			Cursor ntCur=DBUtilityAP.queryNoteByNoteCID(m_context, cnId);
			NoteInfoData noteInfo=new NoteInfoData(ntCur);
			ntCur.close();
			Long date= new Date().getTime();
			noteInfo.setColor(mColor);
			noteInfo.setNoteUpdateTime(String.valueOf(date));
			noteInfo.setSyncDone(false);
			DBUtilityAP.updateNoteByCID(m_context, noteInfo, true);
			
			if(noteInfo.getNoteSID()>0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteInfo.getNoteSID()), "-1", SyncParameter.SYNC_ACTION_EDIT_NOTE, -1, -1);
			return null;
		}
	}
	
	/**
	 * Creates a note in bookID. settingID is read from the application object in the constructor,
	 * so the Context must be an Activity whose application is GlobalSettingsApplication.
	 */
	private static class AddNoteMachine extends AsyncTask<Object,Object,Object>
	{
		ProgressDialog mDialog= null;
		Context m_context= null;
		String mNoteName=null;
		int bookID=-1;
		int settingID=-1;
		
		public AddNoteMachine(Context context, String noteName, int id)
		{
			super();
			mNoteName=noteName;
			bookID=id;
			m_context=context;
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)(((Activity) context).getApplication());
			settingID=loginInfo.getSettingID();
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// Besides handleSlideDefaultSetting, calls noteModify on the activity, as do the
			// delete and clear-trash tasks.
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
			((TabletMainActivity)m_context).noteModify();
		}
		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			NoteInfoData noteInfo=new NoteInfoData();
			Long date= new Date().getTime();
			noteInfo.setNoteName(mNoteName);
			noteInfo.setBookID(bookID);
			noteInfo.setNoteCreateTime(String.valueOf(date));
			noteInfo.setNoteUpdateTime(String.valueOf(date));
			// The new note goes after the book's current highest sort value: with a maximum of 4
			// it gets 5.
			noteInfo.setNoteSort(DBUtilityAP.getMaxNoteSort(m_context, bookID) + 1);
			noteInfo.setSettingID(settingID);
			// The insert result is used as the new local id. The add action puts that id in the
			// second string slot and "-1" in the first, and nothing is queued when the result is 0
			// or less.
			int noteID=(int)DBUtilityAP.insertNoteTable(m_context, noteInfo, true);
			if (noteID > 0) {
				QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(noteID), SyncParameter.SYNC_ACTION_ADD_NOTE, -1, -1);
			}
			return null;
		}
	}
	
	/**
	 * Deletes one note by local id. sn_id is read from the cursor before the deletes run, and the
	 * cursor is closed only at the end.
	 */
	private static class DeleteNoteMachine extends AsyncTask<Object,Object,Object>
	{
		ProgressDialog mDialog= null;
		Context m_context= null;
		int mNoteID;
		
		public DeleteNoteMachine(Context context, int cid)
		{
			super();
			mNoteID=cid;
			m_context=context;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
			((TabletMainActivity)m_context).noteModify();
		}
		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			Cursor cur=DBUtilityAP.queryNoteByNoteCID(m_context, mNoteID);
			int noteSID=DBUtilityAP.getFieldID(cur, "sn_id");
			// Pages are deleted before the note row that owns them.
			DBUtilityAP.deletePageByNoteCID(m_context, mNoteID);
			DBUtilityAP.deleteNoteByNoteCID(m_context, mNoteID);
			// A remove action is queued only for a note with a positive server id.
			if (noteSID>0)
			{
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteSID), "-1", SyncParameter.SYNC_ACTION_REMOVE_NOTE, -1, -1);
			}
			
			cur.close();
			return null;
		}
		
	}
	
	/**
	 * Clears the trash for the current setting. It reads sn_id and cn_id from the trash query
	 * through getFieldID, deletes the pages for that cn_id, and queues one clear-trash action
	 * carrying both ids.
	 */
	private static class ClearTrashMachine extends AsyncTask<Object,Object,Object>
	{
		ProgressDialog mDialog= null;
		Context m_context= null;
		int settingID=-1;
		
		public ClearTrashMachine(Context context)
		{
			super();
			m_context=context;
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)(((Activity) context).getApplication());
			settingID=loginInfo.getSettingID();
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
			((TabletMainActivity)m_context).handleSlideDefaultSetting();
			((TabletMainActivity)m_context).noteModify();
		}
		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			Cursor cur=DBUtilityAP.queryTrashNote(m_context, settingID);
			int noteSID=DBUtilityAP.getFieldID(cur, "sn_id");
			int noteCID = DBUtilityAP.getFieldID(cur, "cn_id");
			DBUtilityAP.deletePageByNoteCID(m_context, noteCID);
			QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(noteSID), String.valueOf(noteCID), SyncParameter.SYNC_ACTION_CLEAR_TRASH, -1, -1);
			
			cur.close();
			return null;
		}
	}
	
	/**
	 * Rewrites note_sort for each note of book cbid from the adapter's order. It then sends one
	 * change notification and queues one sort action for cbid.
	 */
	private static class SortNoteMachine extends AsyncTask<Object,Object,Object>
	{
		ProgressDialog mDialog= null;
		Context m_context= null;
		NoteSortAdapter adapter=null;
		int cbid = -1;
		
		public SortNoteMachine(int cbid, Context context, NoteSortAdapter adapter)
		{
			super();
			this.cbid = cbid;
			this.adapter= adapter;
			m_context=context;
		}
		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
		}
		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.sort_loading));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			// The adapter maps each cursor position to a list position, so it must index rows in
			// this query's order.
			Cursor cur=DBUtilityAP.queryNotesCursorByBookID(m_context, cbid);
			int count=cur.getCount();
			cur.moveToFirst();
			while(!cur.isAfterLast())
			{
				ContentValues cv=new ContentValues();
				// The row at cursor position p gets count - listPosition(p) - 1, so the first list
				// entry gets the highest value. With 3 notes, list positions 0, 1 and 2 get 2, 1
				// and 0.
				cv.put("note_sort", count-adapter.getListPosition(cur.getPosition())-1);
				// Each row is updated with false as the last argument. After the loop, a single
				// notifyChange on uriNoteTable tells the note table's observers to reload.
				DBUtilityAP.updateNoteByCID(m_context, cv, cur.getInt(cur.getColumnIndex("cn_id")), false);
				cur.moveToNext();
			}
			cur.close();
			m_context.getContentResolver().notifyChange(QNoteProvider.uriNoteTable, null);
			QNoteSyncMachine2.addSyncAction(m_context, "-1", String.valueOf(cbid), SyncParameter.SYNC_ACTION_SORT_NOTE, -1, -1);
			return null;
		}
		
	}
	
	/**
	 * doInBackground does no work. The spinner appears in onPreExecute, and the book query and
	 * picker setup run in onPostExecute on the UI thread.
	 */
	static class StartMoveMachine extends AsyncTask<Object,Object,Object> {
		ProgressDialog mDialog = null;
		Context m_context = null;
		int moveNoteID = -1;
		ListView listView = null;
		/**
		 * Kept in a field so the item listener, which is created before the dialog, can close it.
		 * create() sets it before show(), so it is set by the time a row can be tapped.
		 */
		AlertDialog dialog = null;
		
		public StartMoveMachine(Context context, int selNoteID)
		{
			super();
			m_context = context;
			moveNoteID = selNoteID;
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
			// The ListView is built on the UI thread here and filled in onPostExecute.
			listView = new ListView(m_context);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			AlertDialog.Builder moveNoteDialog= new AlertDialog.Builder(m_context);
			moveNoteDialog.setTitle(m_context.getResources().getString(R.string.select_notebook));
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication)(((Activity) m_context).getApplication());
			// The book cursor backs the adapter while the picker is shown. The dismiss listener
			// closes it, whether the picker ends by cancel or by a row tap.
			final Cursor cur = DBUtilityAP.queryAllBooksCursorForMove(m_context, loginInfo.getSettingID());
			MoveNoteAdapter adapter = new MoveNoteAdapter(m_context, cur);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
					// Dismissing the picker also closes the cursor, through the dismiss listener
					// set below.
					dialog.dismiss();
					// The target book id comes from the tapped row's BookViewHolder tag.
					new MoveNoteMachine(m_context, moveNoteID, ((BookViewHolder) view.getTag()).bookID).execute();
				}
			});
			moveNoteDialog.setView(listView);
			moveNoteDialog.setNegativeButton(m_context.getResources().getString(R.string.add_note_cancel), null);
			dialog = moveNoteDialog.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					cur.close();
				}
			});
			dialog.show();
			// The spinner is closed only after the picker is on screen.
			mDialog.dismiss();
		}
	}
	
	/**
	 * Moves a note to book selBookID. It looks up the book's sb_id, puts the note at the end of
	 * that book's sort order and writes the note back. The move action is queued only for a note
	 * with a positive server id.
	 */
	static class MoveNoteMachine extends AsyncTask<Object,Object,Object> {
		ProgressDialog mDialog = null;
		Context m_context = null;
		int selNoteID = -1;
		int selBookID = -1;
		
		public MoveNoteMachine(Context context, int selNoteID, int selBookID)
		{
			super();
			m_context = context;
			this.selBookID = selBookID;
			this.selNoteID = selNoteID;
		}
		@Override
		protected void onPostExecute(Object result)
		{
			mDialog.dismiss();
		}
		@Override
		protected void onPreExecute()
		{
			mDialog= new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		@Override
		protected Object doInBackground(Object... params)
		{
			int sbid = -1;
			Cursor cur = DBUtilityAP.queryNoteByNoteCID(m_context, selNoteID);
			
			NoteInfoData ntInfo = new NoteInfoData(cur);
			cur.close();
			String[] projection = {"sb_id"};
			Cursor bookCur = DBUtilityAP.queryBookByBookCID(m_context, selBookID, projection);
			// When the book query returns no rows, sbid stays -1 and is passed to the move action
			// as -1.
			if(bookCur.getCount() > 0) {
				sbid = DBUtilityAP.getFieldID(bookCur, "sb_id");
			}
			bookCur.close();
			ntInfo.setBookID(selBookID);
			// If the target book's highest note_sort is 7, the moved note gets 8.
			ntInfo.setNoteSort(DBUtilityAP.getMaxNoteSort(m_context, selBookID) + 1);
			DBUtilityAP.updateNoteByCID(m_context, ntInfo, true);
			
			if(ntInfo.getNoteSID()>0)
				QNoteSyncMachine2.addSyncAction(m_context, String.valueOf(ntInfo.getNoteSID()), "-1", SyncParameter.SYNC_ACTION_MOVE_NOTE, sbid, -1);
			return null;
		}
	}
}
