package com.zendavel.login.common.component;

import com.zendavel.login.controller.common.ErrorHandlingContext;

/**
 * Told when a NAS login ends: event is NASLoginHandle.LOGIN_SUCCESS (50), LOGIN_FAIL (51) or
 * LOGIN_CANCEL (52). The session may be empty or null when the login did not succeed.
 */
public interface LoginEventListener {
	void loginFinished(int event, Session session, ErrorHandlingContext errorHandlingContext);
}
