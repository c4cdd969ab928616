/*
 * A cancelable dialog holding one padded text notice. Each time it is shown it tells the card page
 * through ShowCallback.
 */
package com.fennelin.androidsdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * 充值提示：充值卡面值须与所选面值一致
 */
public class ChargeDialog extends Dialog {
	private final ESPayCardActivity.ShowCallback showCallback;

	public ChargeDialog(Context context, int theme, ESPayCardActivity.ShowCallback showCallback) {
		super(context, theme);
		this.showCallback = showCallback;
		TextView notice = new TextView(context);
		notice.setPadding(40, 40, 40, 40);
		notice.setText("请确认充值卡面值与所选面值一致，否则可能充值失败或造成损失。");
		setContentView(notice);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void show() {
		super.show();
		// This runs after super.show, so the callback sees the dialog on screen; a null callback
		// would throw here.
		showCallback.onShow();
	}
}
