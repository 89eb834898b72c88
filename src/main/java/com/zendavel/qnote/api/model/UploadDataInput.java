package com.zendavel.qnote.api.model;

import java.util.HashMap;

/**
 * Form fields of one sync/upload; subclasses fill them.
 */
public class UploadDataInput {
	protected HashMap<String, Object> params = new HashMap<String, Object>();

	public HashMap<String, Object> getParams() {
		return params;
	}
}
