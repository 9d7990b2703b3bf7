/*
 * Callbacks that receive a DownloadTask at each stage: start, progress, finish, failure with its
 * cause, queuing, pause, deletion and resume.
 */
package com.fenlevo.android.download;

public interface DownloadTaskListener {
	void preDownload(DownloadTask task);
	void updateProcess(DownloadTask task);
	void finishDownload(DownloadTask task);
	void errorDownload(DownloadTask task, Throwable error);
	void queuedTask(DownloadTask task);
	void pausedDownload(DownloadTask task);
	void deletedDownload(DownloadTask task);
	void resumedDownload(DownloadTask task);
}
