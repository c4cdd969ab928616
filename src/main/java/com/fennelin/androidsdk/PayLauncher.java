/*
 * Sets the shared paying flag in PayStateHolder, then opens the next pay screen with the caller's
 * extras copied into the intent unchanged.
 */
package com.fennelin.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennelin.androidsdk.ui.ESPayCenterActivity;
import com.fennelin.androidsdk.ui.ESPayGameActivity;
import com.fennelin.androidsdk.ui.PayStateHolder;

/**
 * 确认金额后进入支付：showDialog 为 "true" 时先选渠道，否则直接进入充值卡页面
 */
public class PayLauncher {
	public static void startPay(Activity activity, Bundle extras) {
		// The flag is set before startActivity, so it is already true when the next screen's
		// onCreate runs.
		PayStateHolder.paying = true;
		// The match is exact and case-sensitive, so "TRUE", "yes" or a missing showDialog all skip
		// the channel picker.
		Class<?> next = "true".equals(extras.getString("showDialog")) ? ESPayCenterActivity.class
				: ESPayGameActivity.class;
		Intent intent = new Intent(activity, next);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}
}
