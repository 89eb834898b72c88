package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;

/**
 * What the app does once a NAS login has ended; event is 50 (success), 51 (failure) or 52
 * (cancelled).
 */
public interface AfterLoginNasInterface {
	void processAfterLoginNas(int event, Session session);
}
