/*
 * DownloadException subtype with a message, so callers can catch it on its own.
 */
package com.fenlevo.android.download;

public class FileAlreadyExistException extends DownloadException {
	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String message) {
		super(message);
	}
}
