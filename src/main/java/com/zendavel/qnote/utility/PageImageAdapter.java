/*
 * Feeds a ViewPager one ImageFragment2 per URL, passing the stored width, height and that URL as
 * arguments. As a FragmentStatePagerAdapter it saves the state of pages it drops and asks getItem
 * for new ones. Returning POSITION_NONE makes every page be rebuilt whenever the data set is
 * reported changed.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class PageImageAdapter extends FragmentStatePagerAdapter {
	private int width = 0;
	private int height = 0;
	private ArrayList<String> urlList = null;

	public PageImageAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public PageImageAdapter(FragmentManager fm, Context context, int width, int height, ArrayList<String> urlList) {
		super(fm);
		this.width 		= width;
		this.height 	= height;
		this.urlList 	= urlList;
	}

	@Override
	public Fragment getItem(int arg0) {

		ImageFragment2 imageFragment = new ImageFragment2();

		
		Bundle bundle = new Bundle();
		bundle.putInt("image_widht", width);
		bundle.putInt("image_height", height);
		// Reads the list at build time, so an edit to the shared list shows on pages built
		// afterward.
		bundle.putString("image_url", urlList.get(arg0));
		imageFragment.setArguments(bundle);
		
		
		return imageFragment;
	}

	@Override
	public int getCount() {
		return this.urlList.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
	/**
	 * New sizes apply only to fragments built afterward, since existing ones already hold their
	 * arguments.
	 */
	public void setWidth(int w)
	{
		width = w;
	}
	
	public void setHeight(int h)
	{
		height = h;
	}

}
