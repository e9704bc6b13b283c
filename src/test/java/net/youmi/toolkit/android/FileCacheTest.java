/*
 * Robolectric tests of FileCache and CacheCleaner. They cover saving bytes by key, reading a saved
 * PNG back as a bitmap, refusing blank keys and unwritable storage, and the cleaner's age and size
 * rules. The tests pass -1 where no limit is wanted, 60000 ms as an age limit and 10 bytes as a
 * size limit. External storage is marked mounted before each test, because saving is refused
 * otherwise.
 */
package net.youmi.toolkit.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void savedBytesAreFoundByKey() throws Exception {
		FileCache cache = new FileCache("bytes", -1, -1);
		byte[] data = "cached".getBytes("UTF-8");
		assertTrue(cache.save(context, "k", data));
		assertTrue(cache.contains("k"));
		// Keys are trimmed before lookup, so " k " finds the file saved as k.
		assertTrue("keys are trimmed", cache.contains(" k "));
		assertFalse(cache.contains("other"));
		File saved = new File(cache.getPathForKey("k"));
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		// no descriptor of this process still holds the file open
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(saved.getCanonicalPath().equals(fd.getCanonicalPath()));
		}
	}

	@Test
	public void aSavedPngComesBackAsABitmap() throws Exception {
		FileCache cache = new FileCache("bitmaps", -1, -1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 3 by 2 bitmap compressed losslessly, so the decoded width can be checked.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		assertTrue(cache.save(context, "img", png.toByteArray()));
		Bitmap b = cache.getBitmap("img");
		assertNotNull(b);
		assertEquals(3, b.getWidth());
	}

	@Test
	public void blankKeysAndUnwritableStorageAreRefused() throws Exception {
		FileCache cache = new FileCache("refused", -1, -1);
		assertFalse(cache.save(context, "  ", new byte[1]));
		assertNull(cache.getPathForKey(null));
		assertFalse(cache.contains(""));
		// Read-only counts as unwritable, so the save fails and nothing is stored under k.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(cache.save(context, "k", new byte[1]));
		assertFalse(cache.contains("k"));
	}

	private static File file(FileCache cache, String name, int size, long age) throws Exception {
		// Writes straight into cacheDir, bypassing save's key hashing, so the file names stay
		// plain.
		File f = new File(cache.cacheDir, name);
		Files.write(f.toPath(), new byte[size]);
		// Back-dates the modification time by age ms, which is what the cleaner compares.
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	@Test
	public void theCleanerDeletesExpiredFiles() throws Exception {
		// With an age limit of 60000 ms, old at 120000 ms is past it and fresh at 0 ms is not.
		FileCache cache = new FileCache("expiring", -1, 60000);
		File old = file(cache, "old", 1, 120000);
		File fresh = file(cache, "fresh", 1, 0);
		new CacheCleaner(cache).run();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void theCleanerDeletesTheOldestFilesOverTheSizeLimit() throws Exception {
		// Three 5-byte files total 15 bytes, over the 10-byte limit. Deleting only the oldest, at
		// 30000 ms, brings the total to 10, so middle and newest stay.
		FileCache cache = new FileCache("sized", 10, -1);
		File middle = file(cache, "middle", 5, 20000);
		File oldest = file(cache, "oldest", 5, 30000);
		File newest = file(cache, "newest", 5, 10000);
		new CacheCleaner(cache).run();
		assertFalse(oldest.exists());
		assertTrue(middle.exists());
		assertTrue(newest.exists());
	}
}
