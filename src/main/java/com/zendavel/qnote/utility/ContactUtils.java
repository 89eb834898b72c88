/*
 * Exports the contact behind a data URI as a vCard file. It first looks up the contact's lookup
 * key, then opens the contact's vCard stream through ContactsContract, reads all of it and writes
 * it to Contacts.vcf on external storage, replacing any earlier export. The path of that file is
 * returned, or null when the stream gives no bytes.
 */
package com.zendavel.qnote.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactUtils {
	/**
	 * Queries only the LOOKUP_KEY column and returns the value from the first row. This expects
	 * the query to return a cursor with at least one row.
	 */
	private static String getContactLookup(Context context , Uri dataUri){
		String[] PROJECTION = new String[] {
		        ContactsContract.Contacts.LOOKUP_KEY
		    };
		ContentResolver resolver = context.getContentResolver();
	    Cursor cursor = resolver.query(dataUri, PROJECTION, null, null, null);
	    try {
	        cursor.moveToFirst();
	        return cursor.getString(0);
	    } finally {
	        cursor.close();
	    }
	}
	public static String createVCard(Context context , Uri dataUri) throws IOException{
		String FilePath=null;
		ContentResolver cr=context.getContentResolver();
		AssetFileDescriptor fd=cr.openAssetFileDescriptor(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, getContactLookup(context,dataUri)), "r");
		try {
		FileInputStream fis=fd.createInputStream();
		try {
		// The buffer is sized from the declared length and filled by reading until full or end of stream.
		byte[] buf=new byte[(int)fd.getDeclaredLength()];
		int total=0;
		int n;
		// The loop ends when the buffer is full or when read returns 0 or -1.
		while(total<buf.length && (n=fis.read(buf,total,buf.length-total))>0){
			total+=n;
		}
		if(total>0){
			// The bytes are decoded and then encoded again with the platform default charset.
			String vCard=new String(buf,0,total);
			String vfile="Contacts.vcf";
			FilePath=Environment.getExternalStorageDirectory().toString()+File.separator+vfile;
			// Passing false overwrites any existing Contacts.vcf instead of appending to it.
			FileOutputStream mFileOutputStream = new FileOutputStream(FilePath, false);
			try {
				mFileOutputStream.write(vCard.getBytes());
			} finally {
				mFileOutputStream.close();
			}
		}
		} finally {
			fis.close();
		}
		} finally {
			fd.close();
		}
		
		
		// Stays null when nothing was read, because the file is only written when total is greater
		// than 0.
		return FilePath;
	}
}
