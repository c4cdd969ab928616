/*
 * Thin wrapper that sends SDK debug lines to Logcat through Log.d.
 */
package com.fennelin.androidsdk.util;

import android.util.Log;

public class ESPayLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
