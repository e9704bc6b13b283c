// A small working replacement for the toolkit's cloud server, which cannot be had: the JDK's
// HTTP server on loopback, keeping each db name's values in memory. It answers POST <base>opt
// with a JSON array [{"db":NAME,"opt":[OP,...]}], OP one of {"set":{k:v}}, {"del":[k]},
// {"inc":{k:delta}} and {"get":[k]}, with {"c":0,"data":[{"db":NAME,"opt":[{"get":{k:v}}]}]},
// and with {"c":1} for a request it cannot read.
// Run: java net.youmi.toolkit.server.ToolkitServer [port]   (8765 by default)
package net.youmi.toolkit.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each POST to /opt is read whole and handled in a synchronized pass over the shared data map, so
 * requests run one at a time, and a db name starts empty on first use. Any parse error or unknown
 * op turns the whole reply into {"c":1}, but changes made by ops before it stay stored. Integer
 * deltas add as long values, and any double makes the sum a double.
 */
public class ToolkitServer {

	/** The stored values of each db name. */
	public final Map<String, Map<String, Object>> data = new HashMap<String, Map<String, Object>>();

	private final HttpServer server;

	public ToolkitServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/opt", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String answer;
		try {
			answer = answer(new JSONArray(new String(body, "UTF-8"))).toString();
		} catch (Exception e) {
			answer = "{\"c\":1}";
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized JSONObject answer(JSONArray request) throws Exception {
		JSONArray results = new JSONArray();
		for (int i = 0; i < request.length(); i++) {
			JSONObject entry = request.getJSONObject(i);
			String db = entry.getString("db");
			Map<String, Object> values = data.get(db);
			if (values == null) {
				values = new HashMap<String, Object>();
				data.put(db, values);
			}
			JSONArray ops = entry.getJSONArray("opt");
			JSONArray got = new JSONArray();
			for (int j = 0; j < ops.length(); j++) {
				JSONObject op = ops.getJSONObject(j);
				if (op.has("set")) {
					JSONObject set = op.getJSONObject("set");
					for (Iterator<String> it = set.keys(); it.hasNext();) {
						String key = it.next();
						values.put(key, set.get(key));
					}
				} else if (op.has("del")) {
					JSONArray del = op.getJSONArray("del");
					for (int k = 0; k < del.length(); k++) {
						values.remove(del.getString(k));
					}
				} else if (op.has("inc")) {
					JSONObject inc = op.getJSONObject("inc");
					for (Iterator<String> it = inc.keys(); it.hasNext();) {
						String key = it.next();
						Number delta = (Number) inc.get(key);
						Number old = (Number) values.get(key);
						values.put(key, old == null ? delta : add(old, delta));
					}
				} else if (op.has("get")) {
					JSONArray keys = op.getJSONArray("get");
					JSONObject found = new JSONObject();
					for (int k = 0; k < keys.length(); k++) {
						String key = keys.getString(k);
						if (values.containsKey(key)) {
							found.put(key, values.get(key));
						}
					}
					got.put(new JSONObject().put("get", found));
				} else {
					throw new IllegalArgumentException("unknown op " + op);
				}
			}
			results.put(new JSONObject().put("db", db).put("opt", got));
		}
		return new JSONObject().put("c", 0).put("data", results);
	}

	private static Number add(Number a, Number b) {
		if (a instanceof Double || b instanceof Double) {
			return a.doubleValue() + b.doubleValue();
		}
		return a.longValue() + b.longValue();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new ToolkitServer(port).start();
		System.out.println("Toolkit server replacement on http://127.0.0.1:" + port + "/");
	}
}
