/*
 * Bean for a notes-server user, with getters and setters. Photo has only a setter, so nothing in
 * this class reads it back.
 */
package com.zendavel.qnote.api.model;

import org.apache.http.cookie.Cookie;

/**
 * A notes-server user. sid and cookie are only set for the logged-in user.
 */
public class User {
	/**
	 * Holds 0 until it is set.
	 */
	private int uid;
	private String user_name;
	private String photo;
	private String sid;
	/**
	 * Apache HttpClient cookie, the same type that HttpUtil.getCookie returns.
	 */
	private Cookie cookie;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public Cookie getCookie() {
		return cookie;
	}

	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}
}
