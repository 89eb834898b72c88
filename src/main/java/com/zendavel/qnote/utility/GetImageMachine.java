/*
 * Fetches an image as a Bitmap from a local path or over HTTP/HTTPS and downscales it to fit a
 * requested size. getBitmap first swaps the URL for a cached local file recorded in the database
 * when that file still exists. Otherwise it adds the logged-in user's session id and opens a
 * connection, reading image bounds from one stream and the full bytes from a second. The
 * connection and decode options live in fields so cancelConnection can abort an in-progress fetch.
 * getImage builds an attachment view and hands the loading to ImageDownloader.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.tablet.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetImageMachine {
	
	/**
	 * Both timeouts are in milliseconds, so 30 seconds each, and are applied to every connection
	 * getBitmap opens.
	 */
	final int timeoutConnection = 30000;
	final int timeoutReadStream = 30000;

	/**
	 * Held as fields rather than locals so cancelConnection can reach the current call's decode
	 * options and plain HTTP connection; each getBitmap call overwrites them.
	 */
	BitmapFactory.Options opts = null;
	HttpURLConnection conn = null;
	HttpsURLConnection httpsURLConnection = null;
	
	/**
	 * Sizes the image view to scale[0] x scale[1] pixels with 6-pixel side margins and shows the
	 * error drawable as a placeholder. It starts an asynchronous download and posts the layout to
	 * the handler at once, so the receiver gets the view before the image arrives. The attachTag
	 * goes on the layout, not on the image view.
	 */
	public static void getImage(Context c, String url, Handler handler, float[] scale, Parameter.AttachTag attachTag) {
		
		RelativeLayout rl = (RelativeLayout) ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_attachment, null);

		ImageView iv = (ImageView) rl.findViewById(R.id.ic_main_img);

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams((int) scale[0], (int) scale[1]);
		rp.setMargins(6, 0, 6, 0);
		iv.setLayoutParams(rp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setImageResource(R.drawable.error_img);

		rl.setTag(attachTag);

		// -1 means no default image, so a failed download falls back to error_img in
		// onPostExecute.
		new ImageDownloader().download(c, url, iv, scale,-1);

		Message msg = new Message();
		msg.obj = rl;
		handler.sendMessage(msg);
	}

	/**
	 * requestCancelDecode stops a BitmapFactory decode that is using opts, and disconnect closes
	 * the plain HTTP connection; getBitmap catches the resulting exception and returns null.
	 */
	public void cancelConnection() {
		if (opts != null) {
			opts.requestCancelDecode();
		}
		if (conn != null) {
			conn.disconnect();
		}
	}
	/**
	 * Returns the decoded bitmap, or null on a missing file, a non-200 response, an exception or
	 * OutOfMemoryError. When getSize is non-null and the URL is remote, it only measures: width
	 * and height go into getSize[0] and getSize[1] and null is returned without downloading the
	 * pixels. size holds the maximum width and height used to pick the sample size.
	 */
	public Bitmap getBitmap(Context context, String url, float[] size, Integer[] getSize) {
		Bitmap bm = null;
		InputStream is = null;
		InputStream isWithOptions = null;
		try {

			opts = new BitmapFactory.Options();
			
			// check file cache exists or not 
			Cursor cache_cur = DBUtilityAP.queryImgCacheByURL(context, url);
			// A cache row redirects to the local file only when its path is non-blank and the file
			// exists; otherwise the original URL is kept.
			if(cache_cur.getCount()>0){
				String img_cache_file = DBUtilityAP.getFieldText(cache_cur, "img_cache_file");
				if(img_cache_file!=null && !img_cache_file.trim().equals("")){
					File localf = new File(img_cache_file);
					if(localf.exists()){
						url = img_cache_file;
					}
				}
			}
			cache_cur.close();			
			// A URL starting with "/" is treated as a local path, including a cache file
			// substituted above. An empty URL throws in substring, which is caught and gives null.
			boolean isRemoteUrl = !url.substring(0, 1).equals("/");
			
			// local file
			if (!isRemoteUrl) {
				File f = new File(url);
				if (!f.exists()) {
					return null;
				}
				
				// for EditorTemp, wait up to 5 secs until the image can be decoded
				if(url.contains("EditorTemp")){
					// Polls up to 5 times, one second apart, until decodeFile succeeds, giving a
					// temp file that is still being written time to finish; after the fifth
					// failure it goes on anyway.
					for(int i=0;i<5;i++){
						if (BitmapFactory.decodeFile(url) != null) {
							break;
						}
						Thread.sleep(1000);
					}
					
				}
				is = new FileInputStream(url);
				// Two separate streams on the same file, because a stream consumed by one read
				// cannot be read again; is supplies the bytes that are decoded.
				isWithOptions = new FileInputStream(url);
			} 
			// remote url or thumbnail
			else {
				if (context != null) {
					GlobalSettingsApplication app = null;
					try {
						// The context may be an Activity or a Service; if the Activity cast
						// throws, the Service cast is tried.
						app = (GlobalSettingsApplication) ((Activity) context).getApplication();	
					}catch(Exception e){
						app = (GlobalSettingsApplication) ((Service) context).getApplication();
					}
					
					// A URL without "type" is percent-encoded, leaving '?', ':' and '/' unescaped;
					// an empty result keeps the original string.
					if(!url.contains("type")){
						String encodedURL = Uri.encode(url, "?:/");
						if(!encodedURL.trim().equals("")){
							url = encodedURL;
						}
					}	
					
					// The sid is appended only to URLs on the app's host. For example,
					// host/img.png becomes host/img.png?sid=S, while host/get?type=1 becomes
					// host/get?type=1&sid=S.
					if(app.getUser_2()!=null){
						String hostUrl = app.getHost(); 
						String sidStr = app.getUser_2().getSid();
						if(hostUrl!=null && sidStr!=null && url.startsWith(hostUrl)){
							if(!url.contains("type"))
							{
								url += "?sid=" + sidStr;
								Log.d("sid1", ""+sidStr);
							}
						}
						// A URL that got "?sid=" above still lacks "type", so this block never
						// appends a second sid.
						if(hostUrl!=null && sidStr!=null && url.startsWith(hostUrl))
						{
							if(url.contains("type"))
							{
								url += "&sid=" + sidStr;	
							}
						}
					}
				}
				
				
				// Removes "amp;", so HTML-escaped "&amp;" separators become plain "&".
				url = url.replace("amp;","");
				url = url.replace("amp;","");
				
				GlobalSettingsApplication app = null;
				try {
					app = (GlobalSettingsApplication) ((Activity) context).getApplication();	
				}catch(Exception e){
					app = (GlobalSettingsApplication) ((Service) context).getApplication();
				}
				URL itemURL = new URL(url);
				
				// A value of "1" selects HTTPS, with connection setup delegated to
				// CommonResource.setConnectionInfo using the server id and certificate setting;
				// any other value uses plain HTTP.
				if(app.getUseSSL().equals("1")){
					httpsURLConnection =  (HttpsURLConnection) itemURL.openConnection();
					httpsURLConnection.setConnectTimeout(timeoutConnection);
					httpsURLConnection.setReadTimeout(timeoutReadStream);
					CommonResource.setConnectionInfo(httpsURLConnection, app.getServerId(), CommonResource.isCertificatePass(), null);
					httpsURLConnection.setDoInput(true);
					httpsURLConnection.connect();
					// fail or if not http status 200
					if (httpsURLConnection.getResponseCode() != 200) {
						Log.d("getBitmap","connect error, "+ httpsURLConnection.getResponseCode());
						return null;
					}
					// using stream for BitmapFactory.Options
					isWithOptions = httpsURLConnection.getInputStream();
					// get image size if possible 
					opts.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, only opts.outWidth and opts.outHeight are
					// filled and no pixels are allocated.
					BitmapFactory.decodeStream(isWithOptions, null, opts);
					// pass out image size if possible 
					if(getSize!=null){
						getSize[0]=opts.outWidth;
						getSize[1]=opts.outHeight;
						return null;
					}
					
					// The bounds pass consumed the first stream, so a second request fetches the
					// image body into is.
					if (httpsURLConnection != null) {
						// create another http url connection
						URL itemURL2 = new URL(url);
						httpsURLConnection =  (HttpsURLConnection) itemURL2.openConnection();
						httpsURLConnection.setConnectTimeout(timeoutConnection);
						httpsURLConnection.setReadTimeout(timeoutReadStream);
						CommonResource.setConnectionInfo(httpsURLConnection, app.getServerId(), CommonResource.isCertificatePass(), null);
						httpsURLConnection.setDoInput(true);
						httpsURLConnection.connect();
						// success or if not http status 200
						if (httpsURLConnection.getResponseCode() == 200) {
							is = httpsURLConnection.getInputStream();
						}
					}
				}else {
					conn = (HttpURLConnection) itemURL.openConnection();
					conn.setConnectTimeout(timeoutConnection);
					conn.setReadTimeout(timeoutReadStream);
					conn.setDoInput(true);
					conn.connect();
					// fail or if not http status 200
					if (conn.getResponseCode() != 200) {
						Log.d("getBitmap","connect error, "+ conn.getResponseCode());
						return null;
					}
					// using stream for BitmapFactory.Options
					isWithOptions = conn.getInputStream();
				}
				// get image size if possible 
				opts.inJustDecodeBounds = true;
				// A bounds-only decode returns null for bm; the real bitmap comes from the byte
				// array below.
				bm =  BitmapFactory.decodeStream(isWithOptions, null, opts);
				// pass out image size if possible 
				if(getSize!=null){
					getSize[0]=opts.outWidth;
					getSize[1]=opts.outHeight;
					return null;
				}
				
				// A fresh connection supplies the body as is, because the first stream was used up
				// measuring; if this response is not 200, is stays null.
				if (conn != null) {
					// create another http url connection
					URL itemURL2 = new URL(url);
					conn = (HttpURLConnection) itemURL2.openConnection();
					conn.setConnectTimeout(timeoutConnection);
					conn.setReadTimeout(timeoutReadStream);
					conn.setDoInput(true);
					conn.connect();
					// success or if not http status 200
					if (conn.getResponseCode() == 200) {
						is = conn.getInputStream();
					}
				}
			}

			byte[] b = readStream(is);
			if (b != null) {
				float w = size[0];
				float h = size[1];
				
				// Turns bounds-only mode off so the next decode allocates the bitmap.
				opts.inJustDecodeBounds = false;
				// resize bitmap if needed
				if (opts.outWidth > w || opts.outHeight > h) {
					int wSize = 1;
					int hSize = 1;
					while ((opts.outWidth / (wSize * 2)) > w) {
						wSize = wSize * 2;
					}
					while ((opts.outHeight / (hSize * 2)) > h) {
						hSize = hSize * 2;
					}
					opts.inSampleSize = Math.min(wSize, hSize);
				}
				bm = BitmapFactory.decodeByteArray(b, 0, b.length, opts);
			}
			
			// The finally block closes and disconnects again, which also covers the early returns
			// and exception paths.
			isWithOptions.close();
			is.close();
			if (conn != null) {
				conn.disconnect();
			}
			if(httpsURLConnection!=null){
				httpsURLConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bm = null;
		} catch (OutOfMemoryError ee) {
			Log.e("OutOfMemoryError", ee.toString());
			bm = null;
		} finally {
			try {
				if (isWithOptions != null) {
					isWithOptions.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (httpsURLConnection != null) {
				httpsURLConnection.disconnect();
			}
		}
		return bm;
	}

	/**
	 * Reads to the end in 1 KB chunks and closes the input. Returns null after a read error.
	 */
	private byte[] readStream(InputStream inStream) {
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still works after the
		// close below.
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			while ((len = inStream.read(buffer)) != -1) {
				outstr.write(buffer, 0, len);
			}
			outstr.close();
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return outstr.toByteArray();
	}
}
