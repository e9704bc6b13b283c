/*
 * Checked exception for failed toolkit requests; getErrorMessage builds the message text for a
 * given status code.
 */
package net.youmi.toolkit.android;

/**
 * A failed request to the toolkit server: a non-zero status (code) or no readable answer (-1).
 */
public class TKException extends Exception {

	public TKException(int code, String message) {
		super(message);
	}

	public static String getErrorMessage(int code) {
		return "The toolkit server answered status " + code + ".";
	}
}
