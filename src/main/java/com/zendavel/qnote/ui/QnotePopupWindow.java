/*
 * Shows a popup as a drop-down below its anchor, but places it above the anchor when the space
 * below is too small for the content. The constructors pass straight through to PopupWindow, and
 * only showAsDropDown adds behaviour. It measures the content view with no constraints, multiplies
 * that height by the adapter's item count when the content is a ListView, and compares the result
 * with the pixels left between the anchor's bottom edge and the bottom of the display.
 */
package com.zendavel.qnote.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class QnotePopupWindow extends PopupWindow {
	

	public QnotePopupWindow()
	{
		super();
	}
	public QnotePopupWindow(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public QnotePopupWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public QnotePopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QnotePopupWindow(Context context) {
		super(context);
	}

	public QnotePopupWindow(int width, int height) {
		super(width, height);
	}

	public QnotePopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
	}

	public QnotePopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public QnotePopupWindow(View contentView) {
		super(contentView);
	}

	@Override
	public void showAsDropDown(View anchor) {
		// The content view must already be set, and its context must be an Activity, because the
		// display metrics are read through that cast.
		View contentView = getContentView();
		Log.d("msg", contentView.toString());
		// 获取手机高度
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) contentView.getContext()).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		long height = dm.heightPixels;

		// 获取contentView的高度
		int specMode = View.MeasureSpec.UNSPECIFIED;
		contentView.measure(specMode, specMode);
		int requiredHeight = contentView.getMeasuredHeight();
		
		Log.d("msg", "1requiredHeight:" + requiredHeight);

		if (contentView instanceof ListView) {
			ListAdapter adapter = ((ListView) contentView).getAdapter();
			int ListAdaptercount = 0;
			if (adapter != null) {
				ListAdaptercount = adapter.getCount();
				// The single unconstrained measurement is scaled by the row count, so a measured
				// 60 px with 5 items gives 300 px required.
				requiredHeight = requiredHeight * ListAdaptercount;
				
			}
		
		}
		
		long parentRest = 0;
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// Space below the anchor: with a 1920 px display, anchor top at 1500 and anchor height
		// 100, this leaves 320 px.
		parentRest = height - (location[1] + anchor.getMeasuredHeight());

		
		// Not enough room below the anchor: show the popup above it instead.
		if (parentRest <= (requiredHeight + 50)) {
			// With a 50 px margin, 320 <= 300 + 50 takes this branch. The popup is placed in
			// screen coordinates with its top at the anchor's top minus the required height, so it
			// ends at the anchor.
			int[] location2 = new int[2];
			anchor.getLocationOnScreen(location2);
			showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, location2[0],
					(location2[1] - requiredHeight));
		} else {
			super.showAsDropDown(anchor);
		}
	}
}
