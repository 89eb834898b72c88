/*
 * Sends the device's current locale to the server as a language setting, off the UI thread. The
 * constructor converts the default locale with LocaleUtility.getNotestationLang and URL-encodes it
 * as UTF-8. doInBackground then passes it, with the session id from getUser_2, to LangApi.setLang.
 */
package com.zendavel.qnote.locale;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.api.LangApi;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.LocaleUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class LocaleChangeAsyncTask extends AsyncTask<String, Object, Object> {

	private Context context = null;
	private GlobalSettingsApplication loginInfo = null;
	private String localeString = null;
	
    public LocaleChangeAsyncTask(Context ctx, GlobalSettingsApplication ls) {
    	context = ctx;
    	loginInfo = ls;
    	localeString = LocaleUtility.getNotestationLang(Locale.getDefault().toString());
    	Log.v("LocaleChangeAsyncTask", localeString);
    	
    	try {
			// Java always supports UTF-8, so the catch only prints a trace, and localeString then
			// keeps its unencoded value.
			localeString = URLEncoder.encode(localeString, "UTF-8");
			Log.v("LocaleChangeAsyncTask", localeString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	protected Object doInBackground(String... params) {
		// With no user session there is no sid to send, so the task does nothing.
		if(loginInfo == null || loginInfo.getUser_2() == null)
			return null;
		
		if(loginInfo.getUseSSL().equals("1"))
			HttpUtil.setSSL_port(loginInfo.getPortNum());
		LangApi api = new LangApi(loginInfo.getHost());
		api.setLang(loginInfo.getUser_2().getSid(), localeString);
		return null;
	}

}
