package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;

/**
 * Hands the end of a NAS login to the app's registered handler; the last one registered wins.
 */
public class AfterLoginNas {
	private AfterLoginNasInterface mAfterLoginNasInterface = null;

	public void register(AfterLoginNasInterface afterLoginNasInterface) {
		mAfterLoginNasInterface = afterLoginNasInterface;
	}

	public void process(int event, Session session) {
		if (mAfterLoginNasInterface != null) {
			mAfterLoginNasInterface.processAfterLoginNas(event, session);
		}
	}
}
