package com.welnera.manager;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a message in an error alert that the OK button closes.
 */
public class MessageDialog {
	public static void show(Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error);
		builder.setMessage(message);
		builder.setNeutralButton(R.string.ok, null);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.show();
	}

	public static void show(Activity activity, int resId) {
		show(activity, activity.getString(resId));
	}
}
