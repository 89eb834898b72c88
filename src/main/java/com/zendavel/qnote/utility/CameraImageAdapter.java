package com.zendavel.qnote.utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * One ImageFragment2 per captured image, turned by the angle at the same index of the angle list.
 * Both lists are kept by reference and must stay the same length.
 */
public class CameraImageAdapter extends FragmentStatePagerAdapter {
	private int width = 0;
	private int height = 0;
	private ArrayList<String> urlList = null;
	private ArrayList<Integer> angleList = null;

	public CameraImageAdapter(FragmentManager fm, Context context, int width, int height, ArrayList<String> urlList, ArrayList<Integer> angleList) {
		super(fm);
		this.width = width;
		this.height = height;
		this.urlList = urlList;
		this.angleList = angleList;
	}

	@Override
	public Fragment getItem(int arg0) {
		ImageFragment2 imageFragment = new ImageFragment2();

		Bundle bundle = new Bundle();
		bundle.putInt(Parameter.IMAGE_WIDTH, width);
		bundle.putInt(Parameter.IMAGE_HEIGHT, height);
		bundle.putString(Parameter.IMAGE_URL, urlList.get(arg0));
		bundle.putInt(Parameter.IMAGE_ROTATION, angleList.get(arg0));
		imageFragment.setArguments(bundle);

		return imageFragment;
	}

	@Override
	public int getCount() {
		return this.urlList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are rebuilt on every data change, so a new angle or a deleted image shows.
		return POSITION_NONE;
	}
}
