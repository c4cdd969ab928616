/*
 * Singleton that every host call goes through. Each public entry first runs init, which keeps the
 * application Context and reads the manifest meta-data once. It then hands control to an SDK
 * screen or dialog. Results go back through static fields on those classes (the pay Handler, the
 * password callback, Constant.context), so a second call replaces what the first one set. The
 * float button and its WindowManager are held here so hideFloatView can undo showFloatView.
 */
package com.fennelin.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.fennelin.androidsdk.callback.LoginCallBack;
import com.fennelin.androidsdk.callback.PasswordChangeCallBack;
import com.fennelin.androidsdk.data.Constant;
import com.fennelin.androidsdk.ui.ESAccountCenterActivity;
import com.fennelin.androidsdk.ui.ESPayCenterActivity;
import com.fennelin.androidsdk.ui.ESPayConfirmActivity;
import com.fennelin.androidsdk.ui.LoginDialog;
import com.fennelin.androidsdk.util.ESPayLog;
import com.fennelin.androidsdk.util.HttpUtils;
import com.fennelin.androidsdk.util.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 入口
 */
public class Starter {
	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	private static Starter instance;

	private Context appContext;
	private Bundle metaData;
	private WindowManager floatWindowManager;
	private Button floatView;

	public static synchronized Starter getInstance() {
		if (instance == null) {
			instance = new Starter();
		}
		return instance;
	}

	/**
	 * 记下应用的 Context；首次调用时读取 manifest 的 meta-data
	 */
	private void init(Activity activity) {
		// This is refreshed on every call, not only the first, because startGameLoginLog later
		// reads preferences through it without being given an Activity.
		appContext = activity.getApplicationContext();
		// The manifest is read only once; every later call reuses the cached Bundle.
		if (metaData != null) {
			return;
		}
		try {
			metaData = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is treated as a broken setup, not a recoverable error.
			throw new IllegalStateException(e);
		}
		// A SERVER_URL that is already set wins over the manifest's serverUrl, so a value placed
		// in Constant before the first call is kept.
		if (Constant.SERVER_URL == null) {
			Constant.SERVER_URL = metaData.getString("serverUrl");
		}
	}

	/**
	 * The result reaches callBack by posts to handler, so handler must belong to the thread that
	 * should see it.
	 */
	public void login(Activity activity, Handler handler, LoginCallBack callBack) {
		init(activity);
		new LoginDialog(activity, handler, callBack).show();
	}

	public void startESAccountCenterActivity(Activity activity, PasswordChangeCallBack callBack, int requestCode) {
		init(activity);
		// The callback is static and stays set after this screen closes; a later call replaces it.
		ESAccountCenterActivity.passwordChangeCallBack = callBack;
		activity.startActivityForResult(new Intent(activity, ESAccountCenterActivity.class), requestCode);
	}

	public void startESManagerActivity(Activity activity, PasswordChangeCallBack callBack) {
		// A negative request code makes startActivityForResult deliver no result, so this behaves
		// like a plain start that still sets the callback.
		startESAccountCenterActivity(activity, callBack, -1);
	}

	public void pay(Activity activity, Map<String, String> params, Handler handler) {
		init(activity);
		// The handler and the paying Activity live in static fields until the flow ends, so a
		// second pay call replaces both.
		ESPayCenterActivity.merchantHandler = handler;
		Constant.context = activity;
		Intent intent = new Intent(activity, ESPayConfirmActivity.class);
		// Merchant params are put after the meta-data, so a param with the same key as a manifest
		// entry overrides it.
		intent.putExtras(metaData);
		for (Map.Entry<String, String> param : params.entrySet()) {
			intent.putExtra(param.getKey(), param.getValue());
		}
		activity.startActivity(intent);
	}

	/**
	 * 游戏登录日志：角色信息（已登录时带上 token）在后台线程发往服务器
	 */
	public void startGameLoginLog(Map<String, String> roleInfo) {
		// The copy keeps the added token out of the caller's map and gives the worker thread a map
		// no one else holds.
		final Map<String, String> fields = new HashMap<String, String>(roleInfo);
		// appContext comes from init, so one of the Activity-taking methods must have run first.
		String[] user = ResponseUtils.getUserInfo(appContext);
		if (user != null) {
			fields.put("token", user[0]);
		}
		// The request runs off the main thread, and its outcome or error is only logged, never
		// reported to the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ESPayLog.d("Starter", "gameLoginLog: " + HttpUtils.post("gameLoginLog", fields));
				} catch (Exception e) {
					ESPayLog.d("Starter", "gameLoginLog: " + e);
				}
			}
		}).start();
	}

	/**
	 * 在界面上显示悬浮按钮，点击进入账号中心
	 */
	public void showFloatView(final Activity activity) {
		init(activity);
		// Only one float button exists at a time; a repeat call while it is shown does nothing,
		// even from another Activity.
		if (floatView != null) {
			return;
		}
		floatView = new Button(activity);
		floatView.setText("账号");
		floatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ESAccountCenterActivity.class));
			}
		});
		// TYPE_APPLICATION ties the window to this Activity's window token, and FLAG_NOT_FOCUSABLE
		// leaves key input with the Activity beneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// This manager is kept so hideFloatView removes the view from the same manager it was
		// added to.
		floatWindowManager = activity.getWindowManager();
		floatWindowManager.addView(floatView, params);
	}

	public void hideFloatView() {
		if (floatView != null) {
			// removeViewImmediate detaches the view at once, so resetting the field lets a later
			// showFloatView add a fresh button.
			floatWindowManager.removeViewImmediate(floatView);
			floatView = null;
		}
	}
}
