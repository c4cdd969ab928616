/*
 * Shared flag that PayLauncher raises when it hands off to a pay page.
 */
package com.fennelin.androidsdk.ui;

/**
 * 是否有支付正在进行
 */
public class PayStateHolder {
	public static boolean paying = false;
}
