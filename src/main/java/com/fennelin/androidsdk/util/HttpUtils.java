/*
 * Builds a UTF-8 form body, writes it, then reads the whole reply into one JSON object. Callers
 * run this off the main thread and turn its exceptions into their own failure messages.
 */
package com.fennelin.androidsdk.util;

import com.fennelin.androidsdk.data.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器的通信：表单字段 POST 到 SERVER_URL + path，应答为 JSON
 */
public class HttpUtils {
	public static JSONObject post(String path, Map<String, String> fields) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// The & goes only between pairs, e.g. {a=1, b="x y"} gives a=1&b=x+y; pair order
			// follows the map's iteration.
			if (body.length() > 0) {
				body.append('&');
			}
			// A null value is sent as empty, not as the text null.
			String value = field.getValue() == null ? "" : field.getValue();
			body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		// The path is appended directly, so SERVER_URL must end in /; a null SERVER_URL makes the
		// text begin with null and fails as a malformed URL.
		HttpURLConnection connection = (HttpURLConnection) new URL(Constant.SERVER_URL + path).openConnection();
		// Allows 5 s to connect and 10 s per read; a timeout reaches the caller as an IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		// The body is encoded with the same UTF-8 charset the Content-Type header declares.
		out.write(body.toString().getBytes("UTF-8"));
		out.close();

		// getInputStream throws for HTTP error statuses, so a 4xx or 5xx reply becomes an
		// IOException instead of JSON.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop stops when read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			answer.write(buffer, 0, n);
		}
		in.close();
		connection.disconnect();
		// A reply that is not a JSON object throws JSONException.
		return new JSONObject(answer.toString("UTF-8"));
	}
}
