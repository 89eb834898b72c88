/*
 * Loads bitmaps into ImageViews in the background, one at a time, on a single-thread executor.
 * download marks the view with a DownloadedDrawable that weakly references its
 * BitmapDownloaderTask. A later request for the same view can find and cancel that task, and
 * onPostExecute sets the result only while the view still points at the same task. Tasks fetch
 * through GetImageMachine and may write a PNG cache file plus a 10-pixel-wide thumbnail at paths
 * taken from view tags. They then set the image, layout size and fade-in animation. A static list
 * tracks views with pending tasks so cancel can stop them all.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.tablet.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {

	/**
	 * Views with pending tasks, shared by all instances; entries leave in cancel, onCancelled and
	 * onPostExecute.
	 */
	private static ArrayList<ImageView> list = new ArrayList<ImageView>();
	private static ExecutorService IMAGE_TASK_EXECUTOR; 
	static {
	    // A single thread, so queued downloads run one after another in submission order.
	    ExecutorService cachedPool = Executors.newFixedThreadPool(1); // maximum 1 concurrent threadpool 
	    IMAGE_TASK_EXECUTOR = cachedPool;
	}

	/**
	 * Set on each download call and read by this instance's tasks when they run.
	 */
	Context m_context = null;
	private static Object mutex = new Object();

	/**
	 * The placeholder drawable is installed before the task is queued, so getBitmapDownloaderTask
	 * can find the new task at once and a second call for the same view and URL is skipped.
	 */
	public void download(Context context, String url, ImageView imageView, float[] size,int defaultImgID) {
		synchronized (mutex) {
			m_context = context;
			if (cancelPotentialDownload(url, imageView)) {
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url, size,defaultImgID);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				imageView.setImageDrawable(downloadedDrawable);
				task.executeOnExecutor(IMAGE_TASK_EXECUTOR);
				list.add(imageView);
			}
		}
	}

	public static void cancel() {
		synchronized (mutex) {
			for (int i = 0; i < list.size(); i++) {
				ImageView imageView = list.get(i);
				if (imageView != null) {
					BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
					if (bitmapDownloaderTask != null) {
						bitmapDownloaderTask.cancel(true);
					}
				}
			}
			list.clear();
		}
	}
	
	public static int getListCount(){
		return list.size();
	}

	/**
	 * Returns false only when the view's current task has the same URL and its downloaded tag is
	 * not false. A null or different URL, or a tag of false left by a failed or cancelled load,
	 * cancels the old task. A view with no task returns true.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			Boolean bDownloaded = (Boolean)imageView.getTag(R.string.img_bitmap_downloaded);
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url)) || (bDownloaded!=null && !bDownloaded)) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for a null view, for a view whose drawable is not a DownloadedDrawable (for
	 * example one already showing its final bitmap), and once the weakly held task has been
	 * collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * The placeholder is gray unless the view already has a thumbnail loaded; in that case it
	 * keeps ColorDrawable's default transparent color so the thumbnail stays visible. The task is
	 * held weakly so the drawable does not keep it alive.
	 */
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			// Current ImageView is using thumbnail if so
			boolean bThumb = false;
			
			if((bitmapDownloaderTask.imageViewReference!=null && 
					bitmapDownloaderTask.imageViewReference.get()!=null && 
					bitmapDownloaderTask.bThumbLoaded)){
				bThumb =  bitmapDownloaderTask.bThumbLoaded;
			}
			
			if(!bThumb){
				setColor(Color.GRAY);
			}
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		private final WeakReference<ImageView> imageViewReference;
		private float[] imgSize;
		GetImageMachine gim = null;
		String filePath = null; 
		int defaultImgID = -1;
		boolean bThumbLoaded = false; // thumb had been loaded?
		public BitmapDownloaderTask(ImageView imageView, String url, float[] size,int defaultImgID) {
			super();
			gim = new GetImageMachine();
			imageViewReference = new WeakReference<ImageView>(imageView);
			imgSize = size;
			this.defaultImgID = defaultImgID;
			this.url = url;
			// The view's plain tag, when set, is cast to String and used as the path where the
			// downloaded bitmap is cached.
			if(imageView.getTag()!=null){
				filePath = (String) imageView.getTag(); // local cache file 
			}
			bThumbLoaded = (imageView.getTag(R.string.img_thumb_loaded)!=null && (Boolean)imageView.getTag(R.string.img_thumb_loaded));
		}

		 @Override
		 protected void onCancelled(Bitmap result) {
			 super.onCancelled(result);
			 if (imageViewReference != null) {
				 ImageDownloader.list.remove(imageViewReference.get());
				 if(imageViewReference.get()!=null){
					 imageViewReference.get().setTag(R.string.img_bitmap_downloaded,false);
				 }
			 }
		 }
		 
		@Override
		protected Bitmap doInBackground(String... arg0) {


			// getSize is null here, so a full decode is requested rather than a measurement.
			Bitmap bm = gim.getBitmap(m_context, url, imgSize, null);
			if ((bm != null)&&(filePath!=null))
			{   
				try { // write local cache image  
					FileOutputStream fos = new FileOutputStream(filePath);
					// PNG is lossless, so the quality value 90 has no effect.
					bm.compress(Bitmap.CompressFormat.PNG, 90, fos);             
					fos.close();
					
					if(imageViewReference.get()!=null){
						String localThumbUrl = (String)imageViewReference.get().getTag(R.string.img_local_thumb_url);
						if(localThumbUrl!=null){
							fos = new FileOutputStream(localThumbUrl);	
							// The thumbnail is 10 pixels wide with the height scaled to match and
							// at least 1. For example, 800x600 gives a ratio of 0.0125 and a
							// height of 7.
							double ratio = (double)10 / (double)bm.getWidth();
							Bitmap bitmapThumbnail = Bitmap.createScaledBitmap(bm, 10, Math.max(1, (int)(ratio*bm.getHeight())), false);
							bitmapThumbnail.compress(Bitmap.CompressFormat.PNG, 90, fos);            
							fos.close();
						}
					}
					
				} catch (FileNotFoundException e) { 
					e.printStackTrace();

					// After a FileNotFoundException a partly written cache file is deleted; other
					// IOExceptions leave any written files in place.
					File tempFile = new File(filePath);
					if(tempFile.exists())
						FileUtility.deleteFile(tempFile); // delete the temp file if it is uncomplete
				} catch (IOException e) { 
					e.printStackTrace();

				}
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task never sets an image.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				
				ImageDownloader.list.remove(imageView);
				
				// Only the task currently installed in the view may update it, so results from a
				// view's older requests are dropped. A collected view yields null here and is
				// skipped too.
				if (this == bitmapDownloaderTask) {
					// set background to transparent only if thumb has not been loaded
					if(!bThumbLoaded){
						imageView.setBackgroundResource(0); // didn't load thumb before, set background to "null"
					}
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					if (bitmap != null) {
						if(imageView.getTag(R.string.img_view_width)!=null && (imageView.getTag(R.string.img_view_width) instanceof Integer) ){
							int viewWidth = (Integer)imageView.getTag(R.string.img_view_width);
							if(viewWidth>0){ // use recorded width
								int viewHeight = -1;
								if( imageView.getTag(R.string.img_view_height)!=null && (imageView.getTag(R.string.img_view_height) instanceof Integer)  ){
									viewHeight = (Integer) imageView.getTag(R.string.img_view_height); // use recorded height
								}
								// Without a recorded height, the height follows the bitmap's
								// aspect ratio. For example, a width of 300 and a 600x400 bitmap
								// give a ratio of 0.5 and a height of 200.
								if(viewHeight<0){
									double ratio = (double)viewWidth / (double)bitmap.getWidth();
									viewHeight =  (int)(ratio*bitmap.getHeight()); 
									if(viewHeight<0){
										viewHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
									}
								}
								RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
								imageView.setLayoutParams(rp);
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							}
						} 
						imageView.setImageBitmap(bitmap);
						Animation am = AnimationUtils.loadAnimation(m_context, R.anim.fadein2);
						imageView.setAnimation(am);
						am.startNow();
						
						imageView.setTag(R.string.img_bitmap_downloaded,true);
					} else {		
						if(defaultImgID!=-1){
							imageView.setImageResource(defaultImgID);
						}
						else{
							imageView.setImageResource(R.drawable.error_img);
						}
						// A false tag lets cancelPotentialDownload replace this view's task on the
						// next request for the same URL.
						imageView.setTag(R.string.img_bitmap_downloaded,false);
					}		
				}
			}
		}
	}
}
