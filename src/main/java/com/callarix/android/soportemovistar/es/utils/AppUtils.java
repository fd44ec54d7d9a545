/*
 * Reads the running app's version name from the package manager, looking the package up by the
 * context's own package name.
 */
package com.callarix.android.soportemovistar.es.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.backelite.bkdroid.util.BkLog;

public class AppUtils {

	private static final String TAG = "AppUtils";

	/**
	 * The versionName that the manifest gives this app, or "" when the package cannot be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// NameNotFoundException is logged with the package name and turned into an empty
			// string, so callers never see an exception from here.
			BkLog.e(TAG, "Package not found: " + context.getPackageName());
			return "";
		}
	}
}
