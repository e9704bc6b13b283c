/*
 * Robolectric tests of TKMap against a toolkit server on loopback port 8765, started before and
 * stopped after each test. They cover local put and get rules, increments, deletes, and the save
 * and pull requests with their background forms. They also cover the running flag, which lets one
 * request run at a time. The context is set before anything else because requests read the
 * server's address through it. Background results are awaited by idling the main looper until the
 * callback has run.
 */
package net.youmi.toolkit.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;

import net.youmi.toolkit.server.ToolkitServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DataCache lives as long as the process, so each test takes its own db names. */
@RunWith(RobolectricTestRunner.class)
public class TKMapTest {

	private ToolkitServer server;

	@Before
	public void startServer() throws Exception {
		YoumiToolkit.context = RuntimeEnvironment.getApplication();
		server = new ToolkitServer(8765);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Both callbacks: records what a background form hands it on the main thread. */
	private static class Done implements SaveCallback, PullCallback {
		boolean called;
		TKException error;

		public void done(TKException e) {
			// Fails the test if a background form calls back on any thread but the main one.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			called = true;
			error = e;
		}

		/** Waits for the callback and returns its exception, null for success. */
		TKException await() throws Exception {
			// Up to 400 rounds of 25 ms, about 10 seconds; each idle runs callbacks posted from
			// the pool thread.
			for (int i = 0; i < 400 && !called; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue("no callback", called);
			return error;
		}
	}

	private static HashSet<String> keys(String... keys) {
		return new HashSet<String>(Arrays.asList(keys));
	}

	@Test
	public void putGetAndTypedGetters() throws Exception {
		TKMap map = new TKMap("getters");
		JSONObject obj = new JSONObject().put("a", 1);
		JSONArray arr = new JSONArray().put(1);
		map.put("s", "text");
		map.put("d", 3.9);
		map.put("l", 7L);
		map.put("b", true);
		map.put("o", obj);
		map.put("a", arr);
		map.put("null", JSONObject.NULL);
		assertEquals("text", map.get("s"));
		assertEquals("text", map.getString("s"));
		// The double 3.9 is truncated to 3 by getInt.
		assertEquals(3, map.getInt("d"));
		assertEquals(3.9, map.getDouble("d"), 0);
		assertEquals(7L, map.getLong("l"));
		assertTrue(map.getBoolean("b"));
		assertSame(obj, map.getJSONObject("o"));
		assertSame(arr, map.getJSONArray("a"));
		assertTrue(map.has("null"));
		// every map of a db name shares its data
		assertTrue(new TKMap("getters").containsKey("s"));
		assertFalse(new TKMap("other").containsKey("s"));
		// a missing key or another type gives the type's empty value
		assertNull(map.get("missing"));
		// A wrong type gives 0, null or false instead of throwing.
		assertEquals(0, map.getInt("s"));
		assertNull(map.getString("d"));
		assertFalse(map.getBoolean("s"));
		assertNull(map.getJSONObject("a"));
		assertNull(map.getJSONArray("o"));
	}

	@Test
	public void putRefusesBadKeysAndValuesWithoutThrowing() {
		TKMap map = new TKMap("refusals");
		// Each of these is ignored silently: a null or empty key, a null value and a value of no
		// JSON type.
		map.put(null, "v");
		map.put("", "v");
		map.put("k", null);
		map.put("k", new Object());
		assertTrue(map.data.isEmpty());
	}

	@Test
	public void incrementFollowsTheNumberRules() throws Exception {
		TKMap map = new TKMap("increments");
		// With no amount, increment adds 1. On a missing key it stores 1 as a plain value, not as
		// a pending increment.
		map.increment("new");
		assertEquals(1, map.getInt("new"));
		assertFalse("a missing key is a plain set", map.increments.containsKey("new"));
		map.put("n", 5);
		// 5 + 2 - 3 leaves 4 as a Long because whole numbers stay whole, and the pending increment
		// sums to 2 - 3 = -1.
		map.increment("n", 2);
		map.increment("n", -3);
		assertEquals(4L, map.get("n"));
		assertEquals(-1L, map.increments.get("n"));
		// Adding 0.5 turns the stored value into the double 4.5.
		map.increment("n", 0.5);
		assertEquals(4.5, map.getDouble("n"), 0);
		// A put replaces the value and drops the pending increment, so a later save does not add
		// it on top.
		map.put("n", 10);
		assertFalse("a put cancels the increment", map.increments.containsKey("n"));
		map.put("s", "text");
		// Incrementing a string throws IllegalArgumentException and leaves the stored value as it
		// was.
		try {
			map.increment("s");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("text", map.get("s"));
	}

	@Test
	public void removeRecordsADeleteThatAPutCancels() {
		TKMap map = new TKMap("removes");
		map.put("n", 1);
		map.increment("n");
		// Remove drops the value and its pending increment. It records a delete even for a key
		// that was never stored.
		map.remove("n");
		map.remove("never");
		assertFalse(map.has("n"));
		assertFalse(map.increments.containsKey("n"));
		assertEquals(keys("n", "never"), map.deletedKeys);
		// Putting a deleted key again cancels its recorded delete.
		map.put("n", 3);
		assertEquals(keys("never"), map.deletedKeys);
	}

	@Test
	public void saveSendsSetIncAndDel() throws Exception {
		TKMap map = new TKMap("saves");
		map.put("a", "x");
		map.put("n", 5);
		map.put("gone", "y");
		// This first save sets a to x, n to 5 and gone to y on the server.
		map.save();
		map.increment("n", 2);
		map.remove("gone");
		// This second save adds 2 to n on the server, making 7, and deletes gone.
		map.save();
		// a third save sends the increment no more
		map.save();
		// Had the third save repeated the increment, n would read 9 here instead of 7.
		map.pull(keys("a", "n", "gone"));
		// a pull stores the server's values as strings
		assertEquals("x", map.getString("a"));
		assertEquals("7", map.getString("n"));
		// The server deleted gone and leaves keys it lacks out of its answer, so the pull adds
		// nothing for it.
		assertFalse(map.has("gone"));
	}

	@Test
	public void pullFormsBringTheServersValues() throws Exception {
		TKMap map = new TKMap("pulls");
		map.put("a", 1);
		map.put("b", 2);
		map.put("c", 3);
		map.save();
		// Clearing local data shows exactly which keys each pull brings back.
		map.data.clear();
		map.pull("a");
		assertEquals(keys("a"), map.data.keySet());
		// missing was never saved, so the pull adds only b.
		map.pull(keys("b", "missing"));
		assertEquals(keys("a", "b"), map.data.keySet());
		map.data.put("a", "local");
		// With no keys, pull fetches every local key, here a and b. The server's "1" overwrites
		// the local value, and c, which is not local, stays absent.
		map.pull();
		assertEquals("1", map.get("a"));
		assertEquals(keys("a", "b"), map.data.keySet());

		Done done = new Done();
		// The background forms must match the three blocking forms, with a null error on success.
		map.pullInBackground("c", done);
		assertNull(done.await());
		assertEquals("3", map.get("c"));
		map.data.clear();
		done = new Done();
		map.pullInBackground(keys("a", "b"), done);
		assertNull(done.await());
		assertEquals(keys("a", "b"), map.data.keySet());
		map.data.put("a", "local");
		done = new Done();
		map.pullInBackground(done);
		assertNull(done.await());
		assertEquals("1", map.get("a"));
	}

	@Test
	public void aNonZeroStatusIsATKException() throws Exception {
		// without a db name the server cannot read the request
		TKMap map = new TKMap(null);
		map.put("k", "v");
		try {
			// The server answers status 1 to a request without a db name, which save reports as a
			// TKException.
			map.save();
			fail();
		} catch (TKException expected) {
		}
		try {
			// pull surfaces the same bad answer as a RuntimeException rather than a TKException.
			map.pull();
			fail();
		} catch (RuntimeException expected) {
		}
		Done done = new Done();
		map.saveInBackground(done);
		assertNotNull(done.await());
	}

	@Test
	public void backgroundSaveReportsSuccessAndAServerDown() throws Exception {
		TKMap map = new TKMap("background");
		map.put("k", "v");
		Done done = new Done();
		map.saveInBackground(done);
		assertNull(done.await());
		// The server's own table confirms the value arrived under the map's db name.
		assertEquals("v", server.data.get("background").get("k"));

		// With the server gone the connection fails, and both background forms report a non-null
		// error instead of throwing.
		server.stop();
		done = new Done();
		map.saveInBackground(done);
		assertNotNull(done.await());
		done = new Done();
		map.pullInBackground("k", done);
		assertNotNull(done.await());
	}

	@Test
	public void theRunningFlagRefusesASecondRequest() throws Exception {
		TKMap map = new TKMap("running");
		map.put("k", "v");
		Done done = new Done();
		// The background save holds the running flag until it is done, so the pull started at once
		// is refused.
		map.saveInBackground(done);
		try {
			map.pullInBackground(new Done());
			fail("a second request while one is outstanding");
		} catch (RuntimeException expected) {
		}
		assertNull(done.await());
		// released once the request is done, also after a failure
		server.stop();
		try {
			// This pull fails because the server is down, and it must still release the flag.
			map.pull();
			fail();
		} catch (RuntimeException expected) {
		}
		// Local changes still work after the failed request.
		map.put("k", "w");
		assertEquals("w", map.get("k"));
	}
}
