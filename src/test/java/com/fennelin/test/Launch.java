/*
 * Walks two view trees, the activity's content and the newest dialog's decor view, and prints each
 * TextView with its text and any hint, indenting two spaces per level.
 */
package com.fennelin.test;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts MainActivity in Robolectric, the host here, and prints what the screen shows.
 * The SDK talks to the manifest's serverUrl, where the stand-in (stubs/PayServer.java) must run.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		// setup drives create, start, resume and visible, so the host's startup work has already
		// run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.findViewById(android.R.id.content), "");
		// This expects startup to have opened a dialog; getLatestDialog would be null otherwise,
		// and the next line would fail.
		Dialog login = ShadowDialog.getLatestDialog();
		System.out.println("== " + login.getClass().getSimpleName() + (login.isShowing() ? " (showing)" : ""));
		print(login.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// This is checked before ViewGroup because Button and EditText are TextViews, so they are
		// printed rather than walked; other leaf views print nothing.
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
					+ (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
