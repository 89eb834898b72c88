package com.zendavel.qnote.api.model;

import java.io.InputStream;

/**
 * The file of a page, as the open stream of page/item-N/file.
 */
public class GetPageFileOutput {
	private InputStream stream;

	public GetPageFileOutput(InputStream stream) {
		this.stream = stream;
	}
}
