package com.fenlevo.android.download;

/**
 * Checked failure of a download; the specific cases extend it.
 */
public class DownloadException extends Exception {
	/**
	 * Exception is Serializable, so the serial version is fixed.
	 */
	private static final long serialVersionUID = 1L;

	public DownloadException(String message) {
		super(message);
	}
}
