/*
 * The server's address is read from the app's manifest meta-data through the context on every call
 * to execute. The current data array is then posted as UTF-8 JSON, and the whole answer is read
 * into memory and parsed as one object. execute blocks until the answer is in or a 10-second
 * connect or read timeout is hit. setData may be called any number of times first; the last array
 * wins.
 */
package net.youmi.toolkit.android;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON array to the toolkit server's base address (the manifest's toolkit_server
 * meta-data) plus the action name, and returns the answer. A failed connection throws
 * RuntimeException, an answer that is not a JSON object JSONException.
 */
class ApiRequest {

	private final Context context;
	private final String action;
	/**
	 * Starts as an empty array, so execute without setData posts [].
	 */
	private JSONArray data = new JSONArray();

	ApiRequest(Context context, String action) {
		this.context = context;
		this.action = action;
	}

	void setData(JSONArray data) {
		this.data = data;
	}

	JSONObject execute() throws JSONException {
		try {
			// metaData is null when the manifest has no meta-data at all. A missing toolkit_server
			// key gives a null base instead, which builds a URL with no protocol. Both end as the
			// RuntimeException below.
			String base = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("toolkit_server");
			HttpURLConnection conn = (HttpURLConnection) new URL(base + action)
					.openConnection();
			try {
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(data.toString().getBytes("UTF-8"));
				out.close();
				// HttpURLConnection throws here for an error status such as 404 or 500, so such
				// answers also surface as RuntimeException.
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					answer.write(buffer, 0, n);
				}
				in.close();
				return new JSONObject(answer.toString("UTF-8"));
			} finally {
				conn.disconnect();
			}
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Request to the toolkit server failed: " + e, e);
		}
	}
}
