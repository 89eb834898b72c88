/*
 * Feeds an expandable list in which each group row is a book and each child row is one of that
 * book's notes, both read from database cursors. When a group expands, CursorTreeAdapter asks
 * getChildrenCursor for that book's note cursor, then inflates rows through newGroupView and
 * newChildView and fills them in bindGroupView and bindChildView. Each bind runs extra count
 * queries and closes those cursors at once. Group rows keep a BookViewHolder in their tag, while
 * child rows carry the note's cn_id as an Integer tag.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;

public class MovePageAdapter extends CursorTreeAdapter {
	/**
	 * Kept for getChildrenCursor, which receives no context of its own.
	 */
	private Context m_context = null;
	
	public MovePageAdapter(Cursor cursor, Context context) {
		super(cursor, context);
		m_context = context;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		TextView textNoteName = (TextView)view.findViewById(R.id.note_name);
		TextView textPageCount = (TextView)view.findViewById(R.id.note_page_count);
		RelativeLayout colorArea = (RelativeLayout)view.findViewById(R.id.color_area);
		
		String ntName = cursor.getString(cursor.getColumnIndex("note_name"));
		String color = cursor.getString(cursor.getColumnIndex("note_color"));
		// The stored note color must be a string that Color.parseColor accepts, such as "#FF8800";
		// any other value throws IllegalArgumentException during binding.
		colorArea.setBackgroundColor(Color.parseColor(color));
				
		// querying page count
		Cursor pageCur = DBUtilityAP.queryPageCursorByNoteID(m_context, cursor.getInt(cursor.getColumnIndex("cn_id")));
		// The page count is the row count of a fresh page cursor for this note, which is closed
		// straight away so repeated binds do not leave cursors open.
		int bkNoteCount = pageCur.getCount();
		pageCur.close();
		
		textNoteName.setText(ntName);
		textPageCount.setText(String.valueOf(bkNoteCount));
		
		// Tags the row with its note id so the id can be read back from the clicked view.
		view.setTag(cursor.getInt(cursor.getColumnIndex("cn_id")));
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		BookViewHolder viewHolder;
		// A recycled group view already holds a holder from an earlier bind, so the findViewById
		// lookups run only when the tag is not a BookViewHolder.
		if(!(view.getTag() instanceof BookViewHolder)){	
			viewHolder = new BookViewHolder();
			viewHolder.btnBookSetting = (Button)view.findViewById(R.id.btn_book_setting);
			viewHolder.settingLayout = (RelativeLayout)view.findViewById(R.id.book_setting_layout);
			viewHolder.textBookName = (TextView)view.findViewById(R.id.bk_name);
			viewHolder.textNoteCount = (TextView)view.findViewById(R.id.bk_note_count);
			viewHolder.shareBlock = (LinearLayout)view.findViewById(R.id.share_block);
			viewHolder.shareIcon = (ImageView)view.findViewById(R.id.share_icon);
			viewHolder.shareAuthor = (TextView)view.findViewById(R.id.share_author);
			viewHolder.systemIcon = (ImageView)view.findViewById(R.id.system_icon);
		} else {
			viewHolder = (BookViewHolder)view.getTag();
		}

		viewHolder.bookID = cursor.getInt(cursor.getColumnIndex("cb_id"));
		String bkName = cursor.getString(cursor.getColumnIndex("book_name"));
		String author = cursor.getString(cursor.getColumnIndex("book_creator"));
		
		int auth = cursor.getInt(cursor.getColumnIndex("book_authority"));
		Authority.AuthSetting setting = Authority.getAuthSetting(auth);
		// Books the user does not own always show the share block, with the icon picked by the
		// first flag that is set, in the order share, then edit, else user_2; for example bShare
		// false and bEdit true gives user_3.
		if(!setting.bOwner) {
			viewHolder.shareBlock.setVisibility(View.VISIBLE);
			if(setting.bShare){
				viewHolder.shareIcon.setBackgroundResource(R.drawable.user_1);
			} else if(setting.bEdit){
				viewHolder.shareIcon.setBackgroundResource(R.drawable.user_3);
			} else {
				viewHolder.shareIcon.setBackgroundResource(R.drawable.user_2);
			}
			viewHolder.shareAuthor.setText(author);
		} else {
			// For an owned book the share block appears only if the book has at least one
			// co-author row.
			String [] projection = new String[]{ "coAuthor_id" };
			Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, viewHolder.bookID, projection);
			if(cur.getCount() > 0) {
				viewHolder.shareBlock.setVisibility(View.VISIBLE);
				viewHolder.shareIcon.setBackgroundResource(R.drawable.user);
				viewHolder.shareAuthor.setText(author);
			} else {
				viewHolder.shareBlock.setVisibility(View.GONE);
			}			
			cur.close();		
		}			
		
		// querying note count
		String [] projection = new String[]{
				"cn_id",
		};	
		// Only the number of notes is needed, so the cursor is projected down to cn_id and just
		// counted.
		Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(context, cursor.getInt(cursor.getColumnIndex("cb_id")), projection);
		int bkNoteCount = noteCur.getCount();
		noteCur.close();

		viewHolder.textBookName.setText(bkName);
		viewHolder.textNoteCount.setText(String.valueOf(bkNoteCount));
		// Recycled views keep whatever visibility an earlier bind left, so the plain book look is
		// reset on every bind.
		view.setBackgroundResource(R.drawable.book_item);
		viewHolder.systemIcon.setVisibility(View.GONE);
		viewHolder.textNoteCount.setVisibility(View.VISIBLE);
		viewHolder.settingLayout.setVisibility(View.GONE);
		viewHolder.btnBookSetting.setVisibility(View.GONE);

		view.setTag(viewHolder);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// The group cursor is positioned on the book being expanded, and its cb_id selects the
		// notes returned as that group's children.
		int cbid = groupCursor.getInt(groupCursor.getColumnIndex("cb_id"));
		return DBUtilityAP.queryNotesCursorByBookID(m_context, cbid);
	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {		
		return LayoutInflater.from(context).inflate(R.layout.note_list_item, parent, false);
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.book_list_item, parent, false);
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		// Returns the superclass view unchanged, because all per-note work happens in
		// bindChildView.
		return v;
	}
	
}
