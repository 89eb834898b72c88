/*
 * Holds the name, LAN address, configured flag, four port numbers, MAC list, preamble and model
 * name of one NAS found by the search. Every field is set once in the constructor, and there are
 * no setters, so the values stay as they were when the object was built.
 */
package com.zendavel.login.vo;

import java.util.ArrayList;

/**
 * One NAS found by the LAN search, as read from its discovery reply.
 */
public class ServerDeviceItem {
	private String mServerName;
	private String mLocalAddress;
	private boolean mIsConfigured;
	private int mAdminPortNumber;
	private int mAdminPortNumberSSL;
	private int mAdminWebPortNumber;
	private int mAdminWebPortNumberSSL;
	private ArrayList<byte[]> mMacList;
	private String mPreamble;
	private String mModelName;

	/**
	 * isConfigured is the reply's flag: 1 configured, anything else not.
	 */
	public ServerDeviceItem(String serverName, String localAddress, int isConfigured, int adminPortNumber, int adminPortNumberSSL,
			int adminWebPortNumber, int adminWebPortNumberSSL, ArrayList<byte[]> macList, String preamble, String modelName) {
		mServerName = serverName;
		mLocalAddress = localAddress;
		// Only exactly 1 counts as configured, so 0 gives false and so does 2.
		mIsConfigured = (isConfigured == 1);
		mAdminPortNumber = adminPortNumber;
		mAdminPortNumberSSL = adminPortNumberSSL;
		mAdminWebPortNumber = adminWebPortNumber;
		mAdminWebPortNumberSSL = adminWebPortNumberSSL;
		// The reference is stored as passed, not copied, so later changes the caller makes to the
		// list show up here.
		mMacList = macList;
		mPreamble = preamble;
		mModelName = modelName;
	}

	public String getServerName() {
		return mServerName;
	}

	public String getLocalAddress() {
		return mLocalAddress;
	}

	public boolean getIsConfigured() {
		return mIsConfigured;
	}

	public int getAdminPortNumber() {
		return mAdminPortNumber;
	}

	public int getAdminPortNumberSSL() {
		return mAdminPortNumberSSL;
	}

	public int getAdminWebPortNumber() {
		return mAdminWebPortNumber;
	}

	public int getAdminWebPortNumberSSL() {
		return mAdminWebPortNumberSSL;
	}

	public String getPreamble() {
		return mPreamble;
	}

	public String getModelName() {
		return mModelName;
	}
}
