/*
 * Adapts a cursor of books to a drag-sortable list, filling each row with the book's name, note
 * count and sharing badge. Both constructors scan the cursor once from the end to record a
 * position into systemPos, then put the cursor back where it was. bindView caches row views in a
 * BookViewHolder stored as the view's tag, and highlights the row whose cb_id equals curBook.
 * Touching a row's drag handle makes that book current and refreshes the list, so exactly one row
 * carries the highlight. Each bind runs two extra database queries for the row and closes both
 * cursors.
 */
package com.zendavel.qnote.bookview;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.Authority;

public class BookSortAdapter extends SimpleDragSortCursorAdapter {
	PopupWindow pw = null;
	GlobalSettingsApplication loginInfo = null;
	boolean isForMove = false;
	int systemPos = -1;
	int curBook = -1;
	
    public BookSortAdapter(Context context, int layout, Cursor c, 
    		String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        
        // The context must be an Activity, since the application object is reached through an
        // Activity cast.
        loginInfo =(GlobalSettingsApplication)((Activity) context).getApplication();
        
        // Find the last position holding a book of type 60001, scanning backwards
        int curPos = c.getPosition();
        c.moveToLast();
        while (c.isBeforeFirst() == false) {
        	
        	if(c.getInt(c.getColumnIndex("book_type")) == 60001) {
        		this.systemPos = c.getPosition();
        		break;
        	}
        	
        	c.moveToPrevious();
        }
	
        c.moveToPosition(curPos);
        
    }
    /**
     * Same setup as the first constructor, plus the isForMove flag.
     */
    public BookSortAdapter(Context context, int layout, Cursor c,
    		String[] from, int[] to, int flags, boolean isForMove) {
        super(context, layout, c, from, to, flags);
        
        loginInfo =(GlobalSettingsApplication)((Activity) context).getApplication();
    	this.isForMove = isForMove;
    	
    	int curPos = c.getPosition();
        c.moveToLast();
        while (c.isBeforeFirst() == false) {
        	
        	if(c.getInt(c.getColumnIndex("book_type")) == 60001) {
        		this.systemPos = c.getPosition();
        		break;
        	}
        	
        	c.moveToPrevious();
        }
	
        c.moveToPosition(curPos);
    	
    }
    
    @Override
    protected void onContentChanged() {
    	super.onContentChanged();
    }
    
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	BookViewHolder viewHolder;
    	// A holder is built only on a view's first bind and is attached at the end of this method,
    	// so recycled views skip the findViewById lookups.
    	if (view.getTag() == null) {
    		
    		viewHolder = new BookViewHolder();
    		viewHolder.bookItem = (RelativeLayout) view.findViewById(R.id.book_list_item);
        	viewHolder.btnBookSetting = (Button) view.findViewById(R.id.btn_book_setting);
         	viewHolder.settingLayout = (RelativeLayout) view.findViewById(R.id.book_setting_layout);
         	viewHolder.textBookName = (TextView) view.findViewById(R.id.bk_name);
         	viewHolder.textNoteCount = (TextView) view.findViewById(R.id.bk_note_count);
         	viewHolder.shareBlock = (LinearLayout) view.findViewById(R.id.share_block);
         	viewHolder.shareIcon = (ImageView) view.findViewById(R.id.share_icon);
         	viewHolder.shareAuthor = (TextView) view.findViewById(R.id.share_author);
         	viewHolder.systemIcon = (ImageView) view.findViewById(R.id.system_icon);
         	viewHolder.dragHandle = (RelativeLayout) view.findViewById(R.id.handle);
    	}	
    	else 
    		viewHolder = (BookViewHolder) view.getTag();
    	
    	// bookID is reread on every bind because a recycled view may still hold the id of the book
    	// it showed before.
    	viewHolder.bookID = cursor.getInt(cursor.getColumnIndex("cb_id")); 
    	
    	if(viewHolder.bookID == curBook)
    		viewHolder.bookItem.setBackgroundResource(R.color.listview_select);
    	else 
    		viewHolder.bookItem.setBackgroundResource(R.color.normal_book_bk);
    	
