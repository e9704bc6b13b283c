/*
 * One cached thread pool serves the whole process: idle threads are reused and new ones are made
 * when all are busy.
 */
package net.youmi.toolkit.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the background forms' tasks off the main thread; post hands their results back to it.
 */
class TaskExecutor {

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	static void execute(Runnable task) {
		executor.execute(task);
	}

	static void post(Runnable result) {
		// Each call makes a Handler on the main looper. Results run on the main thread in posting
		// order, once that looper gets to them.
		new Handler(Looper.getMainLooper()).post(result);
	}
}
