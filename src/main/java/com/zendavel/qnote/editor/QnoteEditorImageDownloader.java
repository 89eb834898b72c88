/*
 * Loads images into editor ImageViews on one shared background thread, turns them upright from
 * their EXIF orientation, and writes the result plus a tiny thumbnail to file paths stored in the
 * view's tags. download() links each view to its BitmapDownloaderTask through a placeholder
 * DownloadedDrawable, so a later request for the same view can find that task and either keep it
 * or cancel it. A static list shared by all instances holds views with tasks in flight; cancel()
 * walks it to stop them, and tasks remove their view when they finish or are cancelled. A static
 * mutex keeps download() and cancel() from running at the same moment.
 */
package com.zendavel.qnote.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;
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

public class QnoteEditorImageDownloader {
    /**
     * Static, so every instance and cancel() share it; remove drops only one entry, so a view can
     * briefly appear twice when it is re-requested before the old task's onCancelled runs.
     */
    private static ArrayList<ImageView> list = new ArrayList<ImageView>();
	/**
	 * One thread, so queued tasks run one at a time in submission order.
	 */
	private static ExecutorService IMAGE_TASK_EXECUTOR = Executors.newFixedThreadPool(1); 
	private static Object mutex = new Object(); 
	/**
	 * Overwritten on each download and read later by running tasks, so every task of this instance
	 * uses the most recent context passed in.
	 */
	Context m_context = null;
    public void download(Context c,String url, ImageView imageView,float[] size,int defaultImgID) {
    	synchronized(mutex){
	    	m_context = c;
	        // A new task starts only when no task for this url is still usable on the view.
	        if (cancelPotentialDownload(url, imageView)) {
	            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,url,size,defaultImgID);
	            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
	            // The placeholder must be set before the task runs so that getBitmapDownloaderTask
	            // and onPostExecute can tie the view to this task.
	            imageView.setImageDrawable(downloadedDrawable);
	            task.executeOnExecutor(IMAGE_TASK_EXECUTOR);
	            list.add(imageView);
	            Log.d("listSie",list.size()+"");
	        }
    	}
    }

    //cancel all pending downloads
    public static void cancel(){
    	synchronized(mutex){
	    	// Each view's task is found through its placeholder drawable; views already showing a
	    	// bitmap have none and are skipped.
	    	for(int i=0;i<list.size();i++){
	    		ImageView imageView = list.get(i);
		    	if(imageView!=null){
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
     * Returns true when a new download should start. No task gives true; a task with a null or
     * different url, or a view tagged as a failed download, is cancelled and gives true; the same
     * url with the tag unset or true gives false. Example: a view still loading "a.jpg" and asked
     * for "a.jpg" again returns false.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            Boolean bDownloaded = (Boolean)imageView.getTag(R.string.img_bitmap_downloaded);
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))||(bDownloaded!=null&&!bDownloaded)) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * Null is returned for a null view, for any drawable other than a placeholder, or once the
     * weakly held task has been collected.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
       if (imageView!=null) {
           Drawable drawable = imageView.getDrawable();
           if (drawable instanceof DownloadedDrawable) {
               DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
               return downloadedDrawable.getBitmapDownloaderTask();
           }
        }
        return null;
    }

    /**
     * An inner class, so each task reads m_context from the downloader that created it.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap>
    {
        private String url;//ori Image
       	private final WeakReference<ImageView> imageViewReference;
       	private float[] imgSize;
       	GetImageMachine gim = null;
       	String filePath = null;
       	String thumbUrl = null;
       	int defaultImgID = -1;
       	boolean bThumbLoaded = false;
       	/**
       	 * Tags are read here on the calling thread: the plain tag is the file to save to,
       	 * img_local_thumb_url the thumbnail file, img_thumb_loaded whether a thumbnail is already
       	 * shown.
       	 */
       	public BitmapDownloaderTask(ImageView imageView,String url,float[] size,int defaultImgID) {
       		gim = new GetImageMachine();
       		imageViewReference = new WeakReference<ImageView>(imageView);
       		imgSize = size;
       		this.defaultImgID = defaultImgID;
       		this.url = url;
       		if(imageView.getTag()!=null)
       			filePath = (String)imageView.getTag();
       		if(imageView.getTag(R.string.img_local_thumb_url)!=null)
       			thumbUrl = (String)imageView.getTag(R.string.img_local_thumb_url);
       		bThumbLoaded = (imageView.getTag(R.string.img_thumb_loaded)!=null && (boolean)imageView.getTag(R.string.img_thumb_loaded))?true:false;
        }
       	  
       	@Override
       	protected void onCancelled(Bitmap result){
       	    super.onCancelled(result);
       	    if(imageViewReference!=null){
       	    	list.remove(imageViewReference.get());
       	    	if(imageViewReference.get()!=null)
       	    		imageViewReference.get().setTag(R.string.img_bitmap_downloaded, false);
       	    }
       	}
        
        @Override
        protected Bitmap doInBackground(String... params)
        {
        	Bitmap b = gim.getBitmap(m_context, url, imgSize, null);
        	try {
        		// The url is also opened as a local file for EXIF. Orientation 6, 8 and 3 rotate
        		// by 90, 270 and 180 degrees; with no orientation tag getAttribute returns null,
        		// the exception is caught below and the bitmap stays as loaded.
        		ExifInterface exif = new ExifInterface(url);
        		Log.d("EXIF value", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        		if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")){
        			b = rotate(b,90,url);
        		}
        		else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")){
        			b = rotate(b,270,url);
        	
        		}
        		else if(exif.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")){
        			b = rotate(b,180,url);
        		}
        		} catch (Exception e) {
        		e.printStackTrace();
        		}
        	// The image is saved as PNG to the tagged path; if that file cannot be opened,
        	// whatever exists at the path is deleted.
        	if(b!=null){
            	if(filePath!=null){
    	        	try {
    					FileOutputStream out = new FileOutputStream(filePath);
    					b.compress(Bitmap.CompressFormat.PNG, 90, out);
    					out.close();
    				}catch(FileNotFoundException e){
    					e.printStackTrace();
    					File file = new File(filePath);
    					if(file.exists()){
    						FileUtility.deleteFile(file);
    					}
    				}catch (IOException e) {
    					e.printStackTrace();
    				}	
            	}
            	if(thumbUrl!=null){
    	        	try {
    					FileOutputStream out2 = new FileOutputStream(thumbUrl);
    					Bitmap thumb;
    					// The thumbnail is always 10 pixels wide with height kept in proportion:
    					// 800x600 gives 600*(10/800)=7.5, cut to 7; 4000x100 gives 0.25, raised to
    					// 1 by Math.max.
    					double width = 10;
    					double height =  b.getHeight()*(width/b.getWidth());
    					thumb = Bitmap.createScaledBitmap(b, (int)width, Math.max(1, (int)height), false);
    					thumb.compress(Bitmap.CompressFormat.PNG, 90, out2);
    					out2.close();
    				}catch(FileNotFoundException e){
    					e.printStackTrace();
    					File file = new File(thumbUrl);
    					if(file.exists()){
    						FileUtility.deleteFile(file);
    					}
    				}catch (IOException e) {
    					e.printStackTrace();
    				}
            	}
            }
        	return b;
        }
        @Override
        protected void onProgressUpdate(Void... progress) {
        	super.onProgressUpdate(progress);
		}
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled result is treated below as a failed load.
            if(isCancelled()){
                bitmap=null;
            }
            if(imageViewReference!=null){
            	// If the view was collected it is null, getBitmapDownloaderTask returns null and
            	// the identity check below skips all view updates.
            	ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
               
				list.remove(imageView);
                // Only the task the view still points to may update it; a newer download for
                // another url has replaced the placeholder.
                if(this==bitmapDownloaderTask){
                    // The background is cleared only when no thumbnail was shown before.
                    if(!bThumbLoaded)
                    	imageView.setBackgroundResource(0);
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    if(bitmap!=null){
                        // A positive width tag fixes the view size: height comes from
                        // img_view_height or, failing that, from the bitmap's aspect ratio.
                        // Example: width 300 and an 800x600 bitmap give 300*600/800=225. A width
                        // tag of zero or less leaves layout and CENTER_CROP as they are.
                        if(imageView.getTag(R.string.img_view_width)!=null && imageView.getTag(R.string.img_view_width) instanceof Integer){
                            int width = (Integer)imageView.getTag(R.string.img_view_width);
                            if(width>0){
                                int height=-1;
                                if(imageView.getTag(R.string.img_view_height)!=null && imageView.getTag(R.string.img_view_height) instanceof Integer)
                                    height = (Integer)imageView.getTag(R.string.img_view_height);
                                if(height<0){
                                	Double tempHeight = bitmap.getHeight()*(width/Double.valueOf((double) bitmap.getWidth()));
                                    int tempIHeight = tempHeight.intValue();
                                    // A negative computed height falls back to WRAP_CONTENT.
                                    if(tempIHeight>=0)
                                        height = tempIHeight;
                                    else
                                        height = LayoutParams.WRAP_CONTENT;
                                }

                                Log.d("width","width:"+width+" height:"+height);
                                // New RelativeLayout params replace the view's existing ones, so
                                // any rules those carried are lost.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height); 
                                imageView.setLayoutParams(params); 
                                imageView.setScaleType(ScaleType.FIT_XY);

                            }
                        }else{
                        	// Without a width tag the view is sized to the bitmap itself.
                        	imageView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                            imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                        }
                        // After the bitmap is shown, the parent is cast to
                        // QNoteEditorEditItemLayout to hide its progress indicator, so the view's
                        // direct parent is expected to be of that type.
                        imageView.setImageBitmap(bitmap);
                        ((QNoteEditorEditItemLayout)imageView.getParent()).setProgress(false);
                        Animation am = AnimationUtils.loadAnimation(m_context, R.anim.fadein2);
                        imageView.setAnimation(am);
                        am.startNow(); 
                        // Marking success lets cancelPotentialDownload treat this url as done.
                        imageView.setTag(R.string.img_bitmap_downloaded, true);
                    }else{
                        imageView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                        imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                        // A defaultImgID of -1 means none was given, so the generic error image is
                        // used.
                        if(defaultImgID!=-1)
                            imageView.setImageResource(defaultImgID);
                        else 
                            imageView.setImageResource(R.drawable.error_img);
                        ((QNoteEditorEditItemLayout)imageView.getParent()).setProgress(false);
                        imageView.setTag(R.string.img_bitmap_downloaded, false);
                    }
                }
            }
        }
    }

    /**
     * Gray while loading, unless a thumbnail is already shown; then the color stays at
     * ColorDrawable's default of 0, which is transparent, so the thumbnail behind stays visible.
     */
    static class DownloadedDrawable extends ColorDrawable {
        /**
         * Held weakly so the placeholder does not keep a finished task alive.
         */
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
        	final boolean bThumb = (bitmapDownloaderTask.imageViewReference!=null && bitmapDownloaderTask.imageViewReference.get()!=null && bitmapDownloaderTask.bThumbLoaded)?bitmapDownloaderTask.bThumbLoaded:false;
        	if(!bThumb)
            	setColor(Color.GRAY);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }
    
    /**
     * Returns a rotated copy (w and h swap at 90 or 270 degrees, e.g. 800x600 becomes 600x800) and
     * overwrites the file at path with it as PNG; a failed write is only logged, and the rotated
     * bitmap is still returned.
     */
    public static Bitmap rotate(Bitmap in,int angle, String path) {
        int w = in.getWidth();
          int h = in.getHeight();
          Matrix mtx = new Matrix();
          mtx.setRotate(angle);

          in = Bitmap.createBitmap(in, 0, 0, w, h, mtx, true);
          FileOutputStream out = null;

          try {
            // PNG is a lossless format, the compression factor (100) is ignored
        	out = new FileOutputStream(path);
            in.compress(Bitmap.CompressFormat.PNG, 100, out);
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
          }
          return in;
    }
}
