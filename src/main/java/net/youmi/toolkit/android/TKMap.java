package net.youmi.toolkit.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local key/value store for one named db whose three collections, obtained from DataCache by name,
 * hold current values, pending per-key increments and keys removed since the last successful save.
 * put, increment and remove change these locally, and save sends them as a JSON request with set,
 * del and inc operations. pull sends a get operation and writes the returned values into
 * DataCache. The running flag allows one network operation at a time per instance, and local
 * changes throw while it is set.
 */
public class TKMap {
	/**
	 * Through put, increment and remove, every key in increments is also in data, and deletedKeys
	 * shares no key with data.
	 */
	HashMap data;
	HashMap increments;// 保存即将更新的key
	HashSet deletedKeys;// 保存即将删除的key
	private String dbName;

	private Boolean running = false;

	public TKMap(String dbname) {
		this.dbName = dbname;
		// 一个dbname对应的3个数组的获取
		data = DataCache.getData(dbName);
		increments = DataCache.getIncrements(dbName);
		deletedKeys = DataCache.getDeletedKeys(dbName);
	}

	protected void checkIfRunning() {
		checkIfRunning(false);
	}

	/**
	 * Check and set happen under one lock, so of two concurrent save or pull calls on the same
	 * instance the second throws.
	 */
	protected void checkIfRunning(boolean setIsRunning) {
		synchronized (this) {
			if (running) {
				throw new RuntimeException("This query has an outstanding "
						+ "network connection. You have to wait until it's "
						+ "done.");
			}
			if (setIsRunning) {
				running = true;
			}
		}
	}

	/**
	 * 返回是否包含key
	 */
	public boolean containsKey(String key) {
		return data.containsKey(key);
	}

	/**
	 * Called in the finally blocks of pull and save, so the flag clears even when the request
	 * fails.
	 */
	protected void finishedRunning() {
		synchronized (this) {
			running = false;
		}
	}

	public Object get(String key) {
		if (data.containsKey(key)) {
			return data.get(key);
		} else {
			return null;
		}
	}

	/**
	 * 获取key的值
	 */
	public boolean getBoolean(String key) {
		if (!data.containsKey(key)) {
			return false;
		}
		Object value = data.get(key);
		// Anything other than a Boolean, including the string "true", gives false.
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return false;
	}

	public double getDouble(String k) {
		Number n = getNumber(k);
		return n == null ? 0.0D : n.doubleValue();
	}

	public int getInt(String k) {
		Number n = getNumber(k);
		// A missing or non-numeric key gives 0; intValue truncates, so 2.9 gives 2.
		return n == null ? 0 : n.intValue();
	}

	/**
	 * 获取key的值
	 */
	public JSONArray getJSONArray(String key) {
		if (!data.containsKey(key)) {
			return null;
		}
		Object value = data.get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		return null;
	}

	/**
	 * 获取key的值
	 */
	public JSONObject getJSONObject(String key) {
		if (!data.containsKey(key)) {
			return null;
		}
		Object value = data.get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		return null;
	}

	public long getLong(String k) {
		Number n = getNumber(k);
		return n == null ? 0L : n.longValue();
	}

	/**
	 * 获取key的值
	 */
	public Number getNumber(String key) {
		if (!data.containsKey(key)) {
			return null;
		}
		Object value = data.get(key);
		// Pulled values are stored as strings, so after a pull writes "2" for a key, getNumber
		// returns null and getInt returns 0 while getString returns "2".
		if (value instanceof Number) {
			return (Number) value;
		}
		return null;
	}

	/**
	 * 获取key的值
	 */
	public String getString(String key) {
		if (!data.containsKey(key)) {
			return null;
		}
		Object value = data.get(key);
		if (value instanceof String) {
			return (String) value;
		}
		return null;
	}

