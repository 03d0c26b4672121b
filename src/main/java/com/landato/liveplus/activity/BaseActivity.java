/*
 * Gives every activity a modal helper that shows a message in an alert dialog whose OK button only
 * dismisses it.
 */
package com.landato.liveplus.activity;

import android.app.AlertDialog;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's activities: fragments show messages through modal.
 */
public class BaseActivity extends RoboFragmentActivity {

	public void modal(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
	}
}
