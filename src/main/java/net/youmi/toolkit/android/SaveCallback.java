/*
 * Declares the single method through which a background save reports its outcome.
 */
package net.youmi.toolkit.android;

/**
 * Told on the main thread when TKMap.saveInBackground has finished; the exception is null when the
 * server answered status 0.
 */
public interface SaveCallback {
	void done(TKException exception);
}
