/*
 * Shows a list of strings as rows in the dialog_listview_ele layout and marks at most one row, the
 * one at idx, with a visible indicator image. setIdx moves the mark, and -1, the starting value,
 * marks none. getItemId returns the position itself.
 */
package com.zendavel.qnote.todolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;

public class PopupWindowAdapter extends BaseAdapter {
	/**
	 * The empty list is only a starting value; the constructor replaces it with the caller's list.
	 */
	private ArrayList<String> mList = new ArrayList<String>();
	private Context mContext;
	private int idx = -1;
	public PopupWindowAdapter(Context context ,ArrayList<String> idList){
		mContext=context;
		mList=idList;

	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PopWindowViewTag tag = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate( R.layout.dialog_listview_ele,null );
			tag = new PopWindowViewTag();
			tag.item = (TextView)convertView.findViewById(R.id.contentTV);
			tag.indicator = (ImageView)convertView.findViewById(R.id.task_filter_idx);

			convertView.setTag(tag);
		}
		else
		{
			tag = (PopWindowViewTag)convertView.getTag();
		}
		
		( tag.item).setText(mList.get(position));

		// Both branches set visibility because recycled rows keep the previous state. INVISIBLE
		// keeps the indicator's space in the layout.
		if(idx==position){
			tag.indicator.setVisibility(View.VISIBLE);
		}else{
			tag.indicator.setVisibility(View.INVISIBLE);
		}

		convertView.setTag(tag);
		return convertView;
	}

	public static class PopWindowViewTag{
		TextView item;

		ImageView indicator;
	}
	
	/**
	 * There is no range check; a value outside 0 to getCount()-1 marks no row, and the change
	 * shows at the next getView.
	 */
	public void setIdx(int ix){
		idx = ix;
	}
}
