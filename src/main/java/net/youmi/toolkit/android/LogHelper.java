/*
 * Thin wrappers that write to Android's log under one shared tag, unless warn is given another.
 */
package net.youmi.toolkit.android;

import android.util.Log;

class LogHelper {

	static final String TAG = "YoumiToolkit";

	static void info(String msg) {
		Log.i(TAG, msg);
	}

	static void debug(String msg) {
		Log.d(TAG, msg);
	}

	static void warn(String msg) {
		warn(TAG, msg);
	}

	static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}
}
