/*
 * Hook the host implements to hear of a password change from ESAccountCenterActivity.
 */
package com.fennelin.androidsdk.callback;

/**
 * 账号中心修改密码成功后的回调
 */
public interface PasswordChangeCallBack {
	void onPasswordChange();
}
