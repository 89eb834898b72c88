/*
 * Background thread that downloads remote image URLs into Qnotes/.pic_cache on external storage
 * and records each file in an image-cache table keyed by URL, along with the page id and a
 * timestamp. run makes one pass over the list per outer loop. resetList swaps the list under the
 * urlList lock and sets isListReset so run makes another pass, while interrupt clears isDownload
 * so run stops at the next item or buffer read. occupiedSize tracks the folder's bytes, and
 * releaseCache evicts entries when a download would exceed MAX_CACHE_SIZE. Failed downloads mark
 * the page for update, and the handler gets message 0 when run ends.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.media.FileUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DownloadThread extends Thread {

	private final int STATUS_UNKNOWN = -1;
	private final int STATUS_DO_NOTHING = 0;
	private final int STATUS_DOWNLOAD_DONE = 1;
	/**
	 * 500 MiB, or 524,288,000 bytes; BUFFERED_CACHE_SIZE is the 50 MiB of room that releaseCache
	 * tries to keep free under this cap.
	 */
	private final int MAX_CACHE_SIZE = 500*1024*1024;
	private final int BUFFERED_CACHE_SIZE = 50*1024*1024;
	
	
	private Context m_context = null;
	private final ArrayList<String> urlList;
	private volatile boolean isDownload = false;
	private volatile boolean isListReset = false;
	private GlobalSettingsApplication loginInfo = null;
	private int cpid = -1;
	private Handler handler = null;
	private long occupiedSize = 0;
	private String cacheFolder = null;
	
	/**
	 * The list is copied, so later changes by the caller don't reach the thread. The context must
	 * be an Activity or a Service whose application is GlobalSettingsApplication; any other
	 * context makes the Service cast throw ClassCastException out of the constructor.
	 */
	public DownloadThread(Context context, ArrayList<String> urlList, int cpid, Handler handler) {
		this.m_context = context;
		this.urlList = new ArrayList<String>(urlList);
		this.cpid = cpid;
		this.handler = handler;
		try{
			Activity activity = (Activity)context;
			loginInfo = (GlobalSettingsApplication) activity.getApplication();
		}catch (ClassCastException e){
			Service activity = (Service) context;
			loginInfo = (GlobalSettingsApplication) activity.getApplication();
		}
	}
	
	@Override
	public void run() {
		String attachURL;
		isDownload = true;
		Log.d("DownloadThread", ">>>>>>>>>  thread " + this.getId() + " start, count = " + urlList.size());
		// isListReset keeps the loop going after a reset even when isDownload is false; the check
		// at the end of each pass decides whether another pass runs.
		while (isDownload || isListReset) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				// get sd card
				File SDCard = Environment
						.getExternalStorageDirectory();
		
				// Determine the folder where the cached images go: Qnotes/.pic_cache
				File folder = new File(SDCard.getPath()
						+ "/" 
						+ "Qnotes"
						+ "/"
						+ ".pic_cache");
				
				if ( folder.exists()  == false ) {
					boolean mkdirRet = folder.mkdirs();
					Log.d("DownloadThread", "mkdir " + folder.getPath()+" "+mkdirRet);
				}
				
				// If the folder still can't be created, the pass downloads nothing.
				if ( folder.exists()  == false ) {
				} else {
					cacheFolder = folder.getPath();
					int index;
					String url;
					boolean isNeedToDown, bSetPageUpadate = false;
					int saveStatus = -1;
					
					// Recomputed from disk at the start of every pass, so any earlier running
					// total is discarded.
					occupiedSize = FileUtility.getSize(folder);
					
					for (index = 0; index < urlList.size(); index++) {
						// The lock is held per item, so resetList can swap the list only between
						// items, and a stop or reset seen here ends the pass.
						synchronized (urlList) {
							if (isDownload == false || isListReset) {
								break;
							}
							
							isNeedToDown = false;
							saveStatus = STATUS_UNKNOWN;
							url = urlList.get(index);
							attachURL = url;
							// Local paths and file URLs are neither downloaded nor recorded.
							if (url.startsWith("/") || url.startsWith("file")){
								
							} else {
								Cursor fileCache = DBUtilityAP.queryImgCacheByURL(m_context, url);
								
								// A record whose file has vanished is deleted, and the URL is
								// downloaded again.
								if ( fileCache.getCount() > 0 ) {
									String fileLink = DBUtilityAP.getFieldText(fileCache, "img_cache_file");
									File pngFile = new File(fileLink);
									if (pngFile.exists() == false) {
										isNeedToDown = true;
										DBUtilityAP.deleteImgCacheByUrl(m_context, url);
									}
								} else {
									//first download
									isNeedToDown = true;
								}
								
								fileCache.close();
								Log.d("DownloadThread","["+index+"] "+ attachURL);
								if (loginInfo != null && loginInfo.getUser_2() != null) {
									String host = loginInfo.getHost();
									String sid = loginInfo.getUser_2().getSid();
									if (host != null && sid != null && attachURL.startsWith(host) && !attachURL.contains("type")) {
										attachURL = url + "?sid=" + sid;
									} else if (host != null && sid != null && attachURL.startsWith(host) && attachURL.contains("type")) {
										attachURL = url + "&sid=" + sid;
									} else {
										attachURL = url;
									}
								}
								
								ContentValues cv = new ContentValues();
								
								if ( isNeedToDown ) {
									
									try {
										// File names come from the current time in milliseconds; a
										// file that already has that name is deleted first.
										String fileName = new Date().getTime() + ".jpg";
										String fileAbsolutePath = folder + "/" + fileName;
										
										File attachFlie = new File(fileAbsolutePath);
										
										if  (attachFlie .exists() )  {
											FileUtility.deleteFile(attachFlie);
										}
										
										URL server = new URL(attachURL);
										URLConnection conection = server.openConnection();
										conection.connect();
										
										
										int lenghtOfFile = conection.getContentLength();
										// getContentLength returns -1 when the length is unknown,
										// which is counted as 0 here; -1 also always passes the
										// free-space check below.
										long expectedSize = Math.max(lenghtOfFile, 0);
										Log.d("DownloadThread","occupiedSize =  "+ (occupiedSize + expectedSize)/1024l/1024.0f + " MB");
										
										// Example: 490 MiB cached plus a 20 MiB download is 510
										// MiB, over the 500 MiB cap, so occupiedSize becomes 510
										// MiB before releaseCache evicts entries.
										if (occupiedSize + expectedSize > MAX_CACHE_SIZE) {
											occupiedSize += expectedSize;
											releaseCache();
										}

										// download the file
									
										if (lenghtOfFile < folder.getFreeSpace()) {
											InputStream input = null;
											OutputStream output = null;
											long total = 0;
											boolean completed = false;
											try {
												input = new BufferedInputStream(
														server.openStream(), 8192);
												output = new FileOutputStream(
														fileAbsolutePath);

												byte data[] = new byte[8192];
												int count;
												while ((count = input.read(data)) != -1) {
													if (isDownload == false) {
														break;
													}
													total += count;
													output.write(data, 0, count);
												}

												output.flush();
												// Set only after the loop and the flush finish, so
												// if an exception escapes, the innermost finally
												// deletes the partial file.
												completed = true;
											} finally {
												// Output is closed before input, and input is still
												// closed if closing output throws.
												try {
													try {
														if (output != null) {
															output.close();
														}
													} finally {
														if (input != null) {
															input.close();
														}
													}
												} finally {
													if (!completed && attachFlie.exists()) {
														FileUtility.deleteFile(attachFlie);
													}
												}
											}
											
											// A stop in the middle of the stream leaves a partial
											// file, which the else branch deletes; a finished file
											// is recorded under the URL without the sid, so later
											// lookups match it.
											if (isDownload) {
												occupiedSize += total;
												cv.put("img_cache_url", urlList.get(index));
												cv.put("img_cache_file", fileAbsolutePath);
												cv.put("img_cache_page_id", cpid);
												saveStatus = STATUS_DOWNLOAD_DONE;
											} else {
												if  (attachFlie .exists() )  {
													FileUtility.deleteFile(attachFlie);
												}
											}
										} else {
											bSetPageUpadate = true;
										}
									} catch (MalformedURLException e1) {
										bSetPageUpadate = true;
										e1.printStackTrace();
									} catch (FileNotFoundException e2) {
										
									} catch (IOException e3) {
										// FileNotFoundException is caught in the clause before
										// this one and does not mark the page; other I/O failures
										// do.
										bSetPageUpadate = true;
										e3.printStackTrace();
									}
								} else {
									// The file is already cached and present, so only its
									// timestamp is refreshed below.
									saveStatus = STATUS_DO_NOTHING;
								}
								
								// update database
								cv.put("img_cache_time", new Date().getTime());
								// An existing row always gets its time refreshed. A row is
								// inserted only after a fresh download, so a failed download
								// leaves no row, because cv then holds only the time.
								if (DBUtilityAP.updateImgCacheByUrl(m_context, cv, urlList.get(index)) <= 0) {
									if ( saveStatus == STATUS_DOWNLOAD_DONE) {
										DBUtilityAP.insertImgCache(m_context, cv);
									}
								}
							}
						}
					}
					
					// Any failure during the pass flags the page once, after all items are done.
					if ( bSetPageUpadate ) {
						Cursor cursorPage = DBUtilityAP.queryPageByPageCID(m_context, cpid);
						PageInfoData pageObj = new PageInfoData(cursorPage);
						cursorPage.close();
						
						pageObj.setPageUpdate(true);
						DBUtilityAP.updatePageByCID(m_context, pageObj, false);
					}
				}
			}
			
			// Without a reset this pass was the last; after a reset the flag is cleared and the
			// loop runs again over the new list.
			if ( isListReset == false) {
				isDownload = false;
			} else {
				isListReset = false;
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
		Log.d("DownloadThread", "<<<<<<<<<<<<  thread " + this.getId() + " done");
	}
	
	/**
	 * Makes run stop at the next item or buffer read, and also notifies the handler, so the
	 * handler can receive message 0 twice: once here and once when run ends.
	 */
	public void interrupt() {
		super.interrupt();
		isDownload = false;
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}
	
	public int getPageID() {
		return cpid;
	}
	
	/**
	 * The new list is copied first because releaseCache passes this.urlList itself, which clear()
	 * would otherwise empty. isListReset is set before the lock is taken, so a running pass breaks
	 * at its next item. The lock is reentrant, so the call from releaseCache, made while run holds
	 * it, does not block.
	 */
	public void resetList(ArrayList<String> urlList) {
		Log.d("DownloadThread", "thread " + this.getId() + " resetList");
		ArrayList<String> newList = new ArrayList<String>(urlList);
		isListReset = true;
		synchronized (this.urlList) {
			this.urlList.clear();
			this.urlList.addAll(newList);
		}
		Log.d("DownloadThread", "thread " + this.getId() + " resetList done");
	}
	
	private void releaseCache() {
		// query the latest time of two months ago
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.MONTH, -2);
		long overTimeDate = calendar.getTime().getTime();
		
		Cursor cursor = DBUtilityAP.queryAllImgCache(m_context);
		long updateTime = new Date().getTime();
		
		cursor.moveToFirst();
		
		// Rows are evicted in cursor order while the room left under the cap is below 50 MiB, for
		// example 500 - 510 = -10 MiB. updateTime starts as now, so age alone can't start
		// eviction; after each deletion, though, the next row's img_cache_time lets rows older
		// than two months go too.
		while (!cursor.isAfterLast() && ((MAX_CACHE_SIZE - occupiedSize) < BUFFERED_CACHE_SIZE || (updateTime < overTimeDate))) {
			if (updateTime < overTimeDate) {
				Log.d("DownloadThread", "over time!!");
			}
			
			String url = cursor.getString(cursor.getColumnIndex("img_cache_url"));
			String path = cursor.getString(cursor.getColumnIndex("img_cache_file"));
			
			File file = new File(path);
			// The size is read before deletion, and occupiedSize drops only for files that
			// existed.
			long size = FileUtility.getSize(file);
			// if file exist, delete it. whether or not, delete the record in database
			if (file.exists()) {
				FileUtility.deleteFile(file);
				occupiedSize -= size;
				Log.d("DownloadThread","delete file -->occupiedSize =  "+ occupiedSize/1024l/1024.0f + " MB");
			}
			
			DBUtilityAP.deleteImgCacheByUrl(m_context, url);
			
			cursor.moveToNext();
			if (!cursor.isAfterLast()) {
				String timeStr = cursor.getString(cursor.getColumnIndex("img_cache_time"));
				updateTime = Long.parseLong(timeStr);
			}
		}
		
		// The running total is replaced by the real folder size. If every record was removed but
		// files remain, the whole folder is deleted and resetList makes run start a fresh pass
		// with the same URLs.
		if (cacheFolder != null) {
			occupiedSize = FileUtility.getSize(new File(cacheFolder)); // correct the occupiedSize
			if (cursor.isAfterLast() && occupiedSize > 0) {
				Log.d("DownloadThread","folder dirty, clear all!");
				FileUtility.deleteFile(new File(cacheFolder));
				resetList(urlList);
			}
		}
		
		cursor.close();
	}
}
