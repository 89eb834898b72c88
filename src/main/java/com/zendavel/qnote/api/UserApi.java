/*
 * Wraps the server's user endpoints: login, logout, session lookup and user listing. Each method
 * posts a parameter map to a path built by the inherited getUrl and turns the JSON reply into a
 * ReturnMessage. All four follow the same path: a transport status of -2 is passed straight
 * through with the raw content. Otherwise the body is parsed and handed to prepareResponse, and
 * data is attached only when that status is 0. Parse failures become status -1 carrying the
 * exception text, and the sid that login stores on the User is what the other three calls take as
 * input.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.common.qtshttpapi.util.PasswordEncode;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi extends BaseApi {

	public UserApi(String domain) {
		super(domain);
	}

	/**
	 * Returns a User filled from uid, user_name, photo and sid, plus the HttpUtil cookie. Unlike
	 * the other calls, it passes an extra true argument to doPost.
	 */
	public ReturnMessage<User> login(String user_name, String password, String deviceID) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_name", user_name);
		/*
		 * encode password as qnap way
		 */
		params.put("password", PasswordEncode.ezEncode(password));
		params.put("device_id", deviceID);

		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/login"), params, true);
		ReturnMessage<User> message = null;
		// A -2 status skips JSON parsing entirely, so its content becomes the message text as it
		// came.
		if (response.getStatus() == -2) {
			message = new ReturnMessage<User>(response.getStatus(), response.getContent());
		} else {
			// the response carries the session id, so only its arrival is logged
			Log.d("UserApi", "login response received");
			try {
				JSONObject obj = new JSONObject(response.getContent());
				// prepareResponse builds the message from the reply, and the user fields below are
				// then read from the same top-level object, not a nested one.
				message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					User u = new User();
					// optInt and optString yield 0 and an empty string for absent keys, so a reply
					// without uid still produces a User with uid 0 instead of throwing.
					u.setUid(obj.optInt("uid"));
					u.setUser_name(obj.optString("user_name"));
					u.setPhoto(obj.optString("photo"));
					u.setSid(obj.optString("sid"));
					// The cookie comes from HttpUtil's static state rather than the reply body, so
					// this read has to stay after the doPost call.
					u.setCookie(HttpUtil.getCookie());
					Log.d("UserApi", "obj.optInt(uid):" + obj.optInt("uid"));
					Log.d("UserApi", "obj.optInt(user_name):" + obj.optString("user_name"));
					message.setData(u);
				}
			} catch (JSONException e) {
				Log.d("UserApi", "exception");
				// Any body that is not valid JSON ends up here and is reported as status -1 with
				// the exception text.
				message = new ReturnMessage<User>(-1, e.toString());
			}
		}
		return message;
	}

	/**
	 * Ends the session named by sid; success carries no data, only the status and message from
	 * prepareResponse.
	 */
	public ReturnMessage<Object> logout(String sid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);

		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/logout"), params);
		ReturnMessage<Object> message = null;
		if (response.getStatus() == -2) {
			message = new ReturnMessage<Object>(response.getStatus(), response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				message = prepareResponse(obj);
			} catch (JSONException e) {
				message = new ReturnMessage<Object>(-1, e.toString());
			}
		}
		return message;
	}

	/**
	 * Resolves a sid to its User with the same fields as login except the cookie, which is never
	 * set on this path.
	 */
	public ReturnMessage<User> who(String sid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);

		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/who"), params);
		ReturnMessage<User> message = null;
		if (response.getStatus() == -2) {
			message = new ReturnMessage<User>(response.getStatus(), response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					User u = new User();
					u.setUid(obj.optInt("uid"));
					u.setUser_name(obj.optString("user_name"));
					u.setPhoto(obj.optString("photo"));
					u.setSid(obj.optString("sid"));
					message.setData(u);
				}
			} catch (JSONException e) {
				message = new ReturnMessage<User>(-1, e.toString());
			}
		}
		return message;
	}

	public ReturnMessage<List<User>> list(String sid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);

		HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/list"), params);
		ReturnMessage<List<User>> message = null;
		if (response.getStatus() == -2) {
			message = new ReturnMessage<List<User>>(response.getStatus(), response.getContent());
		} else {
			try {
				JSONObject obj = new JSONObject(response.getContent());
				message = prepareResponse(obj);
				if (message.getStatus() == 0) {
					// Unlike the opt calls, getJSONArray throws when user_list is absent, so a
					// status-0 reply without the list becomes status -1 in the catch below; an
					// empty array gives an empty list.
					JSONArray array = obj.getJSONArray("user_list");
					List<User> users = new ArrayList<User>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonUserObj = array.getJSONObject(i);
						User user = this.convertGetUserList(jsonUserObj);
						users.add(user);
					}
					message.setData(users);
				}
			} catch (JSONException e) {
				message = new ReturnMessage<List<User>>(-1, e.toString());
			}
		}
		return message;
	}

	/**
	 * List entries carry only uid and user_name, so photo, sid and cookie stay at whatever User
	 * starts with.
	 */
	private User convertGetUserList(JSONObject jsonUserObj) throws JSONException {
		User user = new User();
		user.setUid(jsonUserObj.optInt("uid"));
		user.setUser_name(jsonUserObj.optString("user_name"));
		return user;
	}
}
