/*
 * Common parent of the SDK screens that removes the window title bar.
 */
package com.fennelin.androidsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * SDK 界面的基类：不显示标题栏，界面自带导航
 */
public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, hence this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
