/*
 * Runs a pull on a pool thread and turns any runtime failure into a TKException with code -1. It
 * then posts the outcome to the callback through the main looper.
 */
package net.youmi.toolkit.android;

import java.util.HashSet;

/**
 * TKMap.pullInBackground's work for all local keys (keys null) or the given keys; the map's
 * running flag is claimed already.
 */
class PullTask implements Runnable {

	private final TKMap map;
	private final PullCallback callback;
	private final HashSet keys;

	PullTask(TKMap map, PullCallback callback) {
		this(map, callback, null);
	}

	PullTask(TKMap map, PullCallback callback, HashSet keys) {
		this.map = map;
		this.callback = callback;
		this.keys = keys;
	}

	@Override
	public void run() {
		TKException error = null;
		try {
			map.pull(false, keys);
		} catch (RuntimeException e) {
			error = new TKException(-1, e.getMessage());
		}
		// With no callback the outcome is dropped, but whatever the pull did to the map stands.
		if (callback != null) {
			// error is reassigned above, so the lambda needs this effectively final copy.
			final TKException result = error;
			TaskExecutor.post(() -> callback.done(result));
		}
	}
}
