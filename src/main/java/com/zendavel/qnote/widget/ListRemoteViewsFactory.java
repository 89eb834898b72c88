/*
 * Feeds rows to the home-screen widget's list of recent pages. Each row has a title, formatted
 * update time, summary, optional cover image and a click fill-in carrying the page ID. onCreate
 * loads the recent-page list for the current setting. onDataSetChanged reloads that list together
 * with one cover bitmap per entry, so mBitmapList stays index-aligned with mList for getViewAt.
 * Both lists are replaced or cleared by onDataSetChanged and read by the row callbacks.
 */
package com.zendavel.qnote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.slidemenu.RecentMeta;
import com.zendavel.qnote.slidemenu.RecentUtility;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.GetImageMachine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    public List<RecentMeta>	mList = new ArrayList<RecentMeta>();
    /**
     * Holds one entry per mList position; null marks a cover that failed to load.
     */
    public List<Bitmap>	mBitmapList = new ArrayList<Bitmap>();
    private Context mContext;
    private int	mAppWidgetId;
    private final String LOG_TAG = "ListWidgetService";
    /**
     * Target cover size in pixels, 90 dp on each side; at density 2.0 that is 180 by 180.
     */
    private float[] size;
    public ListRemoteViewsFactory(Context context, Intent intent) {

        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        int w = (int) (90 * metrics.density);
        int h = (int) (90 * metrics.density);
        size = new float[2];
        size[0] = w;
        size[1] = h;
    }

    public int getCount() {

        return mList.size();
    }

    public long getItemId(int position) {

        // Rows are identified by page ID, though hasStableIds reports false.
        return mList.get(position).getPageID();
    }

    public RemoteViews getLoadingView() {

        // Returning null lets the widget host use its default loading view.
        return null;
    }

    public RemoteViews getViewAt(final int position) {

        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.widget_listview_item);

        RecentMeta listItem = mList.get(position);
        remoteView.setTextViewText(R.id.page_title, listItem.getPageTitle());

        // The stored update time is a millisecond count held as a string; Long.valueOf throws if
        // it is not numeric.
        final Date date = new Date(Long.valueOf(listItem.getPageUpdateTime()));
        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");
        final String pgTime = format.format(date);
        remoteView.setTextViewText(R.id.page_time, pgTime);
        remoteView.setTextViewText(R.id.page_content, listItem.getPageSummary());

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        int w = (int) (90 * metrics.density);
        int h = (int) (90 * metrics.density);
        float []fs = {w,h};
        String url = mList.get(position).getpageCoverUrl();

        // Only covers whose URL starts with "http" or "/" get an image slot; null or other values
        // hide it.
        if ( (url == null) || (!url.startsWith("http") && !url.startsWith("/")) ) {
            remoteView.setViewVisibility(R.id.widget_image, View.GONE);
        } else {
            // bitmaps are loaded in onDataSetChanged, one per list entry
            Bitmap bitmap = mBitmapList.get(position);
            if (bitmap == null) {
                // A cover that failed to load shows as a gray box instead of being hidden.
                remoteView.setInt(R.id.widget_image,"setBackgroundColor", Color.GRAY);


            } else {

                remoteView.setImageViewBitmap(R.id.widget_image,bitmap);
            }
            remoteView.setViewVisibility(R.id.widget_image, View.VISIBLE);
        }

        Bundle extras = new Bundle();
        // The page ID rides in the fill-in intent. The widget host merges it into the provider's
        // template broadcast, which onReceive reads back.
        extras.putInt(WidgetUtility.QNOTE_WIDGET_RECENT_ITEM, mList.get(position).getPageID());

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        remoteView.setOnClickFillInIntent(R.id.widget_listview_item, fillInIntent);

        return remoteView;
    }

    public int getViewTypeCount() {

        // All rows use the single widget_listview_item layout.
        return 1;
    }

    public boolean hasStableIds() {

        return false;
    }

    public void onCreate() {

        // A setting ID of -1 means no current setting; the list is then left as it was.
        final int currentSettingID = DBUtilityAP.getCurrentSettingID(mContext);
        if (currentSettingID != -1) {
            mList = RecentUtility.getRecentPageList(mContext, currentSettingID);
        }
    }

    public void onDataSetChanged() {

        Log.v(LOG_TAG, "onDataSetChanged");

        // Bitmaps are fetched on a worker thread, but join below blocks this callback until it
        // finishes. The widget therefore sees the new list and bitmaps together.
        Thread thread = new Thread(){

            public void run(){
                int currentSettingID =  DBUtilityAP.getCurrentSettingID(mContext);
                if (currentSettingID != -1) {
                    mList = RecentUtility.getRecentPageList(mContext, currentSettingID);
                    mBitmapList.clear();
                    for (int i = 0; i < mList.size(); i++) {
                        GetImageMachine gim = new GetImageMachine();
                        Bitmap bitmap = null;
                        try {
                            bitmap = gim.getBitmap(mContext, mList.get(i).getpageCoverUrl(), size, null);
                        }
                        catch (Exception e){
                            // Any failure loading one cover stores null so later entries keep
                            // their positions.
                            bitmap = null;
                        }
                        mBitmapList.add(bitmap);
                    }
                } else {
                    // With no current setting the list is emptied, so the widget shows its empty
                    // view.
                    mList.clear();
                }
            }
        };

        thread.start();

        try {
            thread.join();
        }
        catch (InterruptedException e){}

    }

    public void onDestroy() {
        mList.clear();
    }
};
