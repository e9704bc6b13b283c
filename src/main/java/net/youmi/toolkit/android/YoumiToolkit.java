/*
 * Holds the process-wide context and a number sum that keeps whole values as long.
 */
package net.youmi.toolkit.android;

import android.content.Context;

public class YoumiToolkit {

	/**
	 * Set by the app's start; requests read the server's address through it.
	 */
	public static Context context;

	/**
	 * Whole numbers stay whole, e.g. 1 + 2 gives 3L; any other number gives a double.
	 */
	static Number add(Number a, Number b) {
		if (isWhole(a) && isWhole(b)) {
			return Long.valueOf(a.longValue() + b.longValue());
		}
		// Mixed or fractional inputs land here; 5 + 0.5 gives 5.5. A Float or a BigInteger also
		// counts as not whole, so it too gives a double.
		return Double.valueOf(a.doubleValue() + b.doubleValue());
	}

	/**
	 * Only the boxed integer types up to Long count as whole.
	 */
	private static boolean isWhole(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short
				|| n instanceof Byte;
	}
}
