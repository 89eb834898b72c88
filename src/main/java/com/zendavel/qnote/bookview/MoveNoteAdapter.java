/*
 * Binds a cursor of books, using the columns cb_id, book_name, book_creator and book_authority, to
 * book_list_item rows. newView inflates the row, and bindView fills it through a BookViewHolder
 * kept in the view's tag. The sharing badge comes from Authority settings, or, for owned books,
 * from a co-author query. A notes query provides each book's note count. The per-book settings
 * controls and the system icon are hidden on every row.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;

public class MoveNoteAdapter extends CursorAdapter {	
	PopupWindow pw = null;
	GlobalSettingsApplication loginInfo = null;
	boolean isForMove = false;
    int systemPos = -1;
	public MoveNoteAdapter(Context context, Cursor c) {
		super(context, c);
		// The context must be an Activity whose application is a GlobalSettingsApplication, or
		// these casts throw.
		loginInfo = (GlobalSettingsApplication)((Activity)context).getApplication();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		BookViewHolder viewHolder;
		
		// A new view has no tag, so its child views are looked up once here and the holder is
		// stored at the end of bindView.
		if(view.getTag() == null) {
			viewHolder = new BookViewHolder();
			//only main layout need to set in view holder.
			viewHolder.btnBookSetting	= (Button)view.findViewById(R.id.btn_book_setting);
			viewHolder.settingLayout	= (RelativeLayout)view.findViewById(R.id.book_setting_layout);
			viewHolder.textBookName		= (TextView)view.findViewById(R.id.bk_name);
			viewHolder.textNoteCount	= (TextView)view.findViewById(R.id.bk_note_count); 
			viewHolder.shareBlock		= (LinearLayout)view.findViewById(R.id.share_block);
			viewHolder.shareIcon		= (ImageView)view.findViewById(R.id.share_icon);
			viewHolder.shareAuthor		= (TextView)view.findViewById(R.id.share_author);
			viewHolder.systemIcon		= (ImageView)view.findViewById(R.id.system_icon);
		} else {
			viewHolder = (BookViewHolder) view.getTag();
		}
		  
		// bookID drives both database queries below for this row.
		viewHolder.bookID = cursor.getInt(cursor.getColumnIndex("cb_id"));
		String bkName = cursor.getString(cursor.getColumnIndex("book_name"));
		String author = cursor.getString(cursor.getColumnIndex("book_creator"));
		int auth = cursor.getInt(cursor.getColumnIndex("book_authority"));
		Authority.AuthSetting setting = Authority.getAuthSetting(auth);
		// Books the user does not own show the creator with an icon chosen by the share flag
		// first, then the edit flag.
		if (!setting.bOwner) {
			viewHolder.shareBlock.setVisibility(View.VISIBLE);
			if (setting.bShare) {
				viewHolder.shareIcon.setBackgroundResource(R.drawable.user_1);
			} else {
				if (setting.bEdit) {//write
					viewHolder.shareIcon.setBackgroundResource(R.drawable.user_3);
				} else {
					viewHolder.shareIcon.setBackgroundResource(R.drawable.user_2);
				}
			}
			viewHolder.shareAuthor.setText(author);				
		} else {
			// Owned books show the badge only if the book has at least one co-author.
			Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, viewHolder.bookID);
			if(cur.getCount() > 0) {
				viewHolder.shareBlock.setVisibility(View.VISIBLE);
				viewHolder.shareIcon.setBackgroundResource(R.drawable.user);
				viewHolder.shareAuthor.setText(author);
			} else {
				viewHolder.shareBlock.setVisibility(View.GONE);				
			}
			cur.close();
		}
		String [] projection = {"cn_id"};
		// Only cn_id is projected because only the row count is needed; the cursor is closed right
		// after counting.
		Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(context,cursor.getInt(cursor.getColumnIndex("cb_id")), projection);
		int bkNoteCount = noteCur.getCount();
		noteCur.close();
		viewHolder.textBookName.setText(bkName);
		viewHolder.textNoteCount.setText(String.valueOf(bkNoteCount));
		view.setBackgroundResource(R.drawable.book_item);

        // These controls are hidden on every bind, so a recycled row never shows them.
        viewHolder.systemIcon.setVisibility(View.GONE);
		viewHolder.textNoteCount.setVisibility(View.VISIBLE);
        viewHolder.settingLayout.setVisibility(View.GONE);
        viewHolder.btnBookSetting.setVisibility(View.GONE);
        viewHolder.settingLayout.setVisibility(View.GONE);
        viewHolder.btnBookSetting.setVisibility(View.GONE);

		view.setTag(viewHolder);
		
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.book_list_item, parent, false);
	}		
}
