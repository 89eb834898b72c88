/*
 * Posts sid and lang as form fields to api/v1/user/lang and returns a status message that carries
 * no data. A transport status of -2 comes back with the response body as its text. Otherwise the
 * body is parsed as JSON and prepareResponse sets the status, and a body that is not valid JSON
 * gives -1 with the exception text.
 */
package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server which language the user reads.
 */
public class LangApi extends BaseApi {

	public LangApi(String host) {
		super(host);
	}

	public ReturnMessage<?> setLang(String sid, String lang) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("lang", lang);
		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/lang"), params);
		if (response.getStatus() == -2) {
			return new ReturnMessage<Object>(response.getStatus(), response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				ReturnMessage<Object> message = prepareResponse(obj);
				return message;
			} catch (JSONException e) {
				e.printStackTrace();
				return new ReturnMessage<Object>(-1, e.toString());
			}
		}
	}
}
