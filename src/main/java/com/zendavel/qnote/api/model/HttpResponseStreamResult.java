package com.zendavel.qnote.api.model;

import java.io.InputStream;

/**
 * One HTTP reply as a stream. status is the HTTP code, or -2 when no connection could be made (the
 * content is then null). The reader closes the stream.
 */
public class HttpResponseStreamResult {
	private int status;
	private InputStream content;

	public HttpResponseStreamResult(int status, InputStream content) {
		this.status = status;
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public InputStream getContent() {
		return content;
	}
}
