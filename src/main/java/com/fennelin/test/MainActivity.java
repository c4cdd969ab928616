/*
 * Sample screen that drives the Starter SDK singleton. It logs in on creation and wires nine
 * buttons to login, account-center, manager, two pay and game-login-log calls. It also shows or
 * hides a floating view as the activity comes and goes. Login and pay both report back through the
 * shared handler, which turns message code 0 or 1 into a toast and log lines. Pay orders reuse the
 * one payParams map filled in onCreate, and each pay click refreshes tradeId and the layout and
 * dialog flags before passing the map to pay.
 */
package com.fennelin.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.fennelin.androidsdk.Starter;
import com.fennelin.androidsdk.callback.LoginCallBack;
import com.fennelin.androidsdk.callback.PasswordChangeCallBack;
import com.fennelin.androidsdk.util.ESPayLog;
import com.itech.king.R;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK示例 请需要使用时仔细阅读
 */
public class MainActivity extends Activity implements OnClickListener {

	/**
	 * These statics are set once per class load and shared by every instance. tradeId starts as
	 * the load-time clock in milliseconds, as text, and onClick replaces it before each pay.
	 */
	private static String money = "0.01";
	// SDK 需要的参数
	private static String tradeId = System.currentTimeMillis() + "";
	private static String tradeName = "快乐大酬宾钻石无限取";
	private static String productName = "元宝";
	private static String amount = "200";
	private static String acctType = "true";
	private static String includeChannels = "ALIPAY2,WECHAT,UNIONPAY2,CARD_PHONE,CARD_GAME,CARD_QQCARD";
	private static String needChannels = "ALIPAY2,WECHAT,UNIONPAY2,CARD_PHONE,CARD_GAME,WEB";
	private static String layoutType = "land";// 支付界面横竖屏显示
	/**
	 * Stays null until a pay click sets it, so the showDialog key is absent from payParams until
	 * then.
	 */
	private static String showDialogValue;//是否显示渠道选择支付框
	
	/**
	 * Shared by both pay buttons. tradeId, layoutType and showDialog are set again on each pay click
	 * and then stay in the map, so each pay case sets all three keys before calling pay.
	 */
	private Map<String, String> payParams;

	private Button loginButton, accountCenterButton20, accountCenterButton15,
			accountCenterButton10, accountCenterButton17, managerButton;

