/*
 * Downloads one URL into a file named mFileName inside mFilePath on whatever executor thread runs
 * it. Every listener callback is wrapped in a Runnable and passed through mManager.post, so none
 * of them runs on the download thread. A run reports preDownload first, then updateProcess once
 * per buffer written, then either finishDownload or a single errorDownload.
 */
package com.fenlevo.android.download;

import android.content.Context;

import com.fenlevo.android.storage.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One file download: fetches the URL over HTTP(S) into path/name, reporting to its listener through
 * the manager's Handler.
 */
public class DownloadTask implements Runnable {
	private static final int BUFFER_SIZE = 8192;

	private final DownloadManager mManager;
	private final String mUrl;
	private final URL mParsedUrl;
	private final String mFileName;
	private final String mFilePath;
	private final DownloadTaskListener mListener;

	public DownloadTask(Context context, DownloadManager manager, String url, String name, String path,
			DownloadTaskListener listener) throws MalformedURLException {
		mManager = manager;
		mUrl = url;
		// Parsing here makes a malformed url fail in the constructor with MalformedURLException,
		// before the task can be queued.
		mParsedUrl = new URL(url);
		mFileName = name;
		mFilePath = path;
		mListener = listener;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * The directory the file is written to.
	 */
	public String getFilePath() {
		return mFilePath;
	}

	DownloadTaskListener getListener() {
		return mListener;
	}

	@Override
	public void run() {
		mManager.post(new Runnable() {
			@Override
			public void run() {
				mListener.preDownload(DownloadTask.this);
			}
		});
		File file = new File(mFilePath, mFileName);
		HttpURLConnection connection = null;
		try {
			// An existing file is never overwritten; the check comes before any connection is
			// opened.
			if (file.exists()) {
				throw new FileAlreadyExistException(file.getAbsolutePath() + " already exists");
			}
			connection = (HttpURLConnection) mParsedUrl.openConnection();
			// Only 404 gets its own exception; other error codes surface as an IOException from
			// getInputStream.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new SpecifiedUrlIsNotFoundException(mUrl + " was not found");
			}
			// An unknown length (-1) is not checked against the free space.
			long length = connection.getContentLength();
			if (length > StorageUtils.getAvailableStorage()) {
				throw new NoMemoryException("Not enough storage for " + length + " bytes");
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				// Each read returns at most BUFFER_SIZE bytes, so a 20000 byte body gives at least
				// three updateProcess posts.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					mManager.post(new Runnable() {
						@Override
						public void run() {
							mListener.updateProcess(DownloadTask.this);
						}
					});
				}
			} finally {
				// Both streams are closed whether the copy ends or throws.
				out.close();
				in.close();
			}
			// Posted only after the streams are closed, so the file is complete when the listener
			// hears of it.
			mManager.post(new Runnable() {
				@Override
				public void run() {
					mListener.finishDownload(DownloadTask.this);
				}
			});
		} catch (DownloadException | IOException e) {
			reportError(e);
		} finally {
			// Runs on success and on failure, once a connection was opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void reportError(final Throwable error) {
		mManager.post(new Runnable() {
			@Override
			public void run() {
				mListener.errorDownload(DownloadTask.this, error);
			}
		});
	}
}
