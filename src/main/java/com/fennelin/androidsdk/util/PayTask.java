/*
 * Async task that is built on the UI thread and run once through startTask. doInBackground signs
 * the sorted fields with an MD5 hash and posts them. onPostExecute then hands the listener either
 * the server's JSON or a fail object of the same shape.
 */
package com.fennelin.androidsdk.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.fennelin.androidsdk.data.CardChannel;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 提交充值卡订单：带上 attach 和签名 POST 到 pay/card，结果在主线程交给 ResultListener
 */
public class PayTask extends AsyncTask<Void, Void, Object> {
	public interface ResultListener {
		void onResult(Object data);
	}

	private final TreeMap<String, String> fields;
	private final String signKey;
	private final CardChannel channel;
	private ResultListener resultListener;

	public PayTask(Activity activity, HashMap<String, String> requestMap, String attach, String signKey, CardChannel channel) {
		// The TreeMap keeps keys sorted, so the signed text is in name order; attach is added
		// before signing and so is signed too.
		fields = new TreeMap<String, String>(requestMap);
		fields.put("attach", attach);
		this.signKey = signKey;
		this.channel = channel;
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	public void startTask(Void... params) {
		execute(params);
	}

	@Override
	protected Object doInBackground(Void... params) {
		// The channel is only logged; it is not sent as a field.
		ESPayLog.d("PayTask", "pay by " + channel);
		try {
			// 签名：按字段名排序的 name=value&... 接上商户密钥后的 MD5
			StringBuilder plain = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				// Every pair, the last one included, ends with &, and then the key follows, e.g.
				// {a=1, b=2} with key K hashes a=1&b=2&K.
				plain.append(field.getKey()).append('=').append(field.getValue() == null ? "" : field.getValue()).append('&');
			}
			plain.append(signKey);
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.toString().getBytes("UTF-8"));
			// BigInteger(1, …) reads the digest as positive, and %032x left-pads it, so a digest
			// with leading zero bytes still gives 32 hex characters.
			fields.put("sign", String.format("%032x", new BigInteger(1, digest)));
			// sign is added after hashing, so it is not part of its own input.
			return HttpUtils.post("pay/card", fields);
		} catch (Exception e) {
			ESPayLog.d("PayTask", "" + e);
			HashMap<String, String> fail = new HashMap<String, String>();
			fail.put("status", "fail");
			fail.put("msg", "网络异常，请稍后重试");
			// Errors come back shaped like a server reply with status fail, so the listener
			// handles both the same way.
			return new JSONObject(fail);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// A listener set after the task has finished never receives the result.
		if (resultListener != null) {
			resultListener.onResult(result);
		}
	}
}
