/*
 * Binds a list of server entries, each a map with ItemTitle, ItemHost and ItemModel, to recycled
 * AutoScanListItem rows. Each row also gets the click Handler, so a tap reports its position.
 */
package com.zendavel.login.mediacenter.component;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoScanAdapter extends BaseAdapter {
	private Context context;
	private  ArrayList<HashMap<String, Object>> serverlist;
	private LayoutInflater mInflater;
	private Handler mClickItemNotifyHandler; 
	
	public AutoScanAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		this.context = context;
		this.serverlist = data;
		mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Both a fresh and a recycled view are cast to AutoScanListItem, so the row layout's root
		// must be that class.
		AutoScanListItem item;
		if (convertView == null) 
		{
			item = (AutoScanListItem) mInflater.inflate(R.layout.qnap_login_listview_item_autoscan, null);
		}
		else
		{
			item = (AutoScanListItem)convertView;
		}
		
		if (item != null)
		{
			item.setPosition(position);
			// Each key must be present and non-null because toString is called on it. The name is
			// set before the icon because setServerIcon relies on the views that setServerName
			// looks up.
			item.setServerName(serverlist.get(position).get("ItemTitle").toString());
			item.setServerHost(serverlist.get(position).get("ItemHost").toString());
			item.setServerIcon(serverlist.get(position).get("ItemModel").toString());
			item.setClickItemNotifyHandler(mClickItemNotifyHandler);
		}
		
		return item;
	}

	@Override
	public int getCount() {
		return serverlist.size();
	}

	@Override
	public Object getItem(int position) {
		return serverlist.get(position);	
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows bound after this call get the new handler; rows already shown keep the old one until
	 * they are rebound.
	 */
	public void setClickItemNotifyHandler(Handler handler) {
		mClickItemNotifyHandler = handler;
	}

}
