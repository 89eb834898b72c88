/*
 * An array adapter for a back-navigation list whose row icons depend on position. The first three
 * rows get the book, session and note images, and later rows keep whatever the layout or recycled
 * view holds. Each row's text is the list item, written into the whole row when field is 0 or into
 * the view with that ID otherwise.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qnote.tablet.R;

import java.util.List;

public class BackButtonAdapter extends ArrayAdapter<String> 
{
	Context m_context = null;
	int resource = -1;
	/**
	 * 0 means the row layout itself is the TextView.
	 */
	int field = 0;
	List<String> list = null;
	
	public BackButtonAdapter(Context context, int resource, int textViewResourceId, List<String> objects) 
	{
		super(context, resource, textViewResourceId,objects);
		m_context = context;
		this.resource = resource;
		this.list = objects;
		this.field = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	 
	    // A recycled row is reused as is, and only positions 0 to 2 reset its icon, so a row at
	    // position 3 or later keeps the image its view last showed.
	    if (convertView != null) {
	        view = convertView;
	    } else {
	    	LayoutInflater inflater = LayoutInflater.from(m_context);
	    	view = inflater.inflate(resource, parent, false);
	    }
	    
	    ImageView icon = (ImageView)view.findViewById(R.id.back_icon);
	    if( icon != null ) {
	    	switch(position) {
	    	case 0:
	    		icon.setBackgroundResource(0);
	    		icon.setImageResource( R.drawable.buck_book );
	    		break;
	    	case 1:
	    		icon.setBackgroundResource(0);
	    		icon.setImageResource( R.drawable.buck_session );
	    		break;
	    	case 2:
	    		icon.setBackgroundResource(0);
	    		icon.setImageResource( R.drawable.buck_note );
	    		break;
	    	default:
	    		break;
	    	}
	    }
	    
	    TextView text = null;
	 
	    // A failed cast is logged and leaves text null, so the row is returned without a label
	    // instead of throwing.
	    try {
	        if (field == 0) {
	            text = (TextView)view;
	        } else {
	            text = (TextView)view.findViewById(field);
	        }
	    } catch (ClassCastException e) {
	        Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
	        e.printStackTrace();
	    }
	    
	    // list is the same list given to super, so position indexes it directly.
	    String item = list.get(position);
	    
	    if( text != null )
	    	text.setText(item);
	 
	    return view;
	}
}
