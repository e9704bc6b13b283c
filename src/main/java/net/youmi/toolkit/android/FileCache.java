/*
 * Keeps data files in a directory on external storage, one file per key, with each file named by
 * HashHelper's hash of the trimmed key. The save method writes bytes for a key, contains checks
 * that the key's file exists and is readable, and getBitmap decodes that file. A limit of -1 or
 * any non-positive value is off. maxAge is in milliseconds and maxSize is a byte total. The
 * constructor creates the directory and, when at least one limit is positive, starts a
 * CacheCleaner thread that reads cacheDir, maxSize and isExpired.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

class FileCache {

	String cacheDir = "";
	private String dirName = "";

	private long maxAge = -1;
	long maxSize = -1;

	FileCache(String dirname, long maxsize, long maxage) {
		dirName = dirname;
		// Ends with "/" so getFilePath only needs to append the file name.
		cacheDir = Environment.getExternalStorageDirectory() + "/" + dirname
				+ "/";

		maxSize = maxsize;
		maxAge = maxage;

		createDirectory();
		startCleanup();
	}

	boolean isExpired(File f) {
		if (f != null) {
			if (maxAge != -1) {
				if (maxAge > 0) {
					// maxAge 60000 with a file last modified 90000 ms ago gives 90000 > 60000, so
					// the file is expired.
					return (System.currentTimeMillis() - f.lastModified()) > maxAge;
				}
			}
		}
		return false;
	}

	private void startCleanup() {
		try {
			// The first clause is covered by the second, so a cleaner starts only when at least
			// one limit is positive, e.g. maxSize 0 and maxAge 5000.
			if (!((maxSize == -1 && maxAge == -1) || (maxSize <= 0 && maxAge <= 0))) {
				Thread thread = new Thread(new CacheCleaner(this));
				thread.start();
			}
		} catch (Exception e) {
		}
	}

	String getFilePath(String fileName) {
		return new StringBuilder(cacheDir).append(fileName).toString();
	}

	void createDirectory() {
		try {
			File dir = new File(cacheDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	boolean save(Context c, String key, byte[] data) {
		boolean ret = false;
		try {
			if (StorageHelper.isWritable(c)) {
				// A null or blank key gives a null path; the stream constructor then throws, the
				// catch swallows it, and save returns false.
				String path = getPathForKey(key);
				FileOutputStream fos = new FileOutputStream(path);
				try {
					fos.write(data);
					fos.flush();
				} finally {
					// Closes the stream even when write or flush throws; ret stays false in that
					// case.
					fos.close();
				}
				ret = true;
			}
		} catch (Exception e) {
		}

		return ret;
	}

	String encodeKey(String key) {
		String fileName = null;
		if (key != null) {
			// Trimmed first, so " a " and "a" share one file and an all-space key gives no file
			// name.
			key = key.trim();
			if (key.length() != 0) {
				fileName = HashHelper.hash(key);
			}
		}

		return fileName;
	}

	String getPathForKey(String key) {
		String fileName = encodeKey(key);
		return fileName != null ? getFilePath(fileName) : null;
	}

	boolean contains(String key) {
		String fileName = encodeKey(key);
		return fileName == null ? false : isFileReadable(fileName);
	}

	boolean isFileReadable(String fileName) {
		String path = getFilePath(fileName);
		File file = new File(path);
		return file.exists() ? file.canRead() : false;
	}

	Bitmap getBitmap(String key) {
		Bitmap b = null;
		try {
			// b stays null when the key is blank, the file is missing or decoding throws.
			b = BitmapFactory.decodeFile(getPathForKey(key));
		} catch (Exception e) {
		}

		return b;
	}

}
