/*
 * Pairs a co-author's name with a share type number through plain accessors; until set, the name
 * is null and shareType is 0.
 */
package com.zendavel.qnote.api.model;

/**
 * A book co-author. user_name is the server's login_id.
 */
public class CoAuthor {
	private String user_name;
	private int shareType;

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}
}
