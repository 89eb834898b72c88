/*
 * Supplies a ViewPager with one fragment per attachment, choosing an image, audio, video, text or
 * generic fragment by the item's type. It passes the item's name, path, extension and size, or the
 * image bounds, through the fragment arguments. Built fragments are kept in a position-keyed
 * SparseArray so callers can reach the live fragment through getFragment, and destroyItem removes
 * both the entry and the fragment. startPosition marks one audio or video page to be prepared the
 * first time it is built.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PageAttachAdapter extends FragmentPagerAdapter {
	private int width = 0;
	private int height = 0;
	private Context context = null;
	private ArrayList<AttachViewPagerFragment.AttachItem> attachList = null;
	/**
	 * Holds only pages that were built and not yet destroyed.
	 */
	private SparseArray<Fragment> map = new SparseArray<Fragment>();
	private FragmentManager fm;
	/**
	 * Position to flag with attach_prepare; -1 means none.
	 */
	private int startPosition = -1;
	
	public PageAttachAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public PageAttachAdapter(FragmentManager fm, Context context, int width, int height, ArrayList<AttachViewPagerFragment.AttachItem> itemArray, int startPosition) {
		super(fm);
		this.context 		= context;
		this.width			= width;
		this.height 		= height;
		this.attachList 	= itemArray;
		this.startPosition	= startPosition;
		this.fm				= fm;
	}

	@Override
	public Fragment getItem(int arg0) {
		Fragment fragment=null;
		// 1: image, 2: audio, 3: video, 6: text, others: generic attachment
		if(attachList.get(arg0).type == 1)
		{
			ImageFragment2 imageFragment = new ImageFragment2();
			fragment = imageFragment;
			Bundle bundle = new Bundle();
			// The image fragment also gets the pager's width and height, which the other types do
			// not receive.
			bundle.putInt("image_widht", width);
			bundle.putInt("image_height", height);
			bundle.putString("attach_name", attachList.get(arg0).filename);
			bundle.putString("image_url", attachList.get(arg0).path);
			imageFragment.setArguments(bundle);
			map.put(arg0, imageFragment);
		} else if (attachList.get(arg0).type == 2) {
			AudioFragment audioFragment = new AudioFragment();
			fragment = audioFragment;
			Bundle bundle = new Bundle();
			bundle.putString("attach_name", attachList.get(arg0).filename);
			bundle.putString("attach_url", attachList.get(arg0).path);
			// Cleared after use so only the first build at that position is prepared: with
			// startPosition 2, the first getItem(2) sets the flag and a rebuild after destroyItem
			// does not.
			if(startPosition == arg0) {
				bundle.putBoolean("attach_prepare", true);
				startPosition = -1;
			}
			audioFragment.setArguments(bundle);
			map.put(arg0, audioFragment);
		} else if (attachList.get(arg0).type == 3) {
			VideoFragment videoFragment = new VideoFragment();
			fragment = videoFragment;
			Bundle bundle = new Bundle();
			bundle.putString("attach_name", attachList.get(arg0).filename);
			bundle.putString("attach_url", attachList.get(arg0).path);
			bundle.putString("attach_ext", attachList.get(arg0).ext);
			bundle.putInt("attach_size", attachList.get(arg0).size);
			if(startPosition == arg0) {
				bundle.putBoolean("attach_prepare", true);
				startPosition = -1;
			}
			videoFragment.setArguments(bundle);
			map.put(arg0, videoFragment);
		} else if (attachList.get(arg0).type == 6) {
			TxtFragment txtFragment = new TxtFragment();
			fragment = txtFragment;
			Bundle bundle = new Bundle();
			bundle.putString("attach_name", attachList.get(arg0).filename);
			bundle.putString("attach_url", attachList.get(arg0).path);
			bundle.putString("attach_ext", attachList.get(arg0).ext);
			bundle.putInt("attach_size", attachList.get(arg0).size);
			txtFragment.setArguments(bundle);
			map.put(arg0, txtFragment);
		} else {
			AttachFragment attachFragment = new AttachFragment();
			fragment = attachFragment;
			Bundle bundle = new Bundle();
			bundle.putString("attach_name", attachList.get(arg0).filename);
			bundle.putString("attach_url", attachList.get(arg0).path);
			bundle.putString("attach_ext", attachList.get(arg0).ext);
			bundle.putInt("attach_size", attachList.get(arg0).size);
			attachFragment.setArguments(bundle);
			map.put(arg0, attachFragment);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Throws if the adapter was built with the single-argument constructor, since attachList
		// stays null there.
		return this.attachList.size();
	}

	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The base class only detaches the fragment; removing it in its own transaction drops it
        // from the manager, so revisiting the page calls getItem again and builds a fresh
        // fragment.
        super.destroyItem(container, position, object);
        map.remove(position);
        FragmentTransaction fragmentTransaction=fm.beginTransaction();
        fragmentTransaction.remove((Fragment)object);
        fragmentTransaction.commit();
    }
	
	/**
	 * Returns null for a position whose page is not currently alive.
	 */
	public Fragment getFragment(int position) {
	    return map.get(position);
	}
	
	public int getAttachType(int position) {
		return this.attachList.get(position).type;
	}

}
