/*
 * Downloads one attachment URL into a folder on external storage while a cancellable progress
 * dialog shows the percent done, then reports the outcome. onPreExecute builds the dialog on the
 * UI thread. doInBackground checks storage, free space and whether the URL already names a device
 * path, then streams the body to disk. onPostExecute turns the status field into a message. The
 * status, path and isDownload fields carry state between the two threads, and the result goes to
 * doneHandler as a Bundle when one was given, otherwise into an alert dialog.
 */
package com.zendavel.qnote.bookview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.tablet.R;
import com.zendavel.qnote.utility.AttachUtility;
import com.zendavel.qnote.utility.VersionUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class AttachDownloadMachine extends AsyncTask<String, String, String>
{
	Context m_context;
	private ProgressDialog pDialog;
	/**
	 * Volatile because the Cancel button writes it on the UI thread while the copy loop reads it
	 * on the worker thread.
	 */
	private volatile boolean isDownload = false;
	private final String dlFolder = "/Qnotes/localfolder";
	/**
	 * Local file path of the download, reported in the OK message and in the Handler bundle;
	 * emptied when the target would land outside the download folder.
	 */
	String path = "";
	// -1 error, 0 done, 1 no storage, 2 not enough space, 3 cancelled, 4 file already local
	int status = AttachUtility.DL_STATUS_UNKNOWN;
	/**
	 * Expected size in bytes, compared with the folder's free space before any network access.
	 */
	int size = 0;
	/**
	 * Name the file is saved under; doInBackground later overwrites it with its URL-encoded form
	 * to build the request URL.
	 */
	String fileName = "";
	/**
	 * When set, onPostExecute sends its result here instead of showing a dialog.
	 */
	private  Handler doneHandler = null; 
	
	public AttachDownloadMachine(Context context,int size,String fileName)
	{
		m_context = context;
		this.size = size;
		this.fileName = fileName;
	}
	
	public AttachDownloadMachine(Context context,int size,String fileName, Handler doneHandler)
	{
		m_context = context;
		this.size = size;
		this.fileName = fileName;
		this.doneHandler = doneHandler;
	}
	
	/**
	 * f_url[0] is the attachment URL. Every exit records its outcome in status and returns null,
	 * so onPostExecute reads status, not the result. A URL starting with the first segment of the
	 * storage root counts as already on the device: for a root of "/storage/emulated/0", split
	 * gives ["", "storage", ...], so "/storage/..." is not downloaded.
	 */
	@Override
	protected String doInBackground(String... f_url)
	{
		Log.v("AttachDownloadMachine","f_url[0]:"+f_url[0]);

		String[] rootpath = null;
		File RootFolder = Environment.getExternalStorageDirectory();
		if(RootFolder!=null){
			String path = Environment.getExternalStorageDirectory().toString();
			rootpath = path.split("/");
		}

		if( !Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
		{
			File SDCard = Environment.getExternalStorageDirectory();
			// File normalizes the repeated separator, so this is the localfolder directory under
			// the storage root.
			File folder = new File(SDCard.getPath() + "/"+"/Qnotes/localfolder"); 
			if(!folder.exists())
				folder.mkdirs();
			if(folder.exists())
			{
				// getFreeSpace is in bytes, so a size above it stops before any download starts.
				if(folder.getFreeSpace()<size)
					status = AttachUtility.DL_STATUS_NO_FREE_SPACE;
				else
				{
					if(rootpath[1]!=null)
					{
						if(f_url[0].startsWith("/"+rootpath[1]))
						{
							status = AttachUtility.DL_STATUS_EXISTS_ON_DEVICE;
							return null;
						}
					}
				
					int startIdx = f_url[0].lastIndexOf("/")+1;
					int endIdx = f_url[0].length();
					if(f_url[0].lastIndexOf("?")>0)
						endIdx = f_url[0].lastIndexOf("?");
					
					path = folder.getPath()+"/"+fileName;
	
					File file = new File(path);
					// The canonical check rejects a name such as "../x" that resolves outside the
					// folder. status stays unknown, which onPostExecute shows as an error.
					if(!isInsideFolder(folder, file)){
						path = "";
						return null;
					}
					if(file.exists()){
						FileUtility.deleteFile(file);
					}
						
					 InputStream input = null;
					 OutputStream output = null;
					 URLConnection conection = null;
					 try {  
						String NSversion = VersionUtility.getNoteStationVer(m_context);
						VersionUtility.versionCompare(NSversion,"2.0.0");
						// URLEncoder uses form encoding, where a space becomes "+". Swapping that
						// for "%20" makes "my file.pdf" into "my%20file.pdf", which fits a URL
						// path.
						fileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
						f_url[0] = f_url[0].substring(0,startIdx)+fileName+f_url[0].substring(endIdx);							
						  
						URL url = new URL(f_url[0]);  
						conection=url.openConnection();  
						conection.connect();
						// The content length is the percent's denominator: 512 of 2048 bytes
						// publishes "25".
						int lenghtOfFile = conection.getContentLength();
						 
						input = new BufferedInputStream(url.openStream(), 8192);  
						output = new FileOutputStream(path);  
						
						byte data[] = new byte[1024];
						long total = 0;
						int count = 0;
						isDownload = true;
						// read runs before isDownload is tested, so after Cancel the chunk just
						// read is dropped, not written.
						while ((count = input.read(data)) != -1 && isDownload) 
						{
							total += count;
							publishProgress(""+(int)((total*100)/lenghtOfFile));
							output.write(data, 0, count);
						}
						
						output.flush();
						output.close();  
						input.close();
						
						// A cleared flag means the user cancelled, so the partial file is deleted.
						if(isDownload)
							status = AttachUtility.DL_STATUS_OK;
						else
						{
							status = AttachUtility.DL_STATUS_CANCEL;
							if(file.exists()){
								FileUtility.deleteFile(file);
							}						
						}
					 } catch (Exception e) {  
						 e.printStackTrace();  
						 Log.e("Error: ", String.valueOf(e.getMessage()));  
					 } finally {
						 // Closing again here releases the streams on the exception path too; a
						 // second close of a closed stream does nothing.
						 try { if (output != null) output.close(); } catch (IOException ignored) {}
						 try { if (input != null) input.close(); } catch (IOException ignored) {}
						 if (conection instanceof HttpURLConnection) ((HttpURLConnection) conection).disconnect();
					 } 
				}
			}
			else
				status = AttachUtility.DL_STATUS_NO_FREE_SPACE;
		}
		else
			status = AttachUtility.DL_STATUS_NO_SD;
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
	 * such as "localfolder2" from matching "localfolder". An IOException while resolving counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// The dialog ignores back and outside taps, so its Cancel button, which only clears
		// isDownload and dismisses, is the one way to stop.
		pDialog = new ProgressDialog(m_context);
		pDialog.setMessage(m_context.getResources().getString(R.string.attach_download_wait));
		pDialog.setIndeterminate(false);
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.setButton(DialogInterface.BUTTON_NEGATIVE,m_context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						isDownload = false;
						dialog.dismiss();
					}
		});
		pDialog.show();			
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		// Runs on the UI thread. status picks the message, and DL_STATUS_OK appends the saved
		// path; a status with no case leaves msg empty.
		pDialog.dismiss();
		
		String msg = "";
		switch(status)
		{
			case AttachUtility.DL_STATUS_OK:
				msg = m_context.getResources().getString(R.string.attach_download_ok)+"\n"+path;
				break;
			case AttachUtility.DL_STATUS_UNKNOWN:
				msg = m_context.getResources().getString(R.string.attach_download_error);
				break;
			case AttachUtility.DL_STATUS_NO_SD:
				msg = m_context.getResources().getString(R.string.no_sdcard_for_camera_title);
				break;
			case AttachUtility.DL_STATUS_NO_FREE_SPACE:
				msg = m_context.getResources().getString(R.string.sdcard_space_not_enough);
				break;
			case AttachUtility.DL_STATUS_CANCEL:
				msg = m_context.getResources().getString(R.string.attach_download_cancel);
				break;
			case AttachUtility.DL_STATUS_EXISTS_ON_DEVICE:
				msg = m_context.getResources().getString(R.string.attach_file_exists);
				break;
		}
		// The receiver reads the status code, the message text and the local path under these
		// three keys.
		if(doneHandler != null) {
			Message message = new Message();
			Bundle bundle = new Bundle();
	        bundle.putInt("dl_status", status);
	        bundle.putString("dl_msg", msg);
	        bundle.putString("dl_local_path", path);
	        message.setData(bundle);
	        this.doneHandler.sendMessage(message);
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.attach_function_title));
			dialog.setMessage(msg);
			// The exact class names are compared, so only TabletMainActivity itself, not a
			// subclass, gets the extra button that opens the downloads list.
			if(  m_context.getClass().getName().equals(TabletMainActivity.class.getName()) ) {
				dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){					
					}
				});
				dialog.setNegativeButton(m_context.getResources().getString(R.string.view_downloads), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						if( AttachDownloadMachine.this.m_context instanceof TabletMainActivity ) {
							((TabletMainActivity)(AttachDownloadMachine.this.m_context)).showFileList();
							((TabletMainActivity)(AttachDownloadMachine.this.m_context)).onBackPressed();
						}
					}
				});
			} else {
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
			dialog.show();
		}
	}
	
	@Override
	protected void onProgressUpdate(String... progress) 
	{
		// Each value is a whole percentage from publishProgress, matching setMax(100).
		pDialog.setProgress(Integer.parseInt(progress[0]));
	}
}