    	final BookViewHolder holder = viewHolder;
    	// The listener is set again on each bind so that it captures the holder for the row now
    	// shown. Returning false leaves the touch to the drag-sort list, which still starts the
    	// drag.
    	viewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener () {


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v("setOnTouchListener", event.toString());
				switch(event.getAction()) {
					case MotionEvent.ACTION_UP: {
						break;
					}
					case MotionEvent.ACTION_DOWN: {
						holder.bookItem.setBackgroundResource(R.color.listview_select);
						setCurBook(holder.bookID);
						// Rebinding the visible rows returns the previously highlighted row to the
						// normal colour, because bindView compares each row with the new curBook.
						notifyDataSetChanged();
						break;
					}
					default: {
						break;
					}
				}
				
				return false;
			}
    		
    	});
    	String bkName = cursor.getString(cursor.getColumnIndex("book_name"));
	    String author = cursor.getString(cursor.getColumnIndex("book_creator"));
	    int auth = cursor.getInt(cursor.getColumnIndex("book_authority"));
	    // The icon is chosen by priority: share over edit over neither. Example: an authority with
	    // both bShare and bEdit shows user_1.
	    Authority.AuthSetting setting = Authority.getAuthSetting(auth);
	    if (!setting.bOwner) {
	    	viewHolder.shareBlock.setVisibility(View.VISIBLE);

	    	if(setting.bShare) {
            	viewHolder.shareIcon.setBackgroundResource(R.drawable.user_1);
           }
           else if(setting.bEdit) {
            	viewHolder.shareIcon.setBackgroundResource(R.drawable.user_3);
           }
           else {
           	viewHolder.shareIcon.setBackgroundResource(R.drawable.user_2);
           }

	    	viewHolder.shareAuthor.setText(author);
	    }
	    else {
	    	// A book the user owns shows the share block only when at least one co-author row
	    	// exists for it.
	    	Cursor cur = DBUtilityAP.queryCoAuthorByBookCID(context, viewHolder.bookID);
	    	if(cur.getCount() > 0) {
	    		viewHolder.shareBlock.setVisibility(View.VISIBLE);
	    		viewHolder.shareIcon.setBackgroundResource(R.drawable.user);
	    		viewHolder.shareAuthor.setText(author);
	    	}
	    	else {
	    		viewHolder.shareBlock.setVisibility(View.GONE);
	    	}
	    	cur.close();
	    }
	    // Only cn_id is projected because only the number of notes is needed.
	    String[] projection = {"cn_id"};
	    Cursor noteCur = DBUtilityAP.queryNotesCursorByBookID(context, 
	    		cursor.getInt(cursor.getColumnIndex("cb_id")), projection);
	    int bkNoteCount = noteCur.getCount();
	    noteCur.close();
	    
	    viewHolder.textBookName.setText(bkName);
	    viewHolder.textNoteCount.setText(String.valueOf(bkNoteCount));
	    
	    // These visibilities are reset on every bind so a recycled view never keeps state from an
	    // earlier row.
	    viewHolder.systemIcon.setVisibility(View.GONE);
	    viewHolder.textNoteCount.setVisibility(View.VISIBLE);
	    viewHolder.settingLayout.setVisibility(View.GONE);
	    viewHolder.btnBookSetting.setVisibility(View.GONE);
    	view.setTag(viewHolder);
    	
        
    }
    
    

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.book_list_item, parent, false);
            
    	return v;
    }
    
    @Override
    public void drop(int from, int to) {
        // When an item is dropped where it started, the list is refreshed explicitly.
        super.drop(from, to);
        if(from == to)
        	this.notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {
        super.remove(which);
    }
    
    @Override
    public void drag(int from, int to) {
    	super.drag(from, to);
    }

    /**
     * The new id takes effect only at the next bind, so callers must refresh the list afterwards,
     * as the touch handler does.
     */
    public void setCurBook(int cbid) {
    	this.curBook = cbid;
    }
}
