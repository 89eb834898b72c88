/*
 * Loads page images on a single background thread and shows them in list ImageViews, keeping a
 * late result from a recycled view from overwriting a newer one. download() cancels any clashing
 * task, puts a DownloadedDrawable holding a weak link to the new task into the view as a
 * placeholder, queues the task and records the view in a static list. When the task finishes, it
 * only applies the bitmap if the view's drawable still points to that same task. The static
 * cancel() stops every task whose view is still in the list. Views share state through tags: a
 * cache path, a thumbnail path, a target size and a downloaded flag.
 */
package com.zendavel.qnote.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.GetImageMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PageListImageDownloader
{
	/**
	 * Fetches one bitmap off the main thread, optionally saves it and a tiny thumbnail to disk,
	 * then applies it to the view it was started for.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap>
	{
		private String url;
		/**
		 * Weak so a queued task does not keep a scrolled-away view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		GetImageMachine gim = null;
		String filePath = null;
		int defaultImgID = -1;
		/**
		 * Read from the view tag at construction; when true, an already shown thumbnail is left as
		 * the background instead of being cleared.
		 */
		boolean bThumbLoaded = false;
		private float[] imgSize;

		@Override
		protected void onCancelled(Bitmap result)
		{
			// Marks the view as not downloaded, so cancelPotentialDownload treats the URL as
			// failed and lets the next download() request it again.
			super.onCancelled(result);
			if (imageViewReference != null)
			{
				list.remove(imageViewReference.get());
				if (imageViewReference.get() != null)
				{
					imageViewReference.get().setTag(R.string.img_bitmap_downloaded, false);
				}
			}
		}

		public BitmapDownloaderTask(ImageView imageView, String strURL, float[] imgSize, int defaultID)
		{
			gim = new GetImageMachine();
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.imgSize = imgSize;
			defaultImgID = defaultID;
			url = strURL;
			// The untagged slot, when set, is the local file path the downloaded bitmap is written
			// to.
			if (imageView.getTag() != null)
			{
				filePath = (String) imageView.getTag();
			}
			bThumbLoaded = (imageView.getTag(R.string.img_thumb_loaded) != null) && (Boolean) imageView.getTag(R.string.img_thumb_loaded);
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap bitmap = null;
			// Runs on the single executor thread, so downloads happen one at a time in queue
			// order.
			bitmap = gim.getBitmap(m_context, url, imgSize, null);
			if (bitmap != null && filePath != null)
			{
				try
				{
					FileOutputStream fos = new FileOutputStream(filePath);
					bitmap.compress(CompressFormat.PNG, 90, fos);
					fos.close();
					if (imageViewReference.get() != null)
					{
						String thumbPath = (String) imageViewReference.get().getTag(R.string.img_local_thumb_url);
						if (thumbPath != null)
						{
							fos = new FileOutputStream(thumbPath);
							try
							{
								Bitmap thumb = null;
								// Thumbnail is 10 px wide with the height scaled to match, for
								// example 400x300 gives 300*10/400 = 7.5, stored as 7; Math.max
								// keeps a very wide image at least 1 px high.
								int height = Math.max(1, (int) (bitmap.getHeight() * (10.0 / bitmap.getWidth())));
								thumb = Bitmap.createScaledBitmap(bitmap, 10, height, false);
								thumb.compress(CompressFormat.PNG, 90, fos);
							}
							finally
							{
								fos.close();
							}
						}
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					// A file that was created but could not be written is deleted, so a broken
					// cache file is not left behind.
					File f = new File(filePath);
					if (f.exists())
						FileUtility.deleteFile(f);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A cancelled task still reaches this point on some paths, so its result is dropped
			// and the view takes the failure branch.
			if (isCancelled())
			{
				bitmap = null;
			}
			if (imageViewReference != null)
			{
				ImageView imageView = imageViewReference.get();
				// The placeholder drawable tells which task the view currently belongs to; if a
				// newer download replaced it, this result is discarded.
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				list.remove(imageView);
				if (this == bitmapDownloaderTask)
				{
					if (!bThumbLoaded)
						imageView.setBackgroundResource(0);
					imageView.setScaleType(ScaleType.CENTER_CROP);
					if (bitmap != null)
					{
						int width = -1;
						int height = -1;
						// With a positive width tag, the view gets fixed layout params and FIT_XY;
						// otherwise it keeps CENTER_CROP at its current size.
						if (imageView.getTag(R.string.img_view_width) != null && imageView.getTag(R.string.img_view_width) instanceof Integer)
						{
							width = (Integer) imageView.getTag(R.string.img_view_width);
							if (width > 0)
							{
								if (imageView.getTag(R.string.img_view_height) != null && imageView.getTag(R.string.img_view_height) instanceof Integer)
								{
									height = (Integer) imageView.getTag(R.string.img_view_height);
								}
								else
								{
									height = -1;
								}
								if (height < 0)
								{
									// With no height tag, the height follows the bitmap's aspect
									// ratio, for example width 200 and a 400x300 bitmap gives 150.
									height = (int) (bitmap.getHeight() * ((double) width / bitmap.getWidth()));
									if (height < 0)
									{
										height = LayoutParams.WRAP_CONTENT;
									}
								}
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
								imageView.setLayoutParams(lp);
								imageView.setScaleType(ScaleType.FIT_XY);
							}
						}
						imageView.setImageBitmap(bitmap);
						Animation am = AnimationUtils.loadAnimation(m_context, R.anim.fadein2);
						imageView.setAnimation(am);
						am.startNow();
						imageView.setTag(R.string.img_bitmap_downloaded, true);
					}
					else
					{
						// On failure, the caller's default image is shown, or the shared error
						// image when the caller passed -1.
						if (defaultImgID != -1)
						{
							imageView.setImageResource(defaultImgID);
						}
						else
						{
							imageView.setImageResource(R.drawable.error_img);
						}
						imageView.setTag(R.string.img_bitmap_downloaded, false);
					}
				}
			}
		}
	}

	/**
	 * Placeholder drawable that links a view back to its running task; it is gray unless a
	 * thumbnail is already shown.
	 */
	static class DownloadedDrawable extends ColorDrawable
	{
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask)
		{
			boolean bThumb = false;
			if (bitmapDownloaderTask.imageViewReference != null && bitmapDownloaderTask.imageViewReference.get() != null && bitmapDownloaderTask.bThumbLoaded)
			{
				bThumb = bitmapDownloaderTask.bThumbLoaded;
			}
			if (!bThumb)
				setColor(Color.GRAY);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask()
		{
			return bitmapDownloaderTaskReference.get();
		}
	}
	
	/**
	 * Views with a download in flight, shared by all instances; download() and cancel() change it
	 * under the mutex.
	 */
	private static ArrayList<ImageView> list = new ArrayList<ImageView>();

	/**
	 * Set by each download() call and read by tasks when they decode and animate, so the most
	 * recent caller's context is used.
	 */
	Context m_context = null;
	private static ExecutorService IMAGE_TASK_EXECUTOR = Executors.newFixedThreadPool(1);
	private static Object mutex = new Object();
	
	public PageListImageDownloader()
	{
		
	}

	public void download(Context context, String url, ImageView imageView, float[] size, int defaultImgID)
	{
		synchronized (mutex)
		{
			m_context = context;
			if (cancelPotentialDownload(url, imageView))
			{
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url, size, defaultImgID);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				imageView.setImageDrawable(downloadedDrawable);
				// The single-thread pool is static, so all instances queue behind one worker.
				task.executeOnExecutor(IMAGE_TASK_EXECUTOR);
				list.add(imageView);
			}
		}
	}

	public static void cancel()
	{
		synchronized (mutex)
		{
			// Cancels through the view's current placeholder, so views that already show their
			// final image are skipped.
			for (int i = 0; i < list.size(); i++)
			{
				ImageView imageView = list.get(i);
				if (imageView != null)
				{
					BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
					if (bitmapDownloaderTask != null)
						bitmapDownloaderTask.cancel(true);
				}
			}
			list.clear();
		}
	}
	
	public static int getListCount()
	{
		return list.size();
	}

	/**
	 * Returns true when a new download should start: either no task is attached, or the attached
	 * task was cancelled because its URL differs or its last attempt is flagged as failed. Returns
	 * false when the same URL is already pending or done, and a null downloaded flag counts as not
	 * failed.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView)
	{
		boolean ret = true;
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null)
		{
			String bitmapUrl = bitmapDownloaderTask.url;
			Boolean bDownloaded = (Boolean) imageView.getTag(R.string.img_bitmap_downloaded);

			// If the url is not yet set, differs from the new one,
			// or the previous download failed
			if (bitmapUrl == null || !bitmapUrl.equals(url) || (bDownloaded != null && !bDownloaded))
			{
				bitmapDownloaderTask.cancel(true);
			}
			else
			{
				// The same URL is already being downloaded.
				ret = false;
			}
		}
		return ret;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable)
			{
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}
}
