/*
 * Checks that airplane mode is off and can switch it off. The check reads the system setting. The
 * fix writes the setting back to 0, broadcasts the change and waits for the radio, and the manual
 * action opens the airplane mode settings screen. generateXml reports the result and a flag for
 * airplane mode.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renmeno.common.CTLog;
import com.renmeno.common.XMLBuffer;

public class TestAirplaneMode extends ITest  {
	public TestAirplaneMode() {
		setHasManualAction(true);
		setRequiredSim(false);
	}
	
	@Override
	protected void runTestInternal(Context context) {		
        int airplaneMode = 
        		Settings.System.getInt(
        				context.getContentResolver(), 
        				Settings.System.AIRPLANE_MODE_ON, 
        				0);

        // A missing setting reads as 0, so it counts as off.
        if (airplaneMode == 0)
        	setResult(TestResult.TestResultOK); 
        else
        	setResult(TestResult.TestResultFailed);
	}

	@Override
	protected void runFixInternal(Context context) {
        try {
        	TestResult initialResult = getResult();
        	
        	TelephonyManager tm = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);

			Intent intent =new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			Settings.System.putInt(
					context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON,
					0);
			intent.putExtra("state", false);
			// Two broadcasts go out: one without extras and one carrying state=false.
			context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
			context.sendBroadcast(intent);
        	
			// wait a little for the SIM or the network to come back
			for(int i = 3; i > 0 && tm.getSimState() != TelephonyManager.SIM_STATE_READY 
					&& tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN; i--) {
				try {
					Thread.sleep(6*1000);
				} catch (InterruptedException e) {
				}
			}
			
			
			// RetainFixed lets the next runTest report Fixed instead of OK if the check then
			// passes.
			if (initialResult == TestResult.TestResultRetainFixed) {
				// a fix was already applied before, report it as fixed
				setResult(TestResult.TestResultFixed);
			} else {
				// set the result like this so we retain that we ran a fix test.
				setResult(TestResult.TestResultRetainFixed);	
			}
        } catch (Exception e) {
        	setResult(TestResult.TestResultFailedManualFix);
        }
	}

	@Override
	public void manualAction(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			CTLog.warn("manualAction", e);
		}
	}
	
	@Override
	public void generateXml(XMLBuffer xml) {
		xml.startTag(XmlTags.TestResultHeader);
		xml.writeElement(XmlTags.TestId, XmlTags.TestAirplane);
		writeXmlResult(xml);
		xml.startTag(XmlTags.TestResultInformation);
		// True for any result other than OK, so Fixed and RetainFixed also report airplane mode as
		// on.
		xml.writeElement(XmlTags.TestAirplane, this.getResult() != TestResult.TestResultOK);
		xml.endTag(XmlTags.TestResultInformation);
		xml.endTag(XmlTags.TestResultHeader);
	}
}
