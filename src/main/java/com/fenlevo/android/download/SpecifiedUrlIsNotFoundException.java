package com.fenlevo.android.download;

/**
 * DownloadException subtype with only a message, so callers can catch it separately.
 */
public class SpecifiedUrlIsNotFoundException extends DownloadException {
	private static final long serialVersionUID = 1L;

	public SpecifiedUrlIsNotFoundException(String message) {
		super(message);
	}
}
