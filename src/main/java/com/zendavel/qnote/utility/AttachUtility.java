/*
 * Holds the bundle keys and status codes that download results travel with, and a helper that
 * opens a local file in another app through an ACTION_VIEW intent.
 */
package com.zendavel.qnote.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zendavel.qnote.tablet.R;

import java.io.File;

public class AttachUtility {
	/**
	 * Keys for the Bundle that download tasks send back. DL_STATUS_UNKNOWN is the value readers
	 * use when the status key is missing.
	 */
	public static final String		DL_STATUS				= "dl_status";
	public static final String		DL_MSG					= "dl_msg";
	public static final String		DL_LOCAL_PATH			= "dl_local_path";
	public static final int			DL_STATUS_UNKNOWN		= -1;
	public static final int			DL_STATUS_OK			= 0;
	public static final int			DL_STATUS_NO_SD			= 1;
	public static final int			DL_STATUS_NO_FREE_SPACE	= 2;
	public static final int         DL_STATUS_CANCEL        = 3;
	public static final int         DL_STATUS_EXISTS_ON_DEVICE    = 4;
	
    /**
     * fileExt must be non-null, since equalsIgnoreCase is called on it, and path is treated as a
     * local file path. Old and new Office extensions share one type. Any other extension becomes
     * "application/" plus the extension, so "zip" gives application/zip. FLAG_ACTIVITY_NEW_TASK
     * lets a non-Activity context start the viewer.
     */
    public static void startAnotherApp(Context m_context,String path,String fileExt){
		Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
        if(fileExt.equalsIgnoreCase("pdf")){
        	intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
        } else if(fileExt.equalsIgnoreCase("docx") || fileExt.equalsIgnoreCase("doc"))
        	intent.setDataAndType(Uri.fromFile(new File(path)), "application/msword");
        else if(fileExt.equalsIgnoreCase("pptx") || fileExt.equalsIgnoreCase("ppt"))
        	intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.ms-powerpoint");
        else if(fileExt.equalsIgnoreCase("xlsx") || fileExt.equalsIgnoreCase("xls"))
        	intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.ms-excel");
        else
        	intent.setDataAndType(Uri.fromFile(new File(path)), "application/"+fileExt);
        // If no installed app handles the type, a toast is shown instead of letting the exception
        // propagate.
        try{
        	m_context.startActivity(intent);
        }catch(ActivityNotFoundException e){
        	Toast.makeText(m_context, R.string.no_app_view, Toast.LENGTH_SHORT).show();
        }		
    }
	
	
}
