/*
 * Static helpers for one progress dialog at a time, plus a timeout alert. The cancel callback is
 * stored apart from the dialog, so it survives dismiss and applies to every later show until it is
 * replaced.
 */
package com.fennelin.androidsdk.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * 支付过程中的等待框与查询超时框
 */
public class LoadingDialog {
	public interface CancelCallback {
		void onCancel();
	}

	private static ProgressDialog dialog;
	private static CancelCallback cancelCallback;

	public static void show(Context context, String msg, boolean cancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// cancelCallback is read when the cancel happens, not at show time, so
				// setCancelCallback may also be called after show.
				if (cancelCallback != null) {
					cancelCallback.onCancel();
				}
			}
		});
		dialog.show();
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			// The field is cleared so a second dismiss does nothing.
			dialog = null;
		}
	}

	public static void setCancelCallback(CancelCallback callback) {
		cancelCallback = callback;
	}

	/**
	 * 查询超时：retry 时“重试”按钮向 handler 发送 206 重新查询
	 */
	public static void showTimeoutDialog(Context context, final Handler handler, boolean cancelable, String title,
			String msg, boolean retry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setCancelable(cancelable).setNegativeButton("关闭", null);
		// Without retry the alert has only the close button, which just dismisses it.
		if (retry) {
			builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					handler.sendEmptyMessage(206);
				}
			});
		}
		builder.show();
	}
}
