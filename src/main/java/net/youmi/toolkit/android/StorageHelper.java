/*
 * Answers whether external storage can be written, judged only by the platform's storage state.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.os.Environment;

class StorageHelper {

	/**
	 * Whether external storage is mounted for writing.
	 */
	static boolean isWritable(Context c) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
