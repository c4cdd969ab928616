/*
 * One shared instance that shows a short toast; each call builds a new Toast with LENGTH_SHORT.
 */
package com.fennelin.androidsdk.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	private static final ToastHelper instance = new ToastHelper();

	public static ToastHelper getInstance() {
		return instance;
	}

	public void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
