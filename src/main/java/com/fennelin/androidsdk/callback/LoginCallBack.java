/*
 * Contract the host implements to learn how LoginDialog's login ended.
 */
package com.fennelin.androidsdk.callback;

/**
 * 登录结果回调，在调用方传入的 Handler 所在线程执行
 */
public interface LoginCallBack {
	/** resultStr 为 "token:uid" */
	void loginSuccess(String resultStr);

	void loginFail(String msg);
}
