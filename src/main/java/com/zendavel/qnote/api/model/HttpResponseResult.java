package com.zendavel.qnote.api.model;

/**
 * One HTTP reply as text. status is the HTTP code, or -2 when no connection could be made (the
 * content then holds the error).
 */
public class HttpResponseResult {
	private int status;
	private String content;

	public HttpResponseResult(int status, String content) {
		this.status = status;
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "HttpResponseResult [status=" + status + ", content=" + content + "]";
	}
}
