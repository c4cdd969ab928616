/*
 * Shows a payment confirmation dialog with the product name, a units-per-yuan rate and the total
 * price, and lets the user edit the quantity when the launch extras allow it. initViews reads the
 * launch extras (money, amount, productName, layoutType, acctType), derives a per-unit price, and
 * fills views looked up by resource name. The text watcher recomputes the price from that rate and
 * writes money and amount back into the same extras Bundle. The close button reports a cancel
 * through ESPayCenterActivity. The confirm button merges those extras into the launch intent and
 * hands them to PayLauncher.startPay, and a static flag blocks further clicks until onDestroy.
 */
package com.fennelin.androidsdk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennelin.androidsdk.PayLauncher;
import com.fennelin.androidsdk.data.Constant;

import java.text.DecimalFormat;

/**
 * 点数赋值界面，可以计算价格
 */
public class ESPayConfirmActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and used as the click listener and toast context.
	 */
	public static ESPayConfirmActivity instance = null;
	private View rootView;// 界面focus
	private static Context activityContext = null;
	private Bundle extras;
	private static String layoutType;
	private int enterAnimId;
	private int exitAnimId;

	private TextView titleView;
	private TextView perPriceView;
	private TextView amountView;
	private TextView pointView;
	/**
	 * money divided by amount, e.g. money "6.00" and amount "60" give 0.1 per unit.
	 */
	private Float pricePerUnit;// 每个点数的多少钱
	private Float unitsPerMoney;// 每一块钱可以购买多少点数
	private EditText amountInput;
	private ImageButton closeButton;
	/**
	 * Static, so it is shared by every instance; set after the first handled click and cleared
	 * only in onDestroy.
	 */
	private static boolean clickHandled;
	private Button confirmButton;
	/**
	 * Integer and fractional text of the current price, shown in amountView and pointView.
	 */
	private String moneyParts[] = { "00", "00" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enterAnimId = this.getApplication().getResources()
				.getIdentifier("fennelin_anim_dialog_enter", "anim", this.getApplication().getPackageName());
		exitAnimId = this.getApplication().getResources()
				.getIdentifier("fennelin_anim_dialog_exit", "anim", this.getApplication().getPackageName());
		overridePendingTransition(enterAnimId, exitAnimId);
		activityContext = this;
		instance = this;

		// Must run before setContentView, because it builds rootView.
		initViews();
		setContentView(rootView);
	}

	private void initViews() {
		extras = getIntent().getExtras();
		layoutType = extras.getString("layoutType");
		if ("land".equals(layoutType)) {// 初始化横竖屏，默认竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(this.getApplication().getResources()
				.getIdentifier("fennelin_plugin_numinput", "layout", this.getApplication().getPackageName()), null);

		titleView = rootView.findViewById(this.getApplication().getResources()
				.getIdentifier("fennelin_id_tittleBuyInfo", "id", this.getApplication().getPackageName()));// 设置标题
		titleView.setText("充值" + extras.getString("productName"));

		perPriceView = rootView.findViewById(this.getApplication().getResources()
				.getIdentifier("fennelin_id_PerPrice", "id", this.getApplication().getPackageName()));
		pricePerUnit = Float.parseFloat(extras.getString("money")) / Float.parseFloat(extras.getString("amount"));
		unitsPerMoney = Float.parseFloat(extras.getString("amount")) / Float.parseFloat(extras.getString("money"));
		// Subtracting 0.5 before rounding floors positive values, e.g. 12.7 becomes round(12.2) =
		// 12, and 10.0 becomes round(9.5) = 10.
		long unitsPerYuan = Math.round(unitsPerMoney - 0.5d);// 向下取整
		perPriceView.setText("1元=" + unitsPerYuan + extras.getString("productName"));

		amountInput = rootView.findViewById(this.getApplication().getResources()
				.getIdentifier("fennelin_id_apNumEdit", "id", this.getApplication().getPackageName()));
		amountView = rootView.findViewById(this.getApplication().getResources()
				.getIdentifier("fennelin_id_tittleAmt", "id", this.getApplication().getPackageName()));

		amountInput.setText(extras.getString("amount"));
		amountInput.requestFocusFromTouch();

		// A dot after the first character splits the text, e.g. "6.5" shows as "6" and ".5";
		// otherwise ".00" is shown.
		if (extras.getString("money").indexOf(".") > 0) {
			moneyParts = (extras.getString("money")).split("\\.");
		} else {
			moneyParts[0] = extras.getString("money");
			moneyParts[1] = "00";
		}

		amountView.setText(moneyParts[0]);
		pointView = rootView.findViewById(this.getApplication().getResources()
				.getIdentifier("fennelin_id_tittlePoint", "id", this.getApplication().getPackageName()));
		pointView.setText("." + moneyParts[1]);

		// 点数修改权限
		if ("true".equals(extras.getString("acctType"))) {
			amountInput.setFocusable(true);
			amountInput.setEnabled(true);
			amountInput.requestFocusFromTouch();
			amountInput.addTextChangedListener(textWatcher);
		} else {// 点数修改权限
			amountInput.setFocusable(false);
		}

		// 取消积分赋值
		closeButton = rootView.findViewById(this.getApplication().getResources()
				.getIdentifier("fennelin_id_CloseBtn", "id", this.getApplication().getPackageName()));
		closeButton.setOnClickListener(instance);

		confirmButton = rootView.findViewById(this.getApplication().getResources()
				.getIdentifier("fennelin_id_apSureBtn", "id", this.getApplication().getPackageName()));
		confirmButton.setOnClickListener(instance);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Longer than seven characters caps the order. The setText on the input re-enters this
			// watcher with seven characters, and the lines after it then overwrite that nested
			// result with the capped 99999.99.
			if (s != null && s.toString().length() > 7) {// 单次点数购买限额
				ToastHelper.getInstance().showToast(instance, "购买数量不能超过最大限制");
				amountInput.setText("9999999");
				amountView.setText("99999");
				pointView.setText(".99");
				extras.putString("money", "99999.99");
				extras.putString("amount", "9999999");
			} else {
				// The pattern always keeps two decimals, e.g. 0.1 × 25 prints "2.50".
				DecimalFormat df = new DecimalFormat("######0.00");
				long pointNum = 0;
				// Empty input leaves pointNum at 0, so money becomes "0.00".
				if (s.toString().trim().length() > 0 && s != null) {
					pointNum = Long.parseLong(s.toString().trim());
				}
				String money = df.format(pricePerUnit * pointNum);
				// Stored in extras so the confirm button sends the edited values.
				extras.putString("money", money);
				extras.putString("amount", pointNum + "");

				if (money.indexOf(".") > 0) {
					moneyParts = money.split("\\.");
				} else {
					moneyParts[0] = money;
					moneyParts[1] = "00";
				}

				amountView.setText(moneyParts[0]);
				pointView.setText("." + moneyParts[1]);

				confirmButton.setEnabled(true);
				// Disables confirm for totals under one fen, such as an empty or zero quantity.
				if (Double.valueOf(money) < 0.01) {
					ToastHelper.getInstance().showToast(instance, "支付最小金额为0.01元");
					confirmButton.setEnabled(false);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Constant.context = null;
		// Resets the static click guard so the next instance accepts clicks.
		clickHandled = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(enterAnimId, exitAnimId);
	}

	@Override
	public void onClick(View v) {
		if (clickHandled) {
			// Ignores taps after the first handled click.
			return;// 防止两次点击
		}
		if (v.getId() == getApplication().getResources()
				.getIdentifier("fennelin_id_CloseBtn", "id", getApplication().getPackageName())) {
			// Reports a cancel with code "9007" before closing.
			ESPayCenterActivity.sendPayResult("9007", "用户取消");
			instance.finish();
		} else if (v.getId() == getApplication().getResources()
				.getIdentifier("fennelin_id_apSureBtn", "id", getApplication().getPackageName())) {
			// Reuses the launch intent; putExtras overlays the edited money and amount on its
			// original extras.
			Intent newIntent = getIntent();// 带上修改后的数据
			if (!extras.isEmpty()) {
				newIntent.putExtras(extras);
			}

			PayLauncher.startPay(this, newIntent.getExtras());
		}
		// Reached after either button, and after a click from any other view.
		clickHandled = true;
		overridePendingTransition(enterAnimId, exitAnimId);
	}

	@Override
	public void finish() {
		if (rootView != null) {
			// Clears focus before the root view reference is dropped.
			rootView.clearFocus();
		}
		rootView = null;
		super.finish();
	}
}
