/*
 * Keeps the login in private SharedPreferences and reports pay failures to the merchant on a given
 * Handler's thread.
 */
package com.fennelin.androidsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fennelin.androidsdk.ui.ESPayCenterActivity;
import com.fennelin.androidsdk.ui.ToastHelper;

public class ResponseUtils {
	private static final String PREFS = "fennelin_user";

	/**
	 * 登录成功后保存用户
	 */
	public static void saveUserInfo(Context context, String token, String uid, String account) {
		// apply writes to disk in the background, but later reads in this process already see the
		// new values.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("token", token).putString("uid", uid).putString("account", account).apply();
	}

	/**
	 * @return {token, uid, account}，未登录时为 null
	 */
	public static String[] getUserInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		// The token alone decides whether a user is logged in; uid and account default to "".
		if (token == null) {
			return null;
		}
		return new String[] { token, prefs.getString("uid", ""), prefs.getString("account", "") };
	}

	/**
	 * 支付失败：在 handler 的线程提示并通知商户
	 */
	public static void handlePayFail(final Context context, final String msg, Handler handler) {
		// handler must not be null; the post makes the toast and the merchant message run on its
		// thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastHelper.getInstance().showToast(context, msg);
				// Failures from here always carry error code 9000, with msg as errorMessage.
				ESPayCenterActivity.sendPayResult("9000", msg);
			}
		});
	}
}
