package com.fenlevo.android.download;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs download tasks on a few background threads at a time, which end once idle; the listener
 * callbacks of every task are delivered on the thread of the Handler given here, one after another.
 */
public class DownloadManager {
	private static final int MAX_RUNNING_TASKS = 3;

	private final Handler mHandler;
	private final ThreadPoolExecutor mExecutor;

	public DownloadManager(Context context, Handler handler) {
		mHandler = handler;
		// Core equals max, so at most 3 tasks run at once. Further tasks wait in the unbounded
		// queue rather than being refused.
		mExecutor = new ThreadPoolExecutor(MAX_RUNNING_TASKS, MAX_RUNNING_TASKS, 1, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Even core threads end after 1 second idle, so an idle manager holds no threads.
		mExecutor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Queues the task; it starts as soon as one of the threads is free.
	 */
	public void addTask(final DownloadTask task) {
		post(new Runnable() {
			@Override
			public void run() {
				// Posted before execute, so on the Handler's thread queuedTask always comes before
				// this task's preDownload.
				task.getListener().queuedTask(task);
			}
		});
		mExecutor.execute(task);
	}

	/**
	 * Hands a listener callback to the Handler's thread.
	 */
	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
