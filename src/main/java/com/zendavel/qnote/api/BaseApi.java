/*
 * Holds the shared base URL and a date format for API subclasses, builds request URLs and copies
 * the common status, message and optional version fields from a JSON reply into a ReturnMessage.
 */
package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.ReturnMessage;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class BaseApi {
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected String API_SERVER;
	
	public BaseApi(String serverurl) {
		this.API_SERVER = serverurl;
	}
	
	protected <T> ReturnMessage<T> prepareResponse(JSONObject obj) {
		ReturnMessage<T> ret = new ReturnMessage<T>();
		ret.setStatus(obj.optInt("status"));
		ret.setMessage(obj.optString("message"));
		if (!obj.isNull("ver")) {
			ret.setVer(obj.optInt("ver"));
		}		
		return ret;
	}
	
	/**
	 * The path is appended as is with no separator, so the base must already end with one; a null
	 * base becomes the text "null" through String.valueOf.
	 */
	protected String getUrl(String path) {
		return new StringBuilder(String.valueOf(API_SERVER)).append(path).toString();
	}

}
