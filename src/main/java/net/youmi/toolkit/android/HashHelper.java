/*
 * Turns any string key into a fixed-length name from the MD5 digest of its UTF-8 bytes.
 */
package net.youmi.toolkit.android;

import java.security.MessageDigest;

class HashHelper {

	/**
	 * The key's MD5 digest as 32 lower-case hex digits, fit for a file name.
	 */
	static String hash(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes sign-extending, so each byte always gives
				// two digits; -1 gives ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
