/*
 * Runs a save on a pool thread and posts the outcome to the main thread. A TKException from the
 * server is kept as it is; any other runtime failure is wrapped with code -1.
 */
package net.youmi.toolkit.android;

/**
 * TKMap.saveInBackground's work; the map's running flag is claimed already.
 */
class SaveTask implements Runnable {

	private final TKMap map;
	private final SaveCallback callback;

	SaveTask(TKMap map, SaveCallback callback) {
		this.map = map;
		this.callback = callback;
	}

	@Override
	public void run() {
		TKException error = null;
		try {
			map.save(false);
		} catch (TKException e) {
			error = e;
		} catch (RuntimeException e) {
			error = new TKException(-1, e.getMessage());
		}
		if (callback != null) {
			final TKException result = error;
			TaskExecutor.post(() -> callback.done(result));
		}
	}
}