	/**
	 * 处理save的结果
	 * 
	 * @throws TKException
	 */
	protected void handleSaveResult(JSONObject jsonObject) throws TKException {
		try {
			// A reply without "c" throws JSONException, which is rethrown as RuntimeException; a
			// non-zero status becomes a TKException for the caller of save.
			int status = jsonObject.getInt("c");
			if (status != 0) {
				throw new TKException(status, TKException
						.getErrorMessage(status));
			}
			// the server holds them now, so the next save sends them no more
			increments.clear();
			deletedKeys.clear();

			LogHelper.info("Data saved to server successfully.");
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * 处理pull的结果，数据解析出错时不抛出异常
	 */
	protected void handlepullResult(JSONObject jsonObject) {
		try {
			LogHelper.debug("handlepullResult:" + jsonObject.toString());
			int status = jsonObject.getInt("c");
			// This TKException is caught by the outer catch and rethrown as a RuntimeException
			// with the same message.
			if (status != 0) {
				throw new TKException(status, TKException
						.getErrorMessage(status));
			}
			if (status == 0) {
				try {
					JSONArray resultJSONArray = jsonObject.getJSONArray("data");
					// Only the first db entry of the reply is read, using the db name the reply
					// gives.
					JSONObject resultJSONObject = resultJSONArray.getJSONObject(0);
					// 获取DBname
					String DBname = resultJSONObject.getString("db");
					JSONArray resultJSONoptArray = resultJSONObject
							.getJSONArray("opt");
					for (int i = 0; i < resultJSONoptArray.length(); i++) {
						JSONObject optJSONObject = resultJSONoptArray
								.getJSONObject(i);
						JSONObject tmpObj = null;
						// 两种可能
						try {
							// getJSONObject throws when there is no "get", which leaves tmpObj
							// null so the "inc" branch is tried; if "get" exists, "inc" on that
							// entry is skipped.
							tmpObj = optJSONObject.getJSONObject("get");
							/*
							 * .{"c":0,"data":[{"db":"default","opt":
							 * [{"get":{"cKey1"
							 * :"2","cKey2":"2"}},{"inc":{"cKey1":1}}]}]}
							 */
							// 保存从服务器pull的数值
							Iterator it = tmpObj.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
								// getString turns numbers into text, so a returned 1 is stored as
								// "1".
								String val = tmpObj.getString(key);
								// 存入data
								DataCache.dataMaps.get(DBname).put(key, val);
								LogHelper.debug("dbname:" + DBname +" key:"+key+" value:"+val);
							}
						} catch (Exception e1) {
							
						}
						if (tmpObj == null) {
							// 或者只有inc
							try {
							tmpObj = optJSONObject.getJSONObject("inc");
							
							Iterator it = tmpObj.keys();
								while (it.hasNext()) {
									String key = (String) it.next();
									String val = tmpObj.getString(key);
									// 存入data
									DataCache.dataMaps.get(DBname).put(key, val);
								}
							
							} catch (Exception e1) {
								
							}
						}
					}
				} catch (Exception e2) {
				}
				LogHelper.info("Data pulled successfully.");
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	// 检查容器中是否含有key
	public boolean has(String key) {
		return containsKey(key);
	}

	public void increment(String key) {
		increment(key, Integer.valueOf(1));
	}

	/**
	 * 
	 * @param key
	 * @param val
	 *            如果为负数那么就是减少
	 */
	public void increment(String key, Number val) {
		// 查看是否正在运行
		checkIfRunning(false);
		//检查是否合理&&从data中查找是否已经被更新过的值
		if (data.containsKey(key) && !(data.get(key) instanceof Number)) {
				throw new IllegalArgumentException(
						"Can't increment a key that isn't a number.");
		}else if(data.containsKey(key)){
			// 方法1：需要再次更新inc缓存
			// put drops a pending increment, so it is read first.
			Number existingIncrement = (Number) increments.get(key);
			put(key, YoumiToolkit.add(getNumber(key), val));// call put to
														// fire events.
			// If we already have an increment for this key, we should
			// add to it.
			if (existingIncrement != null) {
				increments.put(key, YoumiToolkit.add(
						existingIncrement, val));
			} else {
				// No other increments have happened on this key.
				increments.put(key, val);
			}
		}else {
			// 方法2：只无需更新inc缓存
			put(key, val);//call put to fire events.
		}
	}

	/**
	 * 准备保存数据,这里还有一个合并现象，即某key值同时存在increment和put两部分，那么就会将该值存入increment段
	 * 
	 * @throws JSONException
	 */
	protected JSONArray prepareSaveDataJSON() throws JSONException {
		// Builds [{"db":name,"opt":[{"set":{...}},{"del":[...]},{"inc":{...}}]}] with all three
		// operations present even when empty. With data {a:"x", n:7}, increments {n:2} and
		// deletedKeys {b}, it gives set {a:"x"}, del ["b"] and inc {n:2}.
		JSONArray dbArray = new JSONArray();
		JSONObject dbObject = new JSONObject();
		dbObject.put("db", dbName);
		JSONArray optJSONArray = new JSONArray();
		JSONObject setWrapperJSONObject = new JSONObject();
		JSONObject setJSONObject = new JSONObject();
		JSONObject delJSONObject = new JSONObject();
		JSONArray delJSONArray = new JSONArray();
		JSONObject incWrapperJSONObject = new JSONObject();
		JSONObject incJSONObject = new JSONObject();
		// 处理数据内容的json形式
		for (Object o : data.keySet()) {
			//遍历整个data寻找是否有哪条记录在increments列表中
			String key = (String) o;
			//如果增量列表中有这个key，那么就加到inc列表，否则加到set列表
			if (increments.containsKey(key)) {
				// The pending delta is sent rather than the local value, and the key is kept out
				// of set, so the server applies the change to its own value.
				incJSONObject.put(key, increments.get(key));
			} else {
				setJSONObject.put(key, data.get(key));
			}
		}
		// 处理需要删除的列表
		for (Object o : deletedKeys) {
			String key = (String) o;
			delJSONArray.put(key);
		}
		
		
		setWrapperJSONObject.put("set", setJSONObject);
		delJSONObject.put("del", delJSONArray);
		incWrapperJSONObject.put("inc", incJSONObject);
		optJSONArray.put(setWrapperJSONObject);
		optJSONArray.put(delJSONObject);
		optJSONArray.put(incWrapperJSONObject);
		dbObject.put("opt", optJSONArray);
		dbArray.put(dbObject);// 将数据存入dbArray，就是Values
		return dbArray;
	}

	// dbname本地处理
	protected JSONArray preparepullDataJSON(HashSet pullHashSet)
			throws JSONException {
		JSONArray dbArray = new JSONArray();
		JSONObject dbObject = new JSONObject();
		dbObject.put("db", dbName);
		JSONArray optJSONArray = new JSONArray();
		JSONObject getWrapperJSONObject = new JSONObject();
		JSONArray getJSONArray = new JSONArray();
		// 处理数据内容的json形式
		if (pullHashSet == null) {
			// A null set asks for every key held locally; if data is empty, the get array is
			// empty.
			for (Object o : data.keySet()) {
				String key = (String) o;
				getJSONArray.put(key);
			}
		}else {
			for (Object o : pullHashSet) {
				String key = (String) o;
				getJSONArray.put(key);
			}
		}
		getWrapperJSONObject.put("get", getJSONArray);
		optJSONArray.put(getWrapperJSONObject);
		dbObject.put("opt", optJSONArray);
		dbArray.put(dbObject);// 将数据存入dbArray，就是Values
		return dbArray;
	}

	public void pull() {
		pull(true, null);
	}

	public void pull(String key) {
		HashSet keyHashSet = new HashSet();
		keyHashSet.add(key);
		pull(true, keyHashSet);
	}

	public void pull(HashSet keyHashSet) {
		pull(true, keyHashSet);
	}

	/**
	 * With markRunning false nothing is checked or set, but the finally block still clears the
	 * flag.
	 */
	protected void pull(boolean markRunning, HashSet keyHashSet) {
		// 设置网络状态为运行
		if (markRunning){
			checkIfRunning(true);
		}
		try {
			JSONArray jsonArray = preparepullDataJSON(keyHashSet);
			ApiRequest req = new ApiRequest(YoumiToolkit.context,
					"opt");
			req.setData(jsonArray);
			JSONObject jsonObject = req.execute();
			/* 这一步是处理获取到的值 */
			handlepullResult(jsonObject);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			finishedRunning();// 设置网络状态为空闲
		}
	}

	/**
	 * ***************************************
	 * 以下为后台逻辑部分
	 * ***************************************** pull in background ********************
	 */
	public void pullInBackground(String key, PullCallback callback) {
		// The flag is set on the calling thread before the task is queued, so a second call before
		// completion throws at once; nothing in this method clears it.
		checkIfRunning(true);// 设置网络状态为运行
		TaskExecutor.execute(new PullKeyTask(this, callback, key));

	}

	public void pullInBackground(HashSet keyHashSet, PullCallback callback) {
		checkIfRunning(true);// 设置网络状态为运行
		TaskExecutor.execute(new PullKeysTask(this, callback, keyHashSet));
	}

	public void pullInBackground(PullCallback callback) {
		checkIfRunning(true);// 设置网络状态为运行
		TaskExecutor.execute(new PullTask(this, callback));
	}

	/**
	 * 添加一组值
	 */
	public void put(String key, Object value) {
		// 查看是否正在运行
		checkIfRunning(false);
		// Bad input is logged and ignored, not thrown; an empty key is rejected like null.
		if (key == null || key.equals("")) {
			LogHelper.warn("key may not be null.");
			return;
		}
		if (value == null) {
			LogHelper.warn("value may not be null.");
			return;
		}
		// Only JSON values are accepted, e.g. an Integer or a String; a Date is logged and
		// dropped.
		if ((!(value instanceof JSONObject)) && (!(value instanceof JSONArray))
				&& (!(value instanceof String))
				&& (!(value instanceof Number))
				&& (!(value instanceof Boolean)) && (value != JSONObject.NULL)) {
			LogHelper
					.warn("invalid type for value: " + value.getClass().toString());
			return;
		}

		// 如果已经加入删除列表，那么从该列表移出
		if (deletedKeys.contains(key)) {
			deletedKeys.remove(key);
		}

		// 如果使用了put自增列表，就移除
		if (increments.containsKey(key)) {
			increments.remove(key);
		}
		// 修改本地data
		data.put(key, value);// data的key值以string存储

	}

	public void remove(String key) {
		// 这个操作不影响线程
		checkIfRunning();
		// The key is added to deletedKeys even when it was never in data, so save sends it under
		// del anyway.
		if (data.get(key) != null) {
			data.remove(key);
		}
		// 如果删除列表中还没有该key，就加入
		if (!deletedKeys.contains(key)) {
			deletedKeys.add(key);
			LogHelper.warn("TKMap", "delCache add key:"+key);
		}
		// 如果使用了put自增列表，就移除
		if (increments.containsKey(key)) {
			increments.remove(key);
			LogHelper.warn("TKMap", "incCache remove key:"+key);
		}
	}

	public void save() throws TKException {
		save(true);
	}

	/**
	 * Throws while another operation runs on this instance. On a TKException the pending
	 * increments and deletions are kept, so the next save sends them again.
	 */
	protected void save(boolean markRunning) throws TKException {
		if (markRunning) {
			checkIfRunning(true);
		}
		try {
			JSONArray jsonArray = prepareSaveDataJSON();// .[{"db":"dbName","opt":[{"set":{"cKey1":"2","cKey2":"2"}},{"del":["delKey1","delKey2"]}
			ApiRequest req = new ApiRequest(YoumiToolkit.context,
					"opt");
			req.setData(jsonArray);
			JSONObject jsonObject = req.execute();
			LogHelper.debug(jsonObject.toString());
			handleSaveResult(jsonObject);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			// 设置网络状态为空闲
			finishedRunning();
		}
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	/**
	 * The callback is null when called through the no-argument overload.
	 */
	public void saveInBackground(final SaveCallback callback) {
		// 网络状态为运行
		checkIfRunning(true);
		TaskExecutor.execute(new SaveTask(this, callback));
	}

}
