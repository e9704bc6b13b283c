/*
 * Declares the single method through which a background pull reports its outcome.
 */
package net.youmi.toolkit.android;

/**
 * Told on the main thread when TKMap.pullInBackground has finished; the exception is null when the
 * server's values are in the map.
 */
public interface PullCallback {
	void done(TKException exception);
}
