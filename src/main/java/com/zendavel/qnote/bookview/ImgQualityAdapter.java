/*
 * Lists image quality options given as string resource ids, resolving each id to its text and
 * tagging the row view with the id. The row at currentQuality gets a grey background. The row
 * whose text matches img_quality is restyled as a disabled header with a bold blue title and a
 * thick blue divider. The img_low row has its divider cleared. Because the header view is
 * disabled, getView inflates a fresh row instead of recycling it.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.tablet.R;

import java.util.List;

public class ImgQualityAdapter extends ArrayAdapter<Integer> {
	Context m_context = null;
	int resource = -1;
	int field = 0;
	List<Integer> list = null;
	/**
	 * The list position to highlight, compared directly against the position argument in getView.
	 */
	int currentQuality;
	
	public ImgQualityAdapter(Context context, int resource,
			int textViewResourceId, List<Integer> objects, int quality) {
		super(context, resource, textViewResourceId, objects);
		m_context = context;
		this.resource = resource;
		this.list =objects;
		this.field = textViewResourceId;
		this.currentQuality = quality;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		View view;
        TextView text = null;

        // The header row's view is disabled and restyled, so it is not reused.
        if (convertView == null || !convertView.isEnabled()) {
            LayoutInflater inflater = LayoutInflater.from(m_context);
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            // A field of 0 means the inflated layout itself is the TextView; otherwise the id
            // names a TextView inside it.
            if (field == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(field);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            e.printStackTrace();        
        }
        
		// Each item is a string resource id, not the text itself.
		int textId = getItem(position);

        String item = m_context.getResources().getString(textId);
        
        if (text != null) {
            text.setText(item);
        }
        
        // Tagging the row with the resource id lets click handlers tell which option was chosen.
        view.setTag(textId);
        // This check comes first, so a highlighted position skips the header and img_low styling
        // below.
        if(position==currentQuality){
        	view.setBackgroundColor(Color.parseColor("#C0C0C0"));
        }
        else if(item.equals(m_context.getResources().getString(R.string.img_quality))){
        	text.setTextColor(Color.parseColor("#33b5e5"));
        	text.setTextSize(16);
        	text.setTypeface(null, Typeface.BOLD);    
        	view.setClickable(false);
        	view.setEnabled(false);
        	RelativeLayout.LayoutParams textParams =
        			(RelativeLayout.LayoutParams)text.getLayoutParams();
        	int dpValueLeft = 30;
        	int dpValueTop = 5;
        	int dpValueRight = 20;
        	int dpValueBottom = 5;
        	float d = m_context.getResources().getDisplayMetrics().density;
        	// Margins are given in dp and scaled to pixels; at density 2.0 this gives 60, 10, 40
        	// and 10 pixels.
        	textParams.setMargins((int)(dpValueLeft * d),(int)(dpValueTop * d),(int)(dpValueRight * d),(int)(dpValueBottom * d));
        	text.setLayoutParams(textParams);
        	text.requestLayout();
        	TextView divider = (TextView)view.findViewById(R.id.item_divider);
        	divider.setBackgroundColor(Color.parseColor("#33b5e5"));
        	RelativeLayout.LayoutParams params = 
        			(RelativeLayout.LayoutParams)divider.getLayoutParams();
        	// The height of 5 is set in raw pixels, not scaled by density like the margins above.
        	params.height = 5;
        	divider.setLayoutParams(params);        	
        	view.setBackgroundColor(Color.WHITE);  	
        } else if (item.equals(m_context.getResources().getString(R.string.img_low))) {
        	TextView divider = (TextView)view.findViewById(R.id.item_divider);
        	divider.setBackgroundColor(Color.TRANSPARENT);
        	view.setBackgroundColor(Color.TRANSPARENT);
        } else {
        	view.setBackgroundColor(Color.TRANSPARENT);
        }
        
		return view;
	}
}
