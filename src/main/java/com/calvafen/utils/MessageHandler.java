/*
 * Wraps an Activity to show short Toasts. The resource overload resolves its text and hands it to
 * the string overload, which shows the Toast on the UI thread. The Activity is held for as long as
 * the handler lives.
 */
package com.calvafen.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows short messages as a Toast; callers may be on any thread.
 */
public class MessageHandler {
	private Activity	activity;

	public MessageHandler(Activity activity) {
		this.activity = activity;
	}

	public void showMessage(int resId) {
		// The string is looked up on the caller's thread, before anything is posted.
		showMessage(activity.getString(resId));
	}

	public void showMessage(final String msg) {
		// runOnUiThread runs the task at once when called on the UI thread and otherwise posts it
		// there, since a Toast needs the main looper.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
