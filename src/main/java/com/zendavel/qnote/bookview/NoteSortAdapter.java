/*
 * Backs a drag-to-reorder list of one book's notes, binding each cursor row to note_list_item2
 * with its name, page count and color. One highlighted note is tracked in curNote: touching a
 * row's drag handle makes that note current and rebinds every row, so only that row shows the
 * selected background. Dragging and dropping are handed to the drag-sort library's cursor adapter.
 * The book's authority setting and id are read at construction and read again in
 * changeCursor(Cursor, int).
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;

public class NoteSortAdapter extends SimpleDragSortCursorAdapter {
	PopupWindow pw = null;
	Authority.AuthSetting setting = null;
	boolean bStartDrag = false;
	/**
	 * cbid is the book whose notes are listed; curNote is the highlighted cn_id and stays -1 until
	 * setCurNote is called.
	 */
	int cbid = -1, curNote = -1;	
	
	public NoteSortAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int bookID) {
		super(context, layout, c, from, to, flags);
		
		// Reads the book's authority value to build its permission setting, then closes the book
		// cursor.
		Cursor bkCur = DBUtilityAP.queryBookByBookCID(mContext, bookID);
		int auth = DBUtilityAP.getFieldID(bkCur, "book_authority");
		setting = Authority.getAuthSetting(auth);		
		bkCur.close();
		cbid = bookID;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textNoteName = (TextView)view.findViewById(R.id.note_name);
		TextView textPageCount = (TextView)view.findViewById(R.id.note_page_count);
		RelativeLayout colorArea = (RelativeLayout)view.findViewById(R.id.color_area);
		ImageView recycleImg = (ImageView)view.findViewById(R.id.note_recycle);
		ImageView confilctImg = (ImageView)view.findViewById(R.id.note_confict);
		RelativeLayout dragHandle = (RelativeLayout)view.findViewById(R.id.note_handle);
		RelativeLayout settingLayout = (RelativeLayout)view.findViewById(R.id.note_setting_layout);
		Button btnNoteSetting = (Button)view.findViewById(R.id.btn_note_setting);
		final RelativeLayout noteItem = (RelativeLayout)view.findViewById(R.id.note_list_item);
		
		String ntName = cursor.getString(cursor.getColumnIndex("note_name"));
		
		final int cnid = cursor.getInt(cursor.getColumnIndex("cn_id"));
		
		// querying page count
		Cursor pageCur = DBUtilityAP.queryPageCursorByNoteID(mContext, cnid);
		int bkNoteCount = pageCur.getCount();
		pageCur.close();
		
		textNoteName.setText(ntName);
		textPageCount.setText(String.valueOf(bkNoteCount));
		// Rows are recycled, so every bind hides the icons and settings controls again and picks
		// the background from curNote rather than keeping earlier state.
		recycleImg.setVisibility(View.GONE);
		confilctImg.setVisibility(View.GONE);
		colorArea.setVisibility(View.VISIBLE);
		settingLayout.setVisibility(View.GONE);	
		btnNoteSetting.setVisibility(View.GONE);
		if(cnid == curNote) {
			noteItem.setBackgroundResource(R.drawable.bg_note_s);
		} else {
			noteItem.setBackgroundResource(R.drawable.bg_note_n);
		}
		
		String color = cursor.getString(cursor.getColumnIndex("note_color"));
		colorArea.setBackgroundColor(Color.parseColor(color));
		
		// A new listener is attached on every bind so that it captures this row's cnid. On
		// ACTION_DOWN it highlights the row and rebinds all rows, which clears the old highlight.
		// Returning false leaves the touch unconsumed, so the list can still start the drag.
		dragHandle.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN: {
			        	noteItem.setBackgroundResource(R.drawable.bg_note_s);
			        	setCurNote(cnid);
			        	notifyDataSetChanged();
			        	break;
			        }
				}
				return false;
			}
		});
				
		view.setTag(cursor.getInt(cursor.getColumnIndex("cn_id")));
	}
		
	public void changeCursor(Cursor cursor, int bookID) {
		// Use this instead of the one-argument changeCursor when switching books, so that setting
		// and cbid follow the new cursor.
		super.changeCursor(cursor);
		
		Cursor bkCur = DBUtilityAP.queryBookByBookCID(mContext, bookID);
		int auth = DBUtilityAP.getFieldID(bkCur, "book_authority");
		setting = Authority.getAuthSetting(auth);		
		bkCur.close();
		cbid = bookID;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.note_list_item2, parent, false);
	}

	@Override
	public void drop(int from, int to) {
		super.drop(from, to);
		// A drop back in place moves nothing, so the rows are refreshed explicitly.
		if (from == to) 
			notifyDataSetChanged();
	}

	@Override
	public void remove(int which) {
		super.remove(which);
	}
	
	@Override
	public void drag(int from, int to) {
		super.drag(from, to);
	}
	
	public void setCurNote(int cnid) {
		curNote = cnid;
	}
}
