/*
 * Feeds a ViewPager with one card per recent page entry, showing its title, summary and a cover
 * image. Each card is inflated for its position and tagged with that position. Clicking a card
 * toggles the sliding menu and, when the page still exists in the database and the host is
 * TabletMainActivity, opens it along with its note's page list. The cover is fetched only when a
 * positive width and height were given and the URL starts with "http" or "/"; otherwise the
 * default image stays.
 */
package com.zendavel.qnote.slidemenu;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.TabletMainActivity;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class RecentPagerAdapter extends PagerAdapter{
	List<RecentMeta> mList = null;
	Context m_context = null;
	int w=-1,h=-1;
	
	public RecentPagerAdapter(Context context,List<RecentMeta> list,int width,int height) {
		super();
		// Copies the list, so later changes to the caller's list do not change the pager's count
		// or items.
		mList = new ArrayList<RecentMeta>(list);
		m_context = context;
		w=width;
		h=height;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	/**
	 * Returns the position stored as the view's tag in instantiateItem, so after
	 * notifyDataSetChanged each view is kept at the index it was created for rather than being
	 * recreated.
	 */
	@Override
	public int getItemPosition(Object object){
	    View v = (View) object;
	    int tag = ((Integer) v.getTag()).intValue();
	    return tag;
	}
	
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
    	LayoutInflater inflater = 
				(LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.recent_view, null);
		TextView title = (TextView) view.findViewById(R.id.recent_title);
		TextView summary = (TextView) view.findViewById(R.id.recent_content);
		ImageView img = (ImageView) view.findViewById(R.id.recent_img);
		
		title.setText(mList.get(position).pageTitle);
		summary.setText(mList.get(position).pageSummary);
		// Placeholder shown until a downloaded cover replaces it, or permanently when no download
		// is started.
		img.setImageResource(R.drawable.default_img);
		container.addView(view);
		// Tag read back by getItemPosition.
		view.setTag(position);
		
		if(w > 0 && h > 0 ) {
			if (mList.get(position).pageCoverUrl!=null &&
					(mList.get(position).pageCoverUrl.startsWith("http") ||
						mList.get(position).pageCoverUrl.startsWith("/"))) {
				// Target size passed to the downloader, width first then height; default_img is
				// also passed as its fallback image.
				float size[] = new float[2];
				size[0] = w;
				size[1] = h;
				ImageDownloader imgDownloader = new ImageDownloader();
		        imgDownloader.download(m_context, mList.get(position).pageCoverUrl, img, size, R.drawable.default_img);
		       
			}       		
		}
		view.setOnClickListener(new View.OnClickListener() {		
			// Toggles the sliding menu first, which casts the context to SlidingFragmentActivity,
			// then looks the page up by its client id.
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) m_context).toggle();
				int pageID = mList.get(position).pageID;				
				Cursor cur = DBUtilityAP.queryPageByPageCID(m_context, pageID);
				
				// The note id for the page list comes from the p_noteid column of the same cursor
				// row.
				if(cur.getCount() > 0 && m_context instanceof TabletMainActivity)
				{
					((TabletMainActivity)m_context).readPage(pageID,true );
					((TabletMainActivity)m_context).showBookList(true);
					((TabletMainActivity)m_context).showPageListByNoteID(DBUtilityAP.getFieldID(cur, "p_noteid"), pageID, false);
				}
				// Closed whether or not the page was found.
				cur.close();
			}
		});
		return view;
    }

	/**
	 * Removes the view returned by instantiateItem; the cast means this adapter works only inside
	 * a ViewPager.
	 */
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
