/*
 * Passes a caller's key set unchanged to the general pull task.
 */
package net.youmi.toolkit.android;

import java.util.HashSet;

class PullKeysTask extends PullTask {

	PullKeysTask(TKMap map, PullCallback callback, HashSet keys) {
		super(map, callback, keys);
	}
}
