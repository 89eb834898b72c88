/*
 * Lists menu entries given as string resource ids, resolving each to its text and tagging the row
 * with the id. The page_restore entry is drawn grey when Connectivity reports no connection, and
 * every other row is drawn black.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.tablet.R;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<Integer> {
	Context m_context = null;
	int resource = -1;
	int field = 0;
	List<Integer> list = null;
	public MenuAdapter(Context context, int resource,
			int textViewResourceId, List<Integer> objects) {
		super(context, resource, textViewResourceId, objects);
		m_context = context;
		this.resource = resource;
		this.list =objects;
		this.field = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		View view;
        TextView text = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(m_context);
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (field == 0) {
                // If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                // Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(field);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            e.printStackTrace();        
        }
        
		// Each item is a string resource id; the resolved text is compared against page_restore
		// below.
		int textId = getItem(position);

        String item = m_context.getResources().getString(textId);
        
        if (text != null) {
            text.setText(item);
            // The colour is set on both branches because recycled views may still carry the grey
            // from an earlier row.
            if(!Connectivity.isConnected(m_context) && item.equals(m_context.getResources().getString(R.string.page_restore))){
            	text.setTextColor(Color.GRAY);
            }else{
                text.setTextColor(Color.BLACK);            	
            }
        }
        
        // The resource id tag lets click handlers identify the chosen entry without comparing
        // text.
        view.setTag(textId);
		return view;
	}
}
