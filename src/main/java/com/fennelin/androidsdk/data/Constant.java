package com.fennelin.androidsdk.data;

import android.content.Context;

/**
 * SDK 的全局数据
 */
public class Constant {
	/** 发起支付的界面，支付流程结束时清空 */
	public static Context context;
	/** 登录时服务器看到的客户端 IP */
	public static String NET_IP = "";
	/** 服务器地址，以 / 结尾，取自 manifest 的 meta-data serverUrl */
	public static String SERVER_URL;
}
