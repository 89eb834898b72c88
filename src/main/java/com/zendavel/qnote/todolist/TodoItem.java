package com.zendavel.qnote.todolist;

/**
 * One row of the todo list. isComplete is kept as the stored text, where "1" means done.
 */
public class TodoItem {
	private int mId;
	private int mPageId;
	private String mDescription;
	private String mIsComplete;
	private long mStartTime;
	private long mEndTime;
	private String mTaskID;

	public TodoItem(int id, int pageId, String description, String isComplete, long startTime, long endTime, String taskID) {
		mId = id;
		mPageId = pageId;
		mDescription = description;
		mIsComplete = isComplete;
		mStartTime = startTime;
		mEndTime = endTime;
		mTaskID = taskID;
	}

	public int getId(){ return mId; }

	public int getPageId(){ return mPageId; }

	public String getDescription(){ return mDescription; }

	public String getTaskID(){ return mTaskID; }

	/**
	 * Only the exact text "1" counts as done, so null, "0" or " 1" all read as not complete.
	 * equals is called on the literal, so a null never throws.
	 */
	public boolean isComplete(){ return "1".equals(mIsComplete); }

	/**
	 * The text is stored as given, so setComplete("true") leaves isComplete() false.
	 */
	public void setComplete(String isComplete){ mIsComplete = isComplete; }
}
