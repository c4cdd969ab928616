/*
 * Posts the order id and a message to pay/query and reduces the reply to a status and message
 * pair.
 */
package com.fennelin.androidsdk.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 查询订单的支付状态
 */
public class PayStatusQuery {
	/**
	 * @return {status, msg}；status 为 success、commit（未支付）或 fail。服务器不可达时算作 commit
	 */
	public static String[] query(String orderId, String msg) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("orderId", orderId);
		fields.put("msg", msg);
		try {
			JSONObject result = HttpUtils.post("pay/query", fields);
			// getString requires status, so a reply without it throws and falls into the commit
			// result below.
			return new String[] { result.getString("status"), result.optString("msg") };
		} catch (Exception e) {
			ESPayLog.d("PayStatusQuery", "" + e);
			return new String[] { "commit", "" };
		}
	}
}
