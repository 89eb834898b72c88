package com.zendavel.qnote.utility;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * The page image pager for captured images: each ImageFragment2 is also turned by the angle at the
 * same index of the angle list. Both lists are kept by reference and must stay the same length.
 */
public class CameraImageAdapter extends PageImageAdapter {
	private ArrayList<Integer> angleList = null;

	public CameraImageAdapter(FragmentManager fm, Context context, int width, int height, ArrayList<String> urlList, ArrayList<Integer> angleList) {
		super(fm, context, width, height, urlList);
		this.angleList = angleList;
	}

	@Override
	public Fragment getItem(int arg0) {
		Fragment imageFragment = super.getItem(arg0);
		imageFragment.getArguments().putInt(Parameter.IMAGE_ROTATION, angleList.get(arg0));
		return imageFragment;
	}
}
