package com.fenlevo.android.download;

/**
 * DownloadException subtype with a message, so callers can catch it on its own.
 */
public class NoMemoryException extends DownloadException {
	private static final long serialVersionUID = 1L;

	public NoMemoryException(String message) {
		super(message);
	}
}
