/*
 * Card types a card payment can name; PayTask logs the chosen one.
 */
package com.fennelin.androidsdk.data;

/**
 * 游戏充值卡类型
 */
public enum CardChannel {
	CARD_YEEPAY_SNDACARD, CARD_YEEPAY_ZHENGTU, CARD_YEEPAY_WANMEI, CARD_YEEPAY_JUNNET
}
