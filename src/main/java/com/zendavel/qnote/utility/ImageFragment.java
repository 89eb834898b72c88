package com.zendavel.qnote.utility;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Full-screen view of a single image, decoded to fit the given window size. The values are kept
 * in the arguments, so the fragment can be re-created with its no-argument constructor.
 */
public class ImageFragment extends Fragment {
	private ImageFragment2.LoadImageTask task = null;

	public ImageFragment() {
	}

	public ImageFragment(Context context, String path, int width, int height) {
		Bundle bundle = new Bundle();
		bundle.putString(Parameter.IMAGE_URL, path);
		bundle.putInt(Parameter.IMAGE_WIDTH, width);
		bundle.putInt(Parameter.IMAGE_HEIGHT, height);
		setArguments(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		Bundle bundle = getArguments();
		String path = null;
		float[] size = { 0, 0 };
		if (bundle != null) {
			path = bundle.getString(Parameter.IMAGE_URL);
			size[0] = bundle.getInt(Parameter.IMAGE_WIDTH, 0);
			size[1] = bundle.getInt(Parameter.IMAGE_HEIGHT, 0);
		}

		FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);
		// The overlay takes every touch, so the screen below it is not reached.
		layout.setClickable(true);

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ProgressBar progressBar = new ProgressBar(context);
		layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		task = new ImageFragment2.LoadImageTask(context, imageView, progressBar, size);
		task.execute(path);
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
}
