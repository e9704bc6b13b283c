/*
 * Three process-wide tables keyed by db name, each created lazily by its getter under the class
 * lock. Two threads asking for a new name therefore get the same instance. The lock covers only
 * lookup and creation; callers share and change the returned collections directly.
 */
package net.youmi.toolkit.android;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The data, pending increments and pending deletes of each db name, created on first use and
 * shared by every TKMap of that name.
 */
class DataCache {

	/**
	 * Package-visible, unlike the other two tables, so other classes of the package can read every
	 * db's data without the getter.
	 */
	static final HashMap<String, HashMap> dataMaps = new HashMap<String, HashMap>();
	private static final HashMap<String, HashMap> incrementMaps = new HashMap<String, HashMap>();
	private static final HashMap<String, HashSet> deletedKeySets = new HashMap<String, HashSet>();

	static synchronized HashMap getData(String dbName) {
		if (!dataMaps.containsKey(dbName)) {
			dataMaps.put(dbName, new HashMap());
		}
		return dataMaps.get(dbName);
	}

	static synchronized HashMap getIncrements(String dbName) {
		if (!incrementMaps.containsKey(dbName)) {
			incrementMaps.put(dbName, new HashMap());
		}
		return incrementMaps.get(dbName);
	}

	static synchronized HashSet getDeletedKeys(String dbName) {
		if (!deletedKeySets.containsKey(dbName)) {
			deletedKeySets.put(dbName, new HashSet());
		}
		return deletedKeySets.get(dbName);
	}
}
