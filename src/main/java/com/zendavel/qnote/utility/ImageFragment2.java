package com.zendavel.qnote.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qnote.tablet.R;

/**
 * One image of a pager. Arguments: image_widht and image_height (the size the image is decoded
 * to fit), image_url (local path or server URL), and optionally attach_name (shown above the
 * image) and image_rotation (degrees the image is turned by).
 */
public class ImageFragment2 extends Fragment {
	private int width = 0;
	private int height = 0;
	private String url = null;
	private String name = null;
	private int rotation = 0;
	private LoadImageTask task = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			width = bundle.getInt(Parameter.IMAGE_WIDTH, 0);
			height = bundle.getInt(Parameter.IMAGE_HEIGHT, 0);
			url = bundle.getString(Parameter.IMAGE_URL);
			name = bundle.getString(Parameter.ATTACH_NAME);
			rotation = bundle.getInt(Parameter.IMAGE_ROTATION, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.BLACK);

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setRotation(rotation);
		layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ProgressBar progressBar = new ProgressBar(context);
		layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		if (name != null && !name.equals("")) {
			TextView nameView = new TextView(context);
			nameView.setText(name);
			nameView.setTextColor(Color.WHITE);
			nameView.setPadding(10, 10, 10, 10);
			layout.addView(nameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}

		// A quarter turn swaps the sides the image has to fit into.
		float[] size = (rotation % 180 == 0) ? new float[] { width, height } : new float[] { height, width };
		task = new LoadImageTask(context, imageView, progressBar, size);
		task.execute(url);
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

	/**
	 * Decodes one image (local path or URL) off the UI thread to fit the given size, then shows it
	 * in the view, or the error image when it cannot be had.
	 */
	static class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		private Context context;
		private ImageView imageView;
		private ProgressBar progressBar;
		private float[] size;

		LoadImageTask(Context context, ImageView imageView, ProgressBar progressBar, float[] size) {
			this.context = context;
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.size = size;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			if (urls[0] == null || urls[0].equals("")) {
				return null;
			}
			return new GetImageMachine().getBitmap(context, urls[0], size, null);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				DebugLog.log("ImageFragment: no image");
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageResource(R.drawable.error_img);
			}
		}
	}
}
