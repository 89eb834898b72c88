/*
 * Shows one row per share member with the member's name and a spinner of four permission levels,
 * in order none, read only, edit and share. Picking a spinner entry writes its index into the
 * member's newPos, so the member list itself holds the user's pending edits until the caller reads
 * them. The inner adapter builds the spinner's views from the shared label array and shades the
 * currently selected entry in the open dropdown.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavel.qnote.tablet.R;

import java.util.List;

/**
 * Used for share dialog list view adapter.
 *
 */
public class ShareAdapter extends ArrayAdapter<ShareMember> {
	/**
	 * Used to inflate rows and to build spinner views, so it is set in the constructor before any
	 * view is requested.
	 */
	Context m_context = null;
	String[] item = null;
	
	public ShareAdapter(Context context, int  textViewResourceId, List<ShareMember> objects) {
		super(context,textViewResourceId, objects);
		
		//init variable.
		m_context = context;
		// Index 0 to 3 of this array is the position stored in ShareMember.newPos and oriPos, so
		// the order must match the mapping the share dialog uses to turn positions into
		// permissions.
		item =	new String[] {
				m_context.getResources().getString(R.string.share_book_none), 
				m_context.getResources().getString(R.string.share_book_read_only), 
				m_context.getResources().getString(R.string.share_book_edit), 
				m_context.getResources().getString(R.string.share_book_share)};		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ShareMember member = getItem(position);
		View view = null;
       
		// A recycled row is reused as is, but its spinner adapter, selection and listener are all
		// set again below for the current member.
		if(convertView != null) {
    		view = convertView;
    	} else  {
    		// Create a new view into the list.
    		LayoutInflater inflater = LayoutInflater.from(m_context);  
    		view = inflater.inflate(R.layout.share_list_item, parent, false);
    	}
		
		
		// Set data into the view.
		TextView shareMemberText = (TextView) view.findViewById(R.id.share_member_name);
		Spinner spinner = (Spinner) view.findViewById(R.id.share_spinner);
		// Each bind gets a fresh spinner adapter tied to this spinner, so its dropdown can ask
		// which entry is selected.
		spinner.setAdapter(new CustomizedAdapter(spinner));
		
		shareMemberText.setText(member.memberName);
		// Restores the member's pending choice, so a row scrolled away and back still shows what
		// the user picked.
		spinner.setSelection(member.newPos);
		spinner.setTag("spinner");
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
					// Only newPos changes here; oriPos keeps the loaded value so the dialog can
					// tell which members were edited.
					member.newPos = position;
					selectedView.setBackgroundColor(Color.TRANSPARENT);
			}
	
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}
		});
		
		return view;		
	}
	
	/** 
	 * Used for custom spinner View.
	 * 
	 *
	 */
	private class CustomizedAdapter extends BaseAdapter {
		private Spinner m_spinner = null;
		
		public CustomizedAdapter(Spinner s) {
			m_spinner = s;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call, and convertView is not reused.
			LinearLayout ll = new LinearLayout(m_context);
			ll.setTag("tagLinearLayout");
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            TextView tv = new TextView(m_context);
            tv.setSingleLine();
            tv.setText(item[position]);
            tv.setTextSize(14);
            ll.addView(tv);
            return ll;
		}
	
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LinearLayout ll = new LinearLayout(m_context);
			ll.setTag("tagLinearLayout");
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            TextView tv = new TextView(m_context);
            tv.setSingleLine();
            tv.setText(item[position]);
            tv.setTextSize(14);
         
            // Shades the entry matching the current selection, so a member at Edit sees position 2
            // in grey when the list opens.
            if( position == m_spinner.getSelectedItemPosition()) {
            	ll.setBackgroundColor(Color.parseColor("#C0C0C0"));
            }  
           
            ll.addView(tv);
            return ll;
		}
	
		@Override
		public int getCount() {
			// Always four, one per permission level.
			return item.length;
		}
	
		@Override
		public Object getItem(int position) {
			return item[position];
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}		
	}
}
