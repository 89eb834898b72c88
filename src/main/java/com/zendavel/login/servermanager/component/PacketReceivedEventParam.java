package com.zendavel.login.servermanager.component;

/**
 * One received UDP packet: its bytes and the sender's address in InetAddress.toString() form
 * ("name/1.2.3.4" or "/1.2.3.4"; the address is the part after "/").
 */
public class PacketReceivedEventParam {
	private byte[] mData;
	private String mLocalAddress;

	public PacketReceivedEventParam(byte[] data, String localAddress) {
		mData = data;
		mLocalAddress = localAddress;
	}

	public byte[] getByteArrayData() {
		return mData;
	}

	public String getLocalAddress() {
		return mLocalAddress;
	}
}
