/*
 * Backs a list of saved servers. It keeps its own copy of the given list, builds a new item view
 * for each row, and wires the item's handlers according to the current mode. Mode and handlers are
 * read only when a row is built, so set them before rows are drawn.
 */
package com.zendavel.login.servermanager;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.login.vo.Server;
import com.zendavel.qnote.tablet.R;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<Server> arrayListServerData = new ArrayList<Server>();
	/**
	 * Starts in edit mode, since 1 equals MODE_EDIT.
	 */
	private int mMode = 1;
	private Handler mServerMoreEditNotifyHandler;
	private Handler mClickItemNotifyHandler;
	private Handler mLongClickItemNotifyHandler; 
	
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	
	public ServerListAdapter(Context context, ArrayList<Server> arrayServerData)
	{
		this.context = context;
		// Copies the element references into a separate list, so later additions or removals on
		// the caller's list do not change the count. A null list throws here.
		for(int i = 0; i < arrayServerData.size(); i++)
			arrayListServerData.add(arrayServerData.get(i));
	}
	
	public void setMode(int mode)
	{
		mMode = mode;
	}
	
	public void setServerMoreEditNotifyHandler(Handler handler)
	{
		mServerMoreEditNotifyHandler = handler;
	}
	
	public void setClickItemNotifyHandler(Handler handler){
		this.mClickItemNotifyHandler = handler;
	}
	
	public void setLongClickItemNotifyHandler(Handler handler ){
		this.mLongClickItemNotifyHandler = handler;
	}
	
	@Override
	public int getCount() {
		return arrayListServerData.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayListServerData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Server serverData = arrayListServerData.get(position);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each call inflates a new item. The cast needs the layout root to be a ServerListItem.
		ServerListItem item = (ServerListItem) inflater.inflate(R.layout.qnap_login_widget_server_item, null, false);
		
		// Item handlers send this back as arg1, so receivers use it to index into this adapter.
		item.position = position;
		
		item.setServerData(serverData);
		
		item.setServerName(serverData.getName());
		
		item.setServerHostIP(serverData.getHost());
		
		item.setServerUsername(serverData.getUsername());			

		item.setClickItemNotifyHandler(mClickItemNotifyHandler);
		
		// Must follow the text setters, because they run the item's lazy init, which finds the
		// icon view.
		item.setServerModelIcon(serverData.getModelName());			
		
		// In normal mode the long-click and edit handlers are never set on the item, so those
		// gestures send no message.
		if(mMode == MODE_EDIT)
		{
			item.showEditButton(true);
			item.setLongClickItemNotifyHandler(mLongClickItemNotifyHandler);
			item.setServerMoreEditNotifyHandler(mServerMoreEditNotifyHandler);
		}
		else
			item.showEditButton(false);
		
		return item;
	}
}
