/*
 * Feeds the recent-pages stack of the stack widget: each item shows a page's title, summary and
 * cover image, and carries the page ID for the click template. mList holds RecentMeta entries from
 * RecentUtility for the current setting. mBitmapList holds one cover bitmap, or null, for each
 * entry at the same index. onCreate loads only mList. onDataSetChanged rebuilds both lists on a
 * worker thread and waits for it to finish.
 */
package com.zendavel.qnote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.slidemenu.RecentMeta;
import com.zendavel.qnote.slidemenu.RecentUtility;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.GetImageMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context mContext;
	private int mAppWidgetId;
	public static int count 						= 0;
	File filePath;
	private float[] size;
	
	public List<RecentMeta> mList 					= new ArrayList<RecentMeta>();
    public List<Bitmap> mBitmapList 				= new ArrayList<Bitmap>();
	
	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		//set size for the widget.
		int scrnHeight=130,scrnWidth=180;
		
		float density = mContext.getResources().getDisplayMetrics().density;
		// The width stays 180 while the height scales with density. At density 2.0 the size passed
		// to GetImageMachine is {180, 260}.
		scrnHeight=(int)(130 * density);
		size = new float[2];
		size[0]= scrnWidth;
		size[1]=scrnHeight;
	}

	@Override
	public void onCreate() {
		Log.v("StackRemoteViewsFactory", "onCreate");
		
		// A setting id of -1 leaves mList as it was, which is empty on first creation.
		int currentSettingID = DBUtilityAP.getCurrentSettingID(mContext);
		if (currentSettingID != -1) {
			mList = RecentUtility.getRecentPageList(mContext, currentSettingID);
		}
	}

	@Override
	public void onDestroy() {
		mList.clear();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public android.widget.RemoteViews getViewAt(int position) {
		android.widget.RemoteViews remoteViews = null;

		if (getCount() == 0)
			remoteViews = null;
		else {

			remoteViews = new android.widget.RemoteViews(
					mContext.getPackageName(), R.layout.widget_recent_view);

			remoteViews.setTextViewText(R.id.recent_title, mList.get(position)
					.getPageTitle());
			remoteViews.setTextViewText(R.id.recent_content, mList
					.get(position).getPageSummary());
			remoteViews.setImageViewResource(R.id.recent_img,
					R.drawable.default_img);
			// Relies on onDataSetChanged having filled mBitmapList for this position, since the
			// two lists are indexed together.
			Bitmap mBitmap = mBitmapList.get(position);
			if (mBitmap == null) {
				remoteViews.setImageViewResource(R.id.recent_img,
						R.drawable.default_img);
			} else {
				remoteViews.setImageViewBitmap(R.id.recent_img, mBitmap);
			}

			// The fill-in extra merges into the provider's QNOTE_WIDGET_RECENT template, so
			// tapping the image broadcasts that page's ID.
			Bundle extras = new Bundle();
			extras.putInt(WidgetUtility.QNOTE_WIDGET_RECENT_ITEM,
					mList.get(position).getPageID());
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			remoteViews.setOnClickFillInIntent(R.id.recent_img, fillInIntent);
		}

		return remoteViews;
	}

	@Override
	public android.widget.RemoteViews getLoadingView() {
		android.widget.RemoteViews loadingView = new android.widget.RemoteViews(
				mContext.getPackageName(), R.layout.widget_loading_view);
		return loadingView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// Reload the recent pages and their cover bitmaps
		Thread thread = new Thread() {
			public void run() {
				Log.v("StackRemoteViewsFactory","StackWidgetService:onDataSetChanged");
				
				int currentSettingID = DBUtilityAP.getCurrentSettingID(mContext);
				if (currentSettingID != -1) {
					mList = RecentUtility.getRecentPageList(mContext, currentSettingID);
					
					mBitmapList.clear();
					for (int i = 0; i < mList.size(); i++) {
						Bitmap mBitmap;
						GetImageMachine gim = new GetImageMachine();
						try {
							// A cover URL stored as the text "null" means no cover, and a null
							// bitmap is drawn as default_img.
							if(mList.get(i).getpageCoverUrl().equals("null"))
							{
								mBitmap=null;
							}
							else
								mBitmap = gim.getBitmap(mContext,
										mList.get(i).getpageCoverUrl(), size,null);
						} catch (Exception e) {
							// A failed load also adds null, so mBitmapList keeps one entry for
							// each mList entry.
							mBitmap = null;
							e.printStackTrace();
						}
						mBitmapList.add(mBitmap);
					}
				} else {
					// With no current setting the list empties and getCount returns 0, which
					// brings up the widget's empty view.
					mList.clear();
				}
				
			}; // end run();
		};
		thread.start();
		// Joining the worker makes this method return only after both lists are rebuilt.
		try {
			//wait the thread finish, then update the UI.
			thread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
}
