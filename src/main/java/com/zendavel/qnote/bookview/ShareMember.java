package com.zendavel.qnote.bookview;

/**
 * One row of the book share dialog: a member, and the access level (index into ShareAdapter's
 * none/read-only/edit/share labels) it had when the dialog opened (oriPos) and now (newPos).
 */
public class ShareMember {
	public String memberName = null;
	public int uid = -1;
	public int oriPos = 0;
	public int newPos = 0;
}
