/*
 * Checks whether the device is on a fast network, and can change the network preference or open
 * network settings. runTestInternal asks ADiagnostics and sets OK or Notification; runFixInternal
 * writes the secure NETWORK_PREFERENCE setting only when the app holds WRITE_SECURE_SETTINGS.
 */
package com.renmeno.devicerepair;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.renmeno.android.lib.common.ADiagnostics;
import com.renmeno.common.CTLog;

public class TestNetworkType extends ITest {

	public TestNetworkType() {
		setHasManualAction(true);
	}
	
	@Override
	protected void runTestInternal(Context context) {
		ADiagnostics diag = new ADiagnostics(context, false); 
		// If isUsingFastNetwork throws, neither setResult runs and the result stays as this method
		// found it.
		try {
			if ( diag.isUsingFastNetwork() ) {
				setResult(TestResult.TestResultOK);
			} else {
				setResult(TestResult.TestResultNotification);
			}
		} catch (Exception e) {
		}	
	}
	
	@Override
	protected void runFixInternal(Context context) {
		PackageManager pm = context.getPackageManager();
		int perm = pm.checkPermission(
				Manifest.permission.WRITE_SECURE_SETTINGS, 
				context.getPackageName());
		// Writing Settings.Secure needs WRITE_SECURE_SETTINGS; without it the user is left to
		// change the setting by hand.
		if (perm==PackageManager.PERMISSION_GRANTED)
		{
			ContentResolver cr = context.getContentResolver(); 
			Settings.Secure.putInt(cr, Settings.Secure.NETWORK_PREFERENCE, 1);
			// Fixed is reported right after the write; the network type is not checked again.
			setResult(TestResult.TestResultFixed);
		}
		else
		{
			CTLog.warn("Permission error: android.permission.WRITE_SECURE_SETTINGS");
			setResult(TestResult.TestResultFailedManualFix);
		}
	}

	@Override
	public void manualAction(Context context) {
		try {
			// Tries the phone app's Settings activity first; if starting it throws, the catch
			// tries its MobileNetworkSettings activity, and a second failure is only logged.
			Intent intent = new Intent( Settings.ACTION_DATA_ROAMING_SETTINGS );
			intent.setComponent( new ComponentName( "com.android.phone", "com.android.phone.Settings" ) );
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} catch (Exception e) {
			try {
				//other alternative ways
				Intent intent = new Intent( Settings.ACTION_DATA_ROAMING_SETTINGS );
				intent.setComponent( new ComponentName( "com.android.phone", "com.android.phone.MobileNetworkSettings") );
				intent.addCategory("android.intent.action.MAIN");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			} catch (Exception e2) {
				CTLog.warn("manualAction", e2);
			}
		}	

	}

}
