package com.backelite.bkdroid.util;

import android.util.Log;

/**
 * Stand-in for the outside BkDroid logging helper, which cannot be had: each level forwards the
 * tag and message to android.util.Log.
 */
public final class BkLog {

	private BkLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
