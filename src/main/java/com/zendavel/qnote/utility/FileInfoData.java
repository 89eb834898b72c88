package com.zendavel.qnote.utility;

/**
 * One entry of a folder listing. size (bytes) and time (epoch milliseconds) are kept as decimal
 * strings; type is a QNoteSyncMachine2.getFileType value, or 5 for a folder.
 */
public class FileInfoData {
	private String mName;
	private String mPath;
	private String mSize;
	private String mTime;
	private int mType;

	public FileInfoData()
	{
		mName=null;
		mPath=null;
		mSize=null;
		mTime=null;
		mType=-1;
	}

	public void setName(String name){ mName=name; }

	public void setPath(String path){ mPath=path; }

	public void setSize(String size){ mSize=size; }

	public void setTime(String time){ mTime=time; }

	public void setType(int type){ mType=type; }

	public String getName(){ return mName; }

	public String getPath(){ return mPath; }

	public String getSize(){ return mSize; }

	public String getTime(){ return mTime; }

	public int getType(){ return mType; }
}
