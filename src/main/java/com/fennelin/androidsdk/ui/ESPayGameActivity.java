/*
 * Collects a game recharge card's channel, face value, number and password, submits them as a
 * payment request, then polls for the payment's outcome. onCreate builds the view tree through
 * initViews, which caches the launching intent's extras in static fields. Radio selections in
 * onCheckedChanged decide which face values are offered and when the card inputs appear, and
 * onClick validates the input and starts a PayTask whose listener calls startPolling on success.
 * Polling runs on a java.util.Timer thread every 3 seconds and posts UI work back through the
 * static PayHandler, while the static requestInProgress flag blocks repeat clicks until the
 * request ends or the screen is left.
 */
package com.fennelin.androidsdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.androidsdk.data.CardChannel;
import com.fennelin.androidsdk.data.Constant;
import com.fennelin.androidsdk.util.ActivityUtils;
import com.fennelin.androidsdk.util.ESPayLog;
import com.fennelin.androidsdk.util.PayStatusQuery;
import com.fennelin.androidsdk.util.PayTask;
import com.fennelin.androidsdk.util.DeviceUtils;
import com.fennelin.androidsdk.util.ResponseUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏充值卡支付页面
 */
public class ESPayGameActivity extends BaseActivity implements View.OnClickListener,
												  View.OnFocusChangeListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Set to the current activity in onCreate; used as the Context for dialogs, toasts, user info
	 * lookups and status queries from callbacks and from the timer thread.
	 */
	private static Context activityContext;

	private static String logTag = ESPayGameActivity.class.getSimpleName();
	/**
	 * The same object as activityContext, kept as the concrete type so inner classes can register
	 * it as a listener and call finish() on it.
	 */
	private static ESPayGameActivity instance;
	/**
	 * Filled from the launching intent by readIntentExtras and read later when the request map and
	 * PayTask are built; being static, a second instance overwrites them.
	 */
	private static String appId, tradeId, money, notifyUrl, extraValue, signKey,
			partnerId, attachData, layoutType;
	
	/**
	 * Message returned by a successful submit; passed as the second argument of each
	 * PayStatusQuery.query call made while polling.
	 */
	private static String resultMsg;

	private View rootView;
	/**
	 * Swapped onto the card number and password rows as their inputs gain or lose focus; initViews
	 * loads them from drawable resources, or from mipmap ones when no drawable of that name
	 * exists.
	 */
	private Drawable normalBackground, focusedBackground;

	/**
	 * Created in onCreate; the timer thread posts all of its UI work through it, and message code
	 * 206 sent to it restarts polling.
	 */
	private static PayHandler handler;
	private View payInputLayout, headLayout, cardNumLayout, cardPwdLayout;
	private TextView titleView, leftView, rightView;
	/**
	 * 查询支付结果的定时器
	 */
	private Timer pollTimer;
	/**
	 * Poll ticks left; startPolling resets it to 10 and each tick decrements it, so with a
	 * 3-second period the timeout branch first fires on the eleventh tick, 30 seconds after
	 * polling starts.
	 */
	public static int countdown = 30;
	/**
	 * Set once a poll returns "success" or "fail" so later ticks skip the status query; a "commit"
	 * result leaves it false.
	 */
	private boolean paymentDone = false;
	/**
	 * Replaced in initViews by the device identifier and sent as the request's deviceId.
	 */
	private static String deviceId = "0";

	private EditText cardNumberInput, cardPwdInput;
	private ImageButton cardPwdClearButton, cardNumClearButton;
	private RadioGroup channelGroup, faceValueGroup;

	/**
	 * Ratio of the intent's "amount" to its "money", used to turn a card face value into the
	 * amount shown in the prompt; for example amount 1000 and money 10 give 100.
	 */
	private Float amountRatio;
	/**
	 * 0 while no face value is selected and 1 after one is; onClick refuses to submit at 0, and
	 * the charge dialog is shown only when the value goes from 0 to 1.
	 */
	public static int faceValueState = 0;
	/**
	 * Set just before the PayTask starts and cleared when the request fails, is cancelled, times
	 * out or succeeds, and when the screen is left; onClick refuses every click while it is true.
	 */
	public static boolean requestInProgress = false;
	/**
	 * Read from the intent along with the other extras; nothing else in this class uses it.
	 */
	public static String redirectUrl;

	private RadioButton faceValueButton1, faceValueButton2, faceValueButton3,
			faceValueButton4, faceValueButton5, faceValueButton6,
			faceValueButton7, faceValueButton8, faceValueButton9,
			checkedFaceValueButton;
	/**
	 * Prompt above the face value buttons; resetFaceValues restores its default text and
	 * onCheckedChanged rewrites it with the converted amount when a face value is picked.
	 */
	private TextView valuePromptView;
	private Button buyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		instance = this;

		handler = new PayHandler();

		// initViews creates rootView, so it has to run before setContentView below, which would
		// otherwise receive null.
		initViews();		
		
		setContentView(rootView);
		
		// The field is static, so without this reset a new screen would inherit the previous
		// instance's selection state.
		faceValueState = 0;		
	}
	
	/**
	 * 处理与支付相关的消息
	 */
	@SuppressLint("HandlerLeak")
	private class PayHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String[] currentUser;
			String userToken;
			// Only message code 206 is acted on: it restarts polling with the first element of the
			// stored user info, or with an empty string when none is stored.
			if (msg.what == 206) {
				if (ResponseUtils.getUserInfo(activityContext) != null) {
					currentUser = ResponseUtils.getUserInfo(activityContext);
					userToken = currentUser[0];
				} else {
					userToken = "";
				}				
				startPolling(userToken);
			}
		}
	}

	/**
	 * Requires the intent to carry "amount" and "money" as numeric strings: a missing one makes
	 * parseFloat throw, and a money of "0" makes the ratio infinite, or NaN if amount is also 0.
	 */
	private void initViews() {
		readIntentExtras();
		
		Bundle bundle = getIntent().getExtras();
		float amountValue = Float.parseFloat(bundle.getString("amount"));
		float moneyValue = Float.parseFloat(bundle.getString("money"));
		amountRatio = amountValue / moneyValue;

		layoutType = bundle.getString("layoutType");
		// Any layoutType other than "land", including a missing one, locks the screen to portrait.
		if("land".equals(layoutType))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout and every view id are resolved by name with getIdentifier against the
			// application's package, so the app must ship resources with these exact names; an
			// unknown name resolves to 0.
			rootView = inflater.inflate(getApplication().getResources().getIdentifier("fennelin_plugin_gcard", "layout", getApplication().getPackageName()), null);
		
		faceValueGroup = rootView
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_MardNumGrp", "id", getApplication().getPackageName()));
		// The face value group and the channel group share this activity as their listener, and
		// onCheckedChanged tells them apart by the checked id.
		faceValueGroup.setOnCheckedChangeListener(instance);

		payInputLayout = rootView.findViewById(getApplication().getResources().getIdentifier("fennelin_id_PayInputLayout", "id", getApplication().getPackageName()));
		cardNumberInput = payInputLayout
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_TelCardNumEdit", "id", getApplication().getPackageName()));
		cardPwdInput = payInputLayout
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_TelCardPWDEdit", "id", getApplication().getPackageName()));

		cardPwdClearButton = payInputLayout
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_CardPWDDel", "id", getApplication().getPackageName()));
		cardNumClearButton = payInputLayout
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_CardNumDel", "id", getApplication().getPackageName()));

		Resources resources = instance.getResources();
		// getIdentifier returns 0 when no drawable of that name exists, in which case both
		// backgrounds come from mipmap resources instead.
		if (getApplication().getResources().getIdentifier("es_inputbg_normal_high", "drawable", getApplication().getPackageName()) > 0) {
			focusedBackground = resources
					.getDrawable(getApplication().getResources().getIdentifier("es_inputbg_normal_high", "drawable", getApplication().getPackageName()));
			normalBackground = resources
					.getDrawable(getApplication().getResources().getIdentifier("es_inputbg_normal", "drawable", getApplication().getPackageName()));
		} else {
			focusedBackground = resources
					.getDrawable(getApplication().getResources().getIdentifier("es_inputbg_normal_high", "mipmap", getApplication().getPackageName()));
			normalBackground = resources
					.getDrawable(getApplication().getResources().getIdentifier("es_inputbg_normal", "mipmap", getApplication().getPackageName()));
		}

		cardNumLayout = rootView.findViewById(getApplication().getResources().getIdentifier("fennelin_id_TelCardNumLayout", "id", getApplication().getPackageName()));
		cardPwdLayout = rootView.findViewById(getApplication().getResources().getIdentifier("fennelin_id_TelCardPWDLayout", "id", getApplication().getPackageName()));

		faceValueButton1 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum1", "id", getApplication().getPackageName()));
		faceValueButton2 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum2", "id", getApplication().getPackageName()));
		faceValueButton3 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum3", "id", getApplication().getPackageName()));
		faceValueButton4 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum4", "id", getApplication().getPackageName()));
		faceValueButton5 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum5", "id", getApplication().getPackageName()));
		faceValueButton6 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum6", "id", getApplication().getPackageName()));
		faceValueButton7 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum7", "id", getApplication().getPackageName()));
		faceValueButton8 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum8", "id", getApplication().getPackageName()));
		faceValueButton9 = faceValueGroup
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_apNum9", "id", getApplication().getPackageName()));
		// Buttons 2, 8 and 9 start hidden, which is the same set that onCheckedChanged hides for
		// the first channel.
		faceValueButton9.setVisibility(View.GONE);
		faceValueButton8.setVisibility(View.GONE);
		faceValueButton2.setVisibility(View.GONE);

		valuePromptView = rootView
				.findViewById(getApplication().getResources().getIdentifier("fennelin_mcard_valuePrompt", "id", getApplication().getPackageName()));

		buyButton = rootView.findViewById(getApplication().getResources().getIdentifier("fennelin_id_BuyBottomBtn", "id", getApplication().getPackageName()));
		buyButton.setOnClickListener(instance);

		channelGroup = rootView
				.findViewById(getApplication().getResources().getIdentifier("fennelin_id_MardNameGrp", "id", getApplication().getPackageName()));
		channelGroup.setOnCheckedChangeListener(instance);

		titleView = rootView.findViewById(getApplication().getResources().getIdentifier("espay_navbar_title", "id", getApplication().getPackageName()));
		leftView = rootView.findViewById(getApplication().getResources().getIdentifier("espay_navbar_left", "id", getApplication().getPackageName()));
		rightView = rootView.findViewById(getApplication().getResources().getIdentifier("espay_navbar_right", "id", getApplication().getPackageName()));
		titleView.setText("");
		leftView.setText("");
		rightView.setText("");
		// The left navbar item acts as the back key, so it goes through onBackPressed and its
		// cleanup.
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}			
		});
		
		deviceId = DeviceUtils.getDeviceId(activityContext);
	}

	/**
	 * 缓存上一个页面的传值
	 */
	private void readIntentExtras() {
		// Each value is read once here and held in static fields until submit; a key absent from
		// the extras leaves its field null.
		Bundle extra = getIntent().getExtras();
		appId = extra.getString("appId");
		extraValue = extra.getString("");
		tradeId = extra.getString("tradeId");
		notifyUrl = extra.getString("notifyUrl");
		redirectUrl = extra.getString("redirectUrl");
		money = extra.getString("money");
		attachData = extra.getString("");
		signKey = extra.getString("key");
		partnerId = extra.getString("partnerId");
	}

	@Override
	protected void onDestroy() {
		PayStateHolder.paying = false;
		requestInProgress = false;		

		// Stopping is posted to the handler rather than done inline, so it runs on the main thread
		// after work already queued there, such as a success runnable posted by the timer.
		handler.post(new Runnable() {
			@Override
			public void run() {
				stopPolling();
			}
		});
        super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Same cleanup as onDestroy, done before super.onBackPressed finishes the activity.
		PayStateHolder.paying = false;
		requestInProgress = false;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				stopPolling();
			}
		});
		super.onBackPressed();
	}

	// 卡号、密码输入框焦点变化
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus restores the normal background and hides the clear button; gaining focus
		// shows the clear button only when the trimmed text is non-empty.
		if (v.getId() == getApplication().getResources().getIdentifier("fennelin_id_TelCardPWDEdit", "id", getApplication().getPackageName())) {// 密码
			if (!hasFocus) {// 失去焦点
				cardPwdLayout.setBackgroundDrawable(normalBackground);

				if (cardPwdClearButton.getVisibility() == View.VISIBLE) {
					cardPwdClearButton.setVisibility(View.GONE);
				}

			} else {// 获得焦点
				cardPwdLayout.setBackgroundDrawable(focusedBackground);

				if (!(cardPwdInput.getText().toString().trim().length() <= 0)) {
					if (cardPwdClearButton.getVisibility() == View.GONE) {
						cardPwdClearButton.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if (v.getId() == getApplication().getResources().getIdentifier("fennelin_id_TelCardNumEdit", "id", getApplication().getPackageName())) {// 卡号
			// The card number row follows the same rules as the password row above.
			if (!hasFocus) {// 失去焦点
				cardNumLayout.setBackgroundDrawable(normalBackground);

				if (cardNumClearButton.getVisibility() == View.VISIBLE) {
					cardNumClearButton.setVisibility(View.GONE);
				}
			} else {// 获得焦点
				cardNumLayout.setBackgroundDrawable(focusedBackground);

				if (!(cardNumberInput.getText().toString().trim().length() <= 0)) {
					if (cardNumClearButton.getVisibility() == View.GONE) {
						cardNumClearButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}		
	}

	/**
	 * Attached in dialogCallback; after any edit, even one that empties the field, the clear
	 * button is made visible and its click is routed to onClick, which empties the input.
	 */
	TextWatcher cardNumWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 输入后显示清空按钮
			if (cardNumClearButton.getVisibility() == View.GONE) {
				cardNumClearButton.setVisibility(View.VISIBLE);
			}

			// 清空按钮的点击由本界面处理
			cardNumClearButton.setOnClickListener(instance);
		}
	};
	
	/**
	 * Password counterpart of cardNumWatcher, with the same show-and-route behaviour for the
	 * password clear button.
	 */
	public TextWatcher cardPwdWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 输入后显示清空按钮
			if (cardPwdClearButton.getVisibility() == View.GONE) {
				cardPwdClearButton.setVisibility(View.VISIBLE);
			}

			// 清空按钮的点击由本界面处理
			cardPwdClearButton.setOnClickListener(instance);
		}
	};	

	@Override
	public void onClick(View v) {
		// While a request or poll is active every click is refused, including the clear buttons.
		if (requestInProgress) {
			ToastHelper.getInstance().showToast(activityContext, "请不要频繁操作！");
			return;
		}
		if (v.getId() == getApplication().getResources().getIdentifier("fennelin_id_CardNumDel", "id", getApplication().getPackageName())) {// 点击清空按钮，清除其内容
			cardNumberInput.setText("");
		} else if (v.getId() == getApplication().getResources().getIdentifier("fennelin_id_CardPWDDel", "id", getApplication().getPackageName())) {// 密码
			cardPwdInput.setText("");
		} else if (v.getId() == getApplication().getResources().getIdentifier("fennelin_id_HeadLayout", "id", getApplication().getPackageName())) {
			if (headLayout.getVisibility() == View.GONE) {
				headLayout.setVisibility(View.VISIBLE);
			} else {
				headLayout.setVisibility(View.GONE);
			}
		} else if (v.getId() == getApplication().getResources().getIdentifier("fennelin_id_BuyBottomBtn", "id", getApplication().getPackageName())) {
			String cardNumber = cardNumberInput.getText().toString().trim();
			String cardPwd = cardPwdInput.getText().toString().trim();
			int checkedChannelId;
			CardChannel channel;
			
			// Checks run in the order face value, card number, password, then channel, and the
			// first one that fails stops the submit with a toast.
			if (faceValueState == 0) {
				requestInProgress = false;
				ToastHelper.getInstance().showToast(instance, "请选择充值卡面值");
				return;
			} else {
				if(cardNumber==null||cardNumber.length() <= 0){
					requestInProgress = false;
					ToastHelper.getInstance().showToast(instance, "");
					return;
				}
				if(cardPwd==null||cardPwd.length() <= 0){
					requestInProgress = false;
					ToastHelper.getInstance().showToast(instance, "");
					return;
				}
				
				// Read back from the "totalPrices" extra that onCheckedChanged writes from the
				// chosen button's text, so that text must parse as an integer.
				int faceValue = Integer.parseInt(getIntent().getStringExtra("totalPrices"));
				// Stays as the channel if the checked id matches none of the four channel ids
				// below.
				channel = CardChannel.CARD_YEEPAY_JUNNET;
				checkedChannelId = channelGroup.getCheckedRadioButtonId();
				System.out.println("checkedChannelId" + checkedChannelId);
				HashMap<String, String > requestMap = new HashMap<String, String>();
				requestMap.put("deviceId", deviceId);
				requestMap.put("clientIp", Constant.NET_IP);
				requestMap.put("phoneOs", "Android");
				requestMap.put("esVersion", "2.1.8");
				requestMap.put("", ""+faceValue);
				requestMap.put("cardNumber", cardNumber);
				requestMap.put("", cardPwd);
				requestMap.put("appId", appId);
				requestMap.put("tradeId", tradeId);
				requestMap.put("", extraValue);
				requestMap.put("money", money);
				requestMap.put("notifyUrl", "" + notifyUrl);
				requestMap.put("partnerId", partnerId);
				requestMap.put("tradeMode", "MODULE");
				// -1 means no channel button is checked, so no request is sent.
				if (checkedChannelId == -1) {
					ToastHelper.getInstance().showToast(instance, "");
					return;
				} else if (checkedChannelId == getApplication().getResources().getIdentifier("fennelin_id_apName1", "id", getApplication().getPackageName())) {
					channel = CardChannel.CARD_YEEPAY_SNDACARD;
					requestMap.put("payChannel", "CARD_YEEPAY_SNDACARD");
				} else if (checkedChannelId == getApplication().getResources().getIdentifier("fennelin_id_apName2", "id", getApplication().getPackageName())) {
					channel = CardChannel.CARD_YEEPAY_ZHENGTU;
					requestMap.put("payChannel", "");
				} else if (checkedChannelId == getApplication().getResources().getIdentifier("fennelin_id_apName3", "id", getApplication().getPackageName())) {
					channel = CardChannel.CARD_YEEPAY_WANMEI;
					requestMap.put("payChannel", "CARD_YEEPAY_WANMEI");
				} else if (checkedChannelId == getApplication().getResources().getIdentifier("fennelin_id_apName4", "id", getApplication().getPackageName())) {
					channel = CardChannel.CARD_YEEPAY_JUNNET;
					requestMap.put("payChannel", "CARD_YEEPAY_JUNNET");
				}
				
				// Set before the task starts so clicks during the request are refused; cancelling
				// the loading dialog cancels the task and clears the flag.
				requestInProgress = true;
				LoadingDialog.show(activityContext, "", false);
				PayTask payTask = new PayTask(instance, requestMap, attachData, signKey, channel);
				LoadingDialog.setCancelCallback(new LoadingDialog.CancelCallback() {
					@Override
					public void onCancel() {
						if (payTask != null) {
							payTask.cancel(true);
							requestInProgress = false;
						}
					}
				});
				
				payTask.setResultListener(new PayTask.ResultListener() {
					@Override
					public void onResult(Object data) {
						// A result missing "status" or "msg" throws JSONException, which is logged
						// and only clears requestInProgress.
						final JSONObject result = (JSONObject) data;
						String[] currentUser;
						String userToken;
						try {
							// On success the message is kept for the status queries, and polling
							// starts with the first element of the stored user info as the query's
							// first argument, or an empty string when none is stored.
							if("success".equals(result.getString("status"))) {								
								resultMsg = result.getString("msg");
								
								if (ResponseUtils.getUserInfo(activityContext) != null) {
									currentUser = ResponseUtils.getUserInfo(activityContext);
									userToken = currentUser[0];
								} else {
									userToken = "";
								}
								startPolling(userToken);								
							} else {
								// A missing or blank msg reports code "9007" to
								// ESPayCenterActivity; otherwise "9000" is reported with the
								// message, which is also shown as a toast.
								if (result.getString("msg") == null
										|| "".equals(result.getString("msg")
										.trim())) {
									requestInProgress = false;
	
									ESPayCenterActivity.sendPayResult("9007", "");
								} else {
									requestInProgress = false;
	
									ESPayCenterActivity.sendPayResult("9000", result
											.getString("msg"));
	
									Toast.makeText(
											instance,
											result.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							ESPayLog.d(logTag, "" + e);
							requestInProgress = false;
							e.printStackTrace();
						}
					}
				});
				payTask.startTask();				
				// The keyboard is hidden only after the task has started, once all validation has
				// passed.
				ActivityUtils.hideSoftInput(instance);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		System.out.println("checkedId:" + checkedId);
	
		if (checkedId == getApplication().getResources().getIdentifier("fennelin_id_apName1", "id", getApplication().getPackageName())) {
			// resetFaceValues clears the face value group, which fires this method again with -1;
			// that call reaches the else branch, finds no checked button and changes nothing.
			resetFaceValues();

			faceValueButton9.setVisibility(View.GONE);
			faceValueButton8.setVisibility(View.GONE);
			faceValueButton2.setVisibility(View.GONE);
			faceValueButton3.setVisibility(View.VISIBLE);
			faceValueButton4.setVisibility(View.VISIBLE);
			faceValueButton5.setVisibility(View.VISIBLE);
			faceValueButton6.setVisibility(View.VISIBLE);
			faceValueButton7.setVisibility(View.VISIBLE);
			faceValueButton1.setVisibility(View.VISIBLE);

			faceValueState = 0;
		} else if (checkedId == getApplication().getResources().getIdentifier("fennelin_id_apName2", "id", getApplication().getPackageName())) {
			// The second channel shows buttons 1 to 5 and 9.
			resetFaceValues();

			faceValueButton9.setVisibility(View.VISIBLE);
			faceValueButton1.setVisibility(View.VISIBLE);
			faceValueButton2.setVisibility(View.VISIBLE);
			faceValueButton3.setVisibility(View.VISIBLE);
			faceValueButton4.setVisibility(View.VISIBLE);
			faceValueButton5.setVisibility(View.VISIBLE);
			faceValueButton6.setVisibility(View.GONE);
			faceValueButton7.setVisibility(View.GONE);
			faceValueButton8.setVisibility(View.GONE);

			faceValueState = 0;
		} else if (checkedId == getApplication().getResources().getIdentifier("fennelin_id_apName3", "id", getApplication().getPackageName())) {
			// The third channel shows only buttons 3 to 6.
			resetFaceValues();

			faceValueButton9.setVisibility(View.GONE);
			faceValueButton1.setVisibility(View.GONE);
			faceValueButton2.setVisibility(View.GONE);
			faceValueButton3.setVisibility(View.VISIBLE);
			faceValueButton4.setVisibility(View.VISIBLE);
			faceValueButton5.setVisibility(View.VISIBLE);
			faceValueButton6.setVisibility(View.VISIBLE);
			faceValueButton7.setVisibility(View.GONE);
			faceValueButton8.setVisibility(View.GONE);

			faceValueState = 0;
		} else if (checkedId == getApplication().getResources().getIdentifier("fennelin_id_apName4", "id", getApplication().getPackageName())) {
			// The fourth channel shows buttons 1 to 5.
			resetFaceValues();

			faceValueButton9.setVisibility(View.GONE);
			faceValueButton1.setVisibility(View.VISIBLE);
			faceValueButton2.setVisibility(View.VISIBLE);
			faceValueButton3.setVisibility(View.VISIBLE);
			faceValueButton4.setVisibility(View.VISIBLE);
			faceValueButton5.setVisibility(View.VISIBLE);
			faceValueButton6.setVisibility(View.GONE);
			faceValueButton7.setVisibility(View.GONE);
			faceValueButton8.setVisibility(View.GONE);

			faceValueState = 0;
		}else {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();

			// findViewById returns null when the group has nothing checked, and the guard below
			// then skips the update.
			checkedFaceValueButton = rootView
					.findViewById(faceValueGroup.getCheckedRadioButtonId());
			if (checkedFaceValueButton != null) {
				String faceValue = checkedFaceValueButton.getText().toString()
						.replaceAll("", "");

				// The charge dialog appears only on the change from no selection to a selection;
				// picking another face value afterwards just updates the prompt.
				if (faceValueState == 0) {
					new ChargeDialog(instance, getApplication().getResources().getIdentifier("fennelin_translucent_notitle", "style", getApplication().getPackageName()),
							dialogCallback).show();
				}
				faceValueState = 1;
				// For example face value "50" with ratio 100 gives 5000.0, formatted with no
				// decimals as "5000"; DecimalFormat rounds half-even, so 12.5 would show as "12".
				float value = Float.parseFloat(faceValue) * amountRatio;
				String coin = new DecimalFormat("######0")
						.format(value);
				valuePromptView.setText(faceValue + "元面值,可充值" + coin + bundle.getString("productName")
						+ "" + bundle.getString("amount")
						+ bundle.getString("productName") +"(卡号密码可重复使用)");
				// Stored on the intent so onClick can read it back as "totalPrices" at submit
				// time.
				intent.putExtra("totalPrices", faceValue);
			}
		}
	}
	
	/**
	 * Runs when the charge dialog is shown: it reveals the card inputs, focuses the number field
	 * and only then attaches the focus and text listeners, so those handlers do nothing before the
	 * first face value is chosen.
	 */
	public ESPayCardActivity.ShowCallback dialogCallback = new ESPayCardActivity.ShowCallback() {
		@Override
		public void onShow() {
			payInputLayout.setVisibility(View.VISIBLE);
			cardNumberInput.requestFocusFromTouch();// 获取焦点
			cardNumLayout.setBackgroundDrawable(focusedBackground);
			cardNumberInput.setOnFocusChangeListener(instance);
			cardNumberInput.addTextChangedListener(cardNumWatcher);
			cardPwdInput.setOnFocusChangeListener(instance);
			cardPwdInput.addTextChangedListener(cardPwdWatcher);
		}
	};

	/**
	 * Returns to the no-selection state; callers set the button visibilities after calling it.
	 */
	private void resetFaceValues() {
		faceValueState = 0;
		valuePromptView.setText("充值卡只能一次性使用，请选择面值:");
		faceValueGroup.clearCheck();	
	}

	/**
	 * 开启定时器校验用户是否支付成功
	 */
	public void startPolling(final String orderId) {
		// Both callers pass the user token, and it becomes the first argument of every status
		// query; resetting countdown and paymentDone gives a restart from PayHandler a fresh
		// 30-second window.
		countdown = 10;
		paymentDone = false;
		// Posted so the dialog calls run on the main thread whichever thread called startPolling.
		handler.post(new Runnable() {
			@Override
			public void run() {
				LoadingDialog.dismiss();
				LoadingDialog.show(activityContext, "", false);
			}
		});

		// 每3秒查询一次支付结果
		pollTimer = new Timer();
		// The first tick runs immediately (delay 0) and then every 3000 ms on the Timer's own
		// background thread.
		pollTimer.scheduleAtFixedRate(
				new TimerTask() {
					@Override
					public void run() {
						// 执行30秒
						countdown--;
						// The timeout work is posted to the main thread and this tick does not
						// return here, so unless paymentDone is set it still makes one more query.
						if (countdown < 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									LoadingDialog.dismiss();
									LoadingDialog.showTimeoutDialog(activityContext, handler, true, "", "", true);
									stopPolling();
									requestInProgress=false;
								}
							});
						}
						if (paymentDone) {
							return;
						}
						// result[0] is the status and, for "fail", result[1] is the message given
						// to ResponseUtils.handlePayFail; any other status leaves the state as it
						// is until the next tick.
						final String[] result = PayStatusQuery.query(orderId, resultMsg);
						if (result[0].equals("success")) {
							// Success does not stop the timer here; finish() leads to onDestroy,
							// which posts stopPolling, and paymentDone keeps the ticks in between
							// from querying.
							paymentDone = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									LoadingDialog.dismiss();
									ESPayCenterActivity.onPaySuccess();
									requestInProgress = false;
									instance.finish();
								}
							});
						} else if (result[0].equals("commit")) {
							// Polling continues on the next tick.
							paymentDone = false;
						} else if (result[0].equals("fail")) {
							paymentDone = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									LoadingDialog.dismiss();
								}
							});
							// Called from inside a timer task, Timer.cancel makes this the last
							// tick that runs, before the failure is handed to
							// ResponseUtils.handlePayFail.
							stopPolling();
							requestInProgress = false;
							ResponseUtils.handlePayFail(activityContext, result[1], handler);
						}
					}
				},
				0, 3000);
	}

	/**
	 * 停止定时刷新
	 */
	public void stopPolling() {
		// Calling it again is a no-op because the field is nulled after the cancel.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}
}
