package com.zendavel.qnote.slidemenu;

import android.content.Context;
import android.database.Cursor;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qnote.DataBase.DBUtilityAP;

import java.util.ArrayList;
import java.util.List;

public class RecentUtility {
	/** The slide menu has five indicator dots, one per recent page. */
	private static final int MAX_RECENT = 5;

	/**
	 * The pages of this setting that were read most recently, newest first, at most five.
	 * Pages of the system book are left out by the query.
	 */
	public static List<RecentMeta> getRecentPageList(Context context, int settingID) {
		List<RecentMeta> list = new ArrayList<RecentMeta>();
		Cursor cur = DBUtilityAP.queryPageCursorByReadTime(context, settingID);
		for (cur.moveToFirst(); !cur.isAfterLast() && list.size() < MAX_RECENT; cur.moveToNext()) {
			RecentMeta meta = new RecentMeta();
			meta.pageID = cur.getInt(cur.getColumnIndex("cp_id"));
			meta.pageTitle = cur.getString(cur.getColumnIndex("page_name"));
			meta.pageSummary = cur.getString(cur.getColumnIndex("p_summary"));
			meta.pageCoverUrl = cur.getString(cur.getColumnIndex("p_cover_url"));
			meta.pageUpdateTime = cur.getString(cur.getColumnIndex("p_update_time"));
			list.add(meta);
		}
		cur.close();
		DebugLog.log("RecentUtility: " + list.size() + " recent pages");
		return list;
	}
}
