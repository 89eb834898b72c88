// Stand-in for the SlidingMenu library (not served by a registry): a small real sliding menu with only the members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View mContent;
	private View mMenu;
	private View mShadow;
	private int mBehindWidth = LayoutParams.WRAP_CONTENT;
	private int mShadowWidth;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mShadow = new View(context);
		mShadow.setVisibility(View.GONE);
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
			removeView(mShadow);
		}
		mMenu = menu;
		menu.setVisibility(View.GONE);
		addView(menu, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT));
		addView(mShadow, new LayoutParams(mShadowWidth, LayoutParams.MATCH_PARENT));
		placeShadow();
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		if (mMenu != null) {
			mMenu.getLayoutParams().width = width;
			mMenu.requestLayout();
			placeShadow();
		}
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		mShadow.setLayoutParams(new LayoutParams(mShadowWidth, LayoutParams.MATCH_PARENT));
		placeShadow();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	/**
	 * The degree is ignored and the content stays fully opaque, unlike SlidingMenu, which fades
	 * the behind view by this degree as the menu opens.
	 */
	public void setFadeDegree(float degree) {
		if (mContent != null) {
			mContent.setAlpha(1f);
		}
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return mTouchModeAbove;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * Switches the menu's visibility at once, with no animation, unlike SlidingMenu, which
	 * animates sliding the content aside to open or close the menu.
	 */
	public void toggle() {
		if (mMenu == null) {
			return;
		}
		boolean open = !isMenuShowing();
		mMenu.setVisibility(open ? View.VISIBLE : View.GONE);
		mShadow.setVisibility(open ? View.VISIBLE : View.GONE);
		if (open) {
			mMenu.bringToFront();
			mShadow.bringToFront();
			if (mOpenedListener != null) {
				mOpenedListener.onOpened();
			}
		} else if (mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	private void placeShadow() {
		if (mMenu != null && mBehindWidth > 0) {
			((LayoutParams) mShadow.getLayoutParams()).leftMargin = mBehindWidth;
		}
	}
}
