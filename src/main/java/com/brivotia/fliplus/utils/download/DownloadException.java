package com.brivotia.fliplus.utils.download;

import java.io.IOException;

/**
 * A failed transfer step carrying one of the DownloadCodeConstants codes. It is an IOException so
 * that upload handlers can throw it from inside OkHttp's RequestBody.
 */
public class DownloadException extends IOException {

	private final int code;

	public DownloadException(int code, String message) {
		super(message);
		this.code = code;
	}

	public DownloadException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