	private Button portraitPayButton, landscapePayButton,gameLoginLogButton;
	/**
	 * Passed to both login and pay. Code 0 shows the order-submitted toast. Code 1 shows a failure
	 * toast and logs errorCode and errorMessage from the message's data bundle. Other codes are
	 * ignored. Built without a Looper argument, it is bound to the thread that creates the
	 * activity, so its toasts run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(MainActivity.this, "订单提交成功", Toast.LENGTH_SHORT)
						.show();
				ESPayLog.d("MainActivity", "计费成功");
				break;
			case 1:
				Toast.makeText(MainActivity.this, "计费失败", Toast.LENGTH_SHORT)
						.show();

				ESPayLog.d("MainActivity", "计费失败");
				ESPayLog.d("MainActivity",
						"错误码：" + msg.getData().getString("errorCode"));
				ESPayLog.d("MainActivity",
						"错误信息：" + msg.getData().getString("errorMessage"));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);

		// Order parameters shared by every pay call. The per-click keys, and a new tradeId, are set
		// in onClick.
		payParams = new HashMap<String, String>();
		payParams.put("money", money);
		payParams.put("tradeId", tradeId);
		payParams.put("tradeName", tradeName);
		payParams.put("productName", productName);
		payParams.put("amount", amount);
		payParams.put("acctType", acctType);
		payParams.put("includeChannels", includeChannels);
		payParams.put("needChannels", needChannels);

		// The generic findViewById casts each result to Button, so every id here must name a
		// Button in the layout, or the assignment throws ClassCastException.
		loginButton = findViewById(R.id.ya_webview);
		accountCenterButton15 = findViewById(R.id.ya_rlLoading);
		accountCenterButton20 = findViewById(R.id.ya_imgBg);
		accountCenterButton10 = findViewById(R.id.ya_progressBar);
		accountCenterButton17 = findViewById(R.id.ya_tvTips);
		managerButton = findViewById(R.id.ya_rlSplash);
		portraitPayButton = findViewById(R.id.ya_splash_img);
		landscapePayButton = findViewById(R.id.ya_splash_layout);
		// This id comes from a different R class than the others, and the matching case in onClick
		// uses that same class.
		gameLoginLogButton = findViewById(com.itech.sdk.R.id.ss_menu_settings);

		loginButton.setOnClickListener(this);
		accountCenterButton15.setOnClickListener(this);
		accountCenterButton20.setOnClickListener(this);
		accountCenterButton10.setOnClickListener(this);
		accountCenterButton17.setOnClickListener(this);
		managerButton.setOnClickListener(this);
		portraitPayButton.setOnClickListener(this);
		landscapePayButton.setOnClickListener(this);
		gameLoginLogButton.setOnClickListener(this);

		// Login runs once the listeners are attached, on every creation, including when the
		// activity is recreated.
		login();

	}

	public void login() {

		// 拉起登录界面
		Starter.getInstance().login(MainActivity.this, handler,
				new LoginCallBack() {

					@Override
					public void loginSuccess(String resultStr) {

						// Only the first two parts are printed. For example, "abc:42" prints
						// token=abc uid=42.
						String[] results = resultStr.split(":");
						System.out.println("登录成功：token=" + results[0] + " uid="
								+ results[1]);
					}

					@Override
					public void loginFail(String msg) {
						System.out.println("登录失败：" + msg);

					}
				});

	}

	@Override
	public void onClick(View v) {
		// The four account-center cases differ only in the last number passed: 15, 20, 10 or 17.
		switch (v.getId()) {
		case R.id.ya_webview:
			// 拉起登录界面
			login();
			break;
		case R.id.ya_rlLoading:
			Starter.getInstance().startESAccountCenterActivity(
					MainActivity.this, new PasswordChangeCallBack() {

						@Override
						public void onPasswordChange() {
							System.out.println("password is changed");
						}
					}, 15);
			break;
		case R.id.ya_imgBg:
			Starter.getInstance().startESAccountCenterActivity(
					MainActivity.this, new PasswordChangeCallBack() {

						@Override
						public void onPasswordChange() {
							System.out.println("password is changed");
						}
					}, 20);
			break;
		case R.id.ya_progressBar:
			Starter.getInstance().startESAccountCenterActivity(
					MainActivity.this, new PasswordChangeCallBack() {

						@Override
						public void onPasswordChange() {
							System.out.println("password is changed");
						}
					}, 10);
			break;

		case R.id.ya_tvTips:
			Starter.getInstance().startESAccountCenterActivity(
					MainActivity.this, new PasswordChangeCallBack() {

						@Override
						public void onPasswordChange() {
							System.out.println("password is changed");
						}
					}, 17);
			break;
		case R.id.ya_rlSplash:
			Starter.getInstance().startESManagerActivity(MainActivity.this,
					new PasswordChangeCallBack() {

						@Override
						public void onPasswordChange() {
							System.out.println("password is changed");
						}
					});
			break;
		case R.id.ya_splash_img:// 支付
			// The id is just the clock in milliseconds as text, so two clicks in the same
			// millisecond would send the same tradeId. The map is reused, so these puts overwrite
			// the previous click's values.
			tradeId = System.currentTimeMillis() + "";// 每次支付一个新订单号
			payParams.put("tradeId", tradeId);
			layoutType="port";//支付界面竖屏显示
			payParams.put("layoutType", layoutType);
			showDialogValue="true";//是否显示渠道选择支付框
			payParams.put("showDialog", showDialogValue);
			Starter.getInstance().pay(MainActivity.this, payParams, handler);
			break;
		// Same steps as the portrait case, but it sends layoutType land and showDialog false.
		case R.id.ya_splash_layout:// 支付
			tradeId = System.currentTimeMillis() + "";// 每次支付一个新订单号
			payParams.put("tradeId", tradeId);
			layoutType="land";//支付界面横屏显示
			payParams.put("layoutType", layoutType);
			showDialogValue="false";//是否显示渠道选择支付框
			payParams.put("showDialog", showDialogValue);
			Starter.getInstance().pay(MainActivity.this, payParams, handler);
			break;
		case com.itech.sdk.R.id.ss_menu_settings:
			//游戏登录日志记录
			Map<String,String > gameLoginMap =new HashMap<String,String>();
			gameLoginMap.put("playerName", "角色名字");
			gameLoginMap.put("playerLevel", "50");
			gameLoginMap.put("playerId", "123456");
			gameLoginMap.put("serverId", "10");
			
			Starter.getInstance().startGameLoginLog(gameLoginMap);
			break;
		default:
			break;
		}
	}

	/**
	 * Paired with onResume. The float view is hidden once the activity stops being visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Starter.getInstance().hideFloatView();

	}

	/**
	 * Shown again each time the activity returns to the foreground, including after onStop hid it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Starter.getInstance().showFloatView(this);
	}

}
