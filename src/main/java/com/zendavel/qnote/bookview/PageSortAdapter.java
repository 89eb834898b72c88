/*
 * Cursor adapter for the drag-sortable page list: binds title, time, summary and cover thumbnail
 * for each row, and highlights the current page. The constructor calls init() to prepare the local
 * thumbnail folder and the thumbnail size before any row is bound. Touching a row's handle makes
 * it the current page and redraws the list.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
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
import com.zendavel.qnote.utility.ImageDownloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PageSortAdapter extends SimpleDragSortCursorAdapter{
	PopupWindow pw = null;
	File filePath;
	Authority.AuthSetting setting;
	float[] size;
	int bookType = -1;
	int cnid = -1;
	int curPage = -1;
	
	
	public void init() {
		size = new float[2];
		File SDCard = null;
		SDCard = Environment.getExternalStorageDirectory();
		// Parent plus name rebuilds the storage directory itself, so the folder is Qnotes/thumb
		// directly under external storage; it is created when missing.
		filePath = new File(SDCard.getParent()+"/"+SDCard.getName()+"/"+"Qnotes"+"/"+"thumb");

        if (!filePath.exists())
            filePath.mkdirs();
	}

	public PageSortAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags,int bookID,int noteID) {
		super(context, layout, c, from, to, flags);

        init();

		// Both entries use the same dimension, so thumbnails are requested as squares.
		size[0] = context.getResources().getDimensionPixelSize(R.dimen.page_thumb_pic_size);
		size[1] = context.getResources().getDimensionPixelSize(R.dimen.page_thumb_pic_size);
		// A negative book id skips the lookup and leaves bookType at -1.
		if (bookID >= 0)
		{
			Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, bookID);
			if (bkCur.getCount() > 0)
			{
				bookType = DBUtilityAP.getFieldID(bkCur, "book_type");
			}
			bkCur.close();
		}
        cnid = noteID;
	}
	
	@Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		
		final PageListViewHolder holder;
		// A freshly inflated row has no tag; the holder is stored on the view at the end of this
		// method, so later binds reuse it.
		if (view.getTag() == null)
		{
			holder = new PageListViewHolder();
			holder.pageItem = (RelativeLayout) view.findViewById(R.id.page_list_item);
			holder.thumbImg = (ImageView) view.findViewById(R.id.drag_handle);
			holder.pageTitle = (TextView) view.findViewById(R.id.page_title);
			holder.pageDate = (TextView) view.findViewById(R.id.page_time);
			holder.pageContent = (TextView) view.findViewById(R.id.page_content);
			holder.settingLayout = (RelativeLayout) view.findViewById(R.id.page_setting_layout);
			holder.settingBtn = (Button) view.findViewById(R.id.btn_page_setting);
			holder.dragHandle = (RelativeLayout) view.findViewById(R.id.page_handle);
		}
		else
		{
			holder = (PageListViewHolder) view.getTag();
		}
		final int ver = cursor.getInt(cursor.getColumnIndex("p_ver"));
		final int pageID = cursor.getInt(cursor.getColumnIndex("cp_id"));
		String pgTitle = cursor.getString(cursor.getColumnIndex("page_name"));
		holder.pageTitle.setText(pgTitle);
        // p_update_time is stored as a millisecond timestamp in text form; a non-numeric value
        // makes Long.valueOf throw.
        Date date = new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex("p_update_time"))));
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss" );
        String pgTime = format.format(date);
		holder.pageDate.setText(pgTime);
		String originalContent = cursor.getString(cursor.getColumnIndex("p_summary"));
		if(originalContent != null){
			holder.pageContent.setText(originalContent);
		}
		else
		holder.pageContent.setText("");
		// reload the thumbnail only when the recycled view shows another page or version
		if (pageID != holder.pageID || ver != holder.ver)
		{
			String coverUrl = cursor.getString(cursor.getColumnIndex("p_cover_url"));
			// Only remote (http...) or absolute local paths count as covers; anything else gets
			// the default page thumbnail.
			if (coverUrl != null && (coverUrl.startsWith("http") || coverUrl.startsWith("/")))
			{
			File file = new File(filePath.getPath()+"/"+pageID+".jpg");

				// A cached file named by page id is loaded with no tag; otherwise the view is
				// tagged with that cache path before the remote cover is requested.
				if(file.exists()){
					holder.thumbImg.setTag(null);
					new ImageDownloader().download(context, file.getPath(), holder.thumbImg, size, -1);
				}
				else {
					holder.thumbImg.setTag(file.getPath());
					new ImageDownloader().download(context, coverUrl, holder.thumbImg, size, -1);
				}
			}
			else
			{
				holder.thumbImg.setImageDrawable(null);
				holder.thumbImg.setBackgroundResource(R.drawable.page_thumb);
			}
		}
		
		// Each bind resets the background, so recycled rows do not keep an earlier highlight.
		if (pageID == curPage)
			holder.pageItem.setBackgroundResource(R.drawable.bg_note_s);
		else
			holder.pageItem.setBackgroundResource(R.drawable.bg_note_n);

		holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only the press matters: it marks this page current and redraws. Returning false
				// leaves the event unconsumed so dragging still works.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						holder.pageItem.setBackgroundResource(R.drawable.bg_note_s);
						setCurPage(pageID);
						notifyDataSetChanged();
						break;
					}
				}
				return false;
			}
		});
		holder.settingLayout.setVisibility(View.GONE);
		holder.settingBtn.setVisibility(View.GONE);
		holder.pageID = pageID;
		holder.ver = ver;
		view.setTag(holder);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v;
		v = LayoutInflater.from(context).inflate(R.layout.page_list_item2, parent, false);
		return v;
	}

	@Override
	public void drop(int from, int to)
	{
		super.drop(from, to);
		// Rows are refreshed even when an item is dropped back at its own position.
		if (from == to)
			notifyDataSetChanged();
	}

    @Override
    public void remove(int which) {
        super.remove(which);
    }

    public void setCurPage(int cpid)
	{
		this.curPage = cpid;
	}
}
