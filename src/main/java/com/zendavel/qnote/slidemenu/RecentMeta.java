package com.zendavel.qnote.slidemenu;

/**
 * One recently read page as the slide menu and the recent-page widgets show it. The update time
 * is the page's p_update_time text, epoch milliseconds.
 */
public class RecentMeta {
	public int pageID = -1;
	public String pageTitle = null;
	public String pageSummary = null;
	public String pageCoverUrl = null;
	public String pageUpdateTime = null;

	public int getPageID() {
		return pageID;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public String getPageSummary() {
		return pageSummary;
	}

	public String getpageCoverUrl() {
		return pageCoverUrl;
	}

	public String getPageUpdateTime() {
		return pageUpdateTime;
	}
}
