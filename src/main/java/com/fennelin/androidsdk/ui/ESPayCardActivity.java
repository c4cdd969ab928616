/*
 * Holder for the ShowCallback interface that ChargeDialog calls when shown.
 */
package com.fennelin.androidsdk.ui;

/**
 * 充值卡支付的回调
 */
public class ESPayCardActivity {
	/** 充值提示框显示时执行 */
	public interface ShowCallback {
		void onShow();
	}
}
