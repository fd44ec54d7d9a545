/*
 * Checks the battery level and, when it is low, raises a notification rather than a failure. The
 * level comes from the sticky battery broadcast. There is no automatic fix, and the manual action
 * opens the power usage screen when the device has one.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import com.renmeno.common.CTLog;
import com.renmeno.common.XMLBuffer;

public class TestBatteryLevel extends ITest  {
	private int m_batteryLevel = 0;
	
	public TestBatteryLevel() {
		setHasManualAction(true);
		setRequiredSim(false);
	}
	
	@Override
	protected void runTestInternal(Context context) {
        // Passing a null receiver only returns the last sticky battery intent; nothing stays
        // registered.
        Intent batteryIntent = context.registerReceiver(
        		null,
        		new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        m_batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        
        // The raw EXTRA_LEVEL value is compared without dividing by a scale: 21 passes, while 20
        // or a missing level (read as 0) gives Notification.
        if (m_batteryLevel > 20)
        	setResult(TestResult.TestResultOK); 
        else
        	setResult(TestResult.TestResultNotification);
	}

	@Override
	protected void runFixInternal(Context context) {
	}

	@Override
	public void manualAction(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final ResolveInfo resolveInfo = 
				packageManager.resolveActivity(intent, 0);
		// Checking first avoids calling startActivity for an intent that no activity can handle.
		if (resolveInfo == null) {
			CTLog.warn("resolveInfo == null");
		} else
			context.startActivity(intent);
	}
	
	@Override
	public void generateXml(XMLBuffer xml) {
		xml.startTag(XmlTags.TestResultHeader);
		xml.startTag(XmlTags.TestId);
		xml.setValue(XmlTags.TestBatteryLevel);
		xml.endTag(XmlTags.TestId);
		writeXmlResult(xml);
		xml.startTag(XmlTags.TestResultInformation);		
		xml.startTag(XmlTags.TestBatteryLevel);
		xml.setValue(m_batteryLevel);
		xml.endTag(XmlTags.TestBatteryLevel);
		xml.endTag(XmlTags.TestResultInformation);
		xml.endTag(XmlTags.TestResultHeader);
	}
}
