/*
 * Sends messages to Android logcat, short toasts or standard output, with all of them switched on
 * or off together by one static flag.
 */
package com.misarel.poseidon;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {

	private static final String logTag = "Poseidon";
	/**
	 * Read by every output method; it starts false, so nothing is shown until setEnabled(true).
	 */
	private static boolean enabled;

	public static void setEnabled(boolean enabled) {
		LogUtils.enabled = enabled;
	}

	public static void log(String msg) {
		if (enabled) {
			Log.d(logTag, msg);
		}
	}

	public static void logToast(Context context, String msg) {
		if (enabled) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void systemOut(String msg) {
		if (enabled) {
			System.out.println(msg);
		}
	}

	public static void e(String msg) {
		if (enabled) {
			Log.e(logTag, msg);
		}
	}

	public static void e(String msg, Exception e) {
		if (enabled) {
			Log.e(logTag, msg, e);
		}
	}

}
