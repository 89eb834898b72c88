package com.zendavel.login.common.component;

/**
 * One candidate address for a login attempt. connectIPType tells where the address came from
 * (0 host, 1 LAN IP, 2 WAN IP, 3 cloud name, 4 CloudLink, 5 CloudLinkRetry, 7 DDNS); portType
 * which port it uses (1 internal, 2 external, 3 tunnel). pingTime is the reachability time in
 * ms, -1 when not reachable or not pinged. oneTry marks an address that is tried even when it
 * was tried before.
 */
public class IPInfoItem {
	private String mAddress = "";
	private String mPort = "";
	private int mPingTime = -1;
	private int mConnectIPType = 0;
	private int mPortType = 1;
	private boolean mOneTry = false;
	private boolean mIsLastConnectInfo = false;

	/**
	 * An empty address: the caller leaves the choice of address to the login code.
	 */
	public IPInfoItem() {
	}

	public IPInfoItem(IPInfoItem item) {
		if (item != null) {
			mAddress = item.mAddress;
			mPort = item.mPort;
			mPingTime = item.mPingTime;
			mConnectIPType = item.mConnectIPType;
			mPortType = item.mPortType;
			mOneTry = item.mOneTry;
			mIsLastConnectInfo = item.mIsLastConnectInfo;
		}
	}

	public IPInfoItem(String address, String port, int pingTime, int connectIPType, int portType, boolean oneTry) {
		mAddress = (address == null) ? "" : address;
		mPort = (port == null) ? "" : port;
		mPingTime = pingTime;
		mConnectIPType = connectIPType;
		mPortType = portType;
		mOneTry = oneTry;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getPort() {
		return mPort;
	}

	public void setPort(int portType, String port) {
		mPortType = portType;
		mPort = (port == null) ? "" : port;
	}

	public int getConnectIPType() {
		return mConnectIPType;
	}

	public int getPorttype() {
		return mPortType;
	}

	public void setPorttype(int portType) {
		mPortType = portType;
	}

	public boolean getOneTry() {
		return mOneTry;
	}

	public int getPingTime() {
		return mPingTime;
	}

	public void setPingTime(int pingTime) {
		mPingTime = pingTime;
	}

	public boolean getIsLastConnectInfo() {
		return mIsLastConnectInfo;
	}

	public void setIsLastConnectInfo(boolean isLastConnectInfo) {
		mIsLastConnectInfo = isLastConnectInfo;
	}
}
