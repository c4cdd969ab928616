/*
 * Dialog that, on each click, posts the trimmed account, the password and the Android ID to the
 * login endpoint on a new thread. On success it saves token, uid and account in preferences and
 * stores the reply's ip in Constant.NET_IP. It then posts to the caller's Handler, which dismisses
 * the dialog and calls loginSuccess. On failure the dialog stays open, and the toast and loginFail
 * run on that Handler's thread.
 */
package com.fennelin.androidsdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fennelin.androidsdk.callback.LoginCallBack;
import com.fennelin.androidsdk.data.Constant;
import com.fennelin.androidsdk.util.DeviceUtils;
import com.fennelin.androidsdk.util.HttpUtils;
import com.fennelin.androidsdk.util.ResponseUtils;
import com.itech.sdk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录框：账号首次登录即注册，结果在调用方 Handler 的线程回调
 */
public class LoginDialog extends Dialog implements View.OnClickListener {
	private final Handler handler;
	private final LoginCallBack callBack;
	private final EditText accountInput, passwordInput;

	public LoginDialog(Activity activity, Handler handler, LoginCallBack callBack) {
		super(activity);
		this.handler = handler;
		this.callBack = callBack;
		// The title bar must be dropped before setContentView adds the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fennelin_plugin_login);
		accountInput = findViewById(R.id.fennelin_id_loginAccount);
		passwordInput = findViewById(R.id.fennelin_id_loginPassword);
		findViewById(R.id.fennelin_id_loginBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final Map<String, String> fields = new HashMap<String, String>();
		// Only the account is trimmed; the password is sent exactly as typed.
		fields.put("account", accountInput.getText().toString().trim());
		fields.put("password", passwordInput.getText().toString());
		fields.put("deviceId", DeviceUtils.getDeviceId(getContext()));
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				try {
					JSONObject result = HttpUtils.post("login", fields);
					if ("success".equals(result.getString("status"))) {
						final String token = result.getString("token");
						final String uid = result.getString("uid");
						// The save happens on the worker before the post, so getUserInfo already
						// sees the login when loginSuccess runs.
						ResponseUtils.saveUserInfo(getContext(), token, uid, fields.get("account"));
						// optString yields "" when the reply has no ip.
						Constant.NET_IP = result.optString("ip");
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismiss();
								callBack.loginSuccess(token + ":" + uid);
							}
						});
						// Returning skips the failure post below.
						return;
					}
					// Any non-success status uses the server's msg, or "" when there is none.
					msg = result.optString("msg");
				} catch (Exception e) {
					msg = "网络异常，请稍后重试";
				}
				final String failMsg = msg;
				// The dialog is not dismissed, so the user can correct the input and click again.
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastHelper.getInstance().showToast(getContext(), failMsg);
						callBack.loginFail(failMsg);
					}
				});
			}
		}).start();
	}
}
