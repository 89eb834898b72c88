/*
 * Turns a list of integer ids into list rows, each showing a name looked up through DBUtilityAP by
 * the type string given at construction (BOOK, NOTE or PAGE). getItem and getItemId both return
 * the id at that position. getView reuses recycled rows through a DialogViewTag that holds the
 * row's text view and the id it shows.
 */
package com.zendavel.qnote.todolist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;

public class DialogListViewAdapter extends BaseAdapter{
	public static final String BOOK = "book";
	public static final String NOTE = "note";
	public static final String PAGE = "page";
	
	private Context mContext;
	private ArrayList<Integer> mIdList;
	private String mType;
	/**
	 * Any type other than the three constants leaves every row's text empty, because nameString
	 * keeps its initial "" value.
	 */
	public DialogListViewAdapter(Context context ,ArrayList<Integer> idList,String type){
		mContext=context;
		mIdList=idList;
		mType = type;
	}
	
	@Override
	public int getCount() {
		return mIdList.size();
	}

	@Override
	public Object getItem(int position) {
		return mIdList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The stored Integer is unboxed and widened, so the row id is the database id itself.
		return mIdList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DialogViewTag tag = null;
		String nameString = "";
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate( R.layout.dialog_listview_ele,null );
			tag = new DialogViewTag();
			convertView.setTag(tag);
			tag.name = (TextView)convertView.findViewById(R.id.contentTV);
		}
		else
		{
			tag = (DialogViewTag)convertView.getTag();
		}
		// A null type throws NullPointerException here, since equals is called on mType.
		if(mType.equals(BOOK)){
			nameString = DBUtilityAP.getBookNameById(mIdList.get(position), mContext);
		}
		else if(mType.equals(NOTE)){
			nameString = DBUtilityAP.getNoteNameById(mIdList.get(position), mContext);
            Log.v("nameString",nameString);

		}

		else if(mType.equals(PAGE)){
			nameString = DBUtilityAP.getPageNameById(mIdList.get(position), mContext);
		}
		tag.name.setText(nameString);
		// The id is refreshed on every bind because a recycled view still carries the tag of the
		// row it showed before.
		tag.id = mIdList.get(position);
		convertView.setTag(tag);
		return convertView;
	}
	public static class DialogViewTag{
		TextView name;
		int id;
	}

}
