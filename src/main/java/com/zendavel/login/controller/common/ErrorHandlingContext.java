package com.zendavel.login.controller.common;

import com.zendavel.common.connectivity.VlinkController;
import com.zendavel.login.common.component.LoginStatusListener;

import java.net.HttpURLConnection;

/**
 * State shared between a login attempt and whoever started it: the error code of the last step
 * (0 ok, 2 connect failure, 3 wrong user name or password, 41 untrusted certificate, ...), the
 * cancel and break flags, the connection in progress so that cancel() can drop it, and the
 * progress listener.
 */
public class ErrorHandlingContext {
	private volatile int mErrorCode = 0;
	private volatile boolean mCancelled = false;
	private volatile boolean mBreakFlag = false;
	private volatile HttpURLConnection mHttpUrlConnection = null;
	private VlinkController mVlinkController = null;
	private LoginStatusListener mLoginStatusListener = null;
	private long mLoginProcessTime = 0;

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Marks the attempt cancelled, tells the address loop to stop, and disconnects the connection
	 * in progress so that a blocked read returns. May be called from any thread.
	 */
	public void cancel() {
		mCancelled = true;
		mBreakFlag = true;
		HttpURLConnection connection = mHttpUrlConnection;
		mHttpUrlConnection = null;
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void resetCancel() {
		mCancelled = false;
	}

	/**
	 * Clears the error code only; a pending cancel stays.
	 */
	public void reset() {
		mErrorCode = 0;
	}

	public void setBreakFlag(boolean breakFlag) {
		mBreakFlag = breakFlag;
	}

	public boolean getBreakFlag() {
		return mBreakFlag;
	}

	public void setHttpUrlConnection(HttpURLConnection connection) {
		mHttpUrlConnection = connection;
	}

	public void setVlinkController(VlinkController vlinkController) {
		mVlinkController = vlinkController;
	}

	public void setLoginStatusListener(LoginStatusListener listener) {
		mLoginStatusListener = listener;
	}

	public LoginStatusListener getLoginStatusListener() {
		return mLoginStatusListener;
	}

	public void setLoginProcessTime(long time) {
		mLoginProcessTime = time;
	}

	public long getLoginProcessTime() {
		return mLoginProcessTime;
	}
}
