/*
 * Screen that shows the saved account and sends a password change to the server's password
 * endpoint on a worker thread. The reply is reduced to an optional failure message and handed back
 * to the UI thread. There a failure shows a toast and keeps the screen open, while success runs
 * the static callback, sets RESULT_OK and finishes.
 */
package com.fennelin.androidsdk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennelin.androidsdk.callback.PasswordChangeCallBack;
import com.fennelin.androidsdk.util.HttpUtils;
import com.fennelin.androidsdk.util.ResponseUtils;
import com.itech.sdk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号中心：显示当前账号，修改密码
 */
public class ESAccountCenterActivity extends BaseActivity implements View.OnClickListener {
	/** 修改密码成功后回调，由 Starter 设置 */
	public static PasswordChangeCallBack passwordChangeCallBack;

	private EditText oldPasswordInput, newPasswordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fennelin_plugin_account);
		String[] user = ResponseUtils.getUserInfo(this);
		((TextView) findViewById(R.id.fennelin_id_accountName)).setText(user == null ? "未登录" : "账号：" + user[2]);
		oldPasswordInput = findViewById(R.id.fennelin_id_oldPassword);
		newPasswordInput = findViewById(R.id.fennelin_id_newPassword);
		findViewById(R.id.fennelin_id_changeBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String[] user = ResponseUtils.getUserInfo(this);
		final Map<String, String> fields = new HashMap<String, String>();
		// Without a saved login the token is sent as an empty string rather than left out.
		fields.put("token", user == null ? "" : user[0]);
		fields.put("oldPassword", oldPasswordInput.getText().toString());
		fields.put("newPassword", newPasswordInput.getText().toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				try {
					JSONObject result = HttpUtils.post("password", fields);
					// A null msg means success; any other status turns into the reply's msg, or ""
					// when the reply has none.
					msg = "success".equals(result.getString("status")) ? null : result.optString("msg");
				} catch (Exception e) {
					// Network, HTTP status and JSON errors all end in the same retry message.
					msg = "网络异常，请稍后重试";
				}
				final String failMsg = msg;
				// Toasts, setResult and finish must run on the UI thread, so the result is posted
				// there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (failMsg != null) {
							ToastHelper.getInstance().showToast(ESAccountCenterActivity.this, failMsg);
							return;
						}
						// May be null if no Starter call has set it, for example when the screen
						// is opened from the float button first.
						if (passwordChangeCallBack != null) {
							passwordChangeCallBack.onPasswordChange();
						}
						// RESULT_OK reaches onActivityResult only when the screen was started for
						// a result with a non-negative request code.
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}).start();
	}
}
