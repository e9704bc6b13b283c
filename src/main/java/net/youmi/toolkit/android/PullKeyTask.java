/*
 * Narrows a pull to one key by wrapping it in a mutable one-element set.
 */
package net.youmi.toolkit.android;

import java.util.Collections;
import java.util.HashSet;

class PullKeyTask extends PullTask {

	PullKeyTask(TKMap map, PullCallback callback, String key) {
		super(map, callback, new HashSet(Collections.singleton(key)));
	}
}
