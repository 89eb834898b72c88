// Stand-in for the cloud relay tunnel, which can't be had here: a reference-counted singleton that opens no tunnel.
package com.zendavel.common.connectivity;

public class TutkTunnelWrapper {

	private static TutkTunnelWrapper instance;
	private static int mReferenceCount = 0;

	public static synchronized TutkTunnelWrapper acquireSingletonObject() {
		if (instance == null) {
			instance = new TutkTunnelWrapper();
		}
		mReferenceCount++;
		return instance;
	}

	public static synchronized void releaseSingletonObject() {
		if (mReferenceCount > 0) {
			mReferenceCount--;
		}
	}

	public static synchronized int getmReferenceCount() {
		return mReferenceCount;
	}

	/** Maps a local port to the remote one through the relay; none can be opened, so 0 (failure). */
	public int add(String vlinkId, int remotePort) {
		return 0;
	}

	public void reconnect(String vlinkId) {
	}
}
