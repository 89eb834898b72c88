package com.zendavel.login.common.component;

/**
 * Progress reports from a running login, called on the login thread.
 */
public interface LoginStatusListener {
	/**
	 * The address or route now being tried.
	 */
	void notifyConnectionTypeChange(String connectionType);

	void showInformationInToast(String message);
}
