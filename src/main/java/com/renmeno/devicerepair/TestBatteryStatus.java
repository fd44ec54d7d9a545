/*
 * Checks battery health from the sticky battery broadcast and reports it in XML. Good and unknown
 * health pass, and the named bad states fail. There is no fix and no manual action.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.renmeno.common.XMLBuffer;

public class TestBatteryStatus extends ITest {
	private int m_batteryStatus = 0;
	
	public TestBatteryStatus() {
		setHasManualAction(false);
		setRequiredSim(false);
	}
	
	@Override
	protected void runTestInternal(Context context) {
        Intent batteryIntent = context.registerReceiver(
        		null,
        		new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing extra reads as 0, which matches no case below, so the result stays NotRun from
        // runTest's reset.
        m_batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        
        switch (m_batteryStatus) {
        	// UNKNOWN passes the check, but generateXml has no case for it, so it is written there
        	// as BatteryHealthFailed.
        	case BatteryManager.BATTERY_HEALTH_GOOD:
        	case BatteryManager.BATTERY_HEALTH_UNKNOWN:
        		setResult(TestResult.TestResultOK);
        		break;
        	case BatteryManager.BATTERY_HEALTH_COLD:
        	case BatteryManager.BATTERY_HEALTH_DEAD:
        	case BatteryManager.BATTERY_HEALTH_OVERHEAT:
        	case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
        	case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
        		setResult(TestResult.TestResultFailed);
        		break;
        }
	}

	@Override
	protected void runFixInternal(Context context) {
	}

	@Override
	public void manualAction(Context context) {
	}
	
	@Override
	public void generateXml(XMLBuffer xml) {
		xml.startTag(XmlTags.TestResultHeader);
		xml.startTag(XmlTags.TestId);
		xml.setValue(XmlTags.TestBatteryHealth);
		xml.endTag(XmlTags.TestId);
		writeXmlResult(xml);
		xml.startTag(XmlTags.TestResultInformation);
		xml.startTag(XmlTags.TestBatteryHealth);
		switch (m_batteryStatus) {
			case BatteryManager.BATTERY_HEALTH_GOOD:
				xml.setValue(XmlTags.BatteryHealthGood);
				break;
			case BatteryManager.BATTERY_HEALTH_COLD:
				xml.setValue(XmlTags.BatteryHealthCold);
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				xml.setValue(XmlTags.BatteryHealthOverVoltage);
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				xml.setValue(XmlTags.BatteryHealthOverHeat);
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				xml.setValue(XmlTags.BatteryHealthDead);
				break;
			// Also covers unknown health, the unspecified-failure state, and the start value 0
			// when no run has set m_batteryStatus.
			default:
				xml.setValue(XmlTags.BatteryHealthFailed);
				break;
		}
		xml.endTag(XmlTags.TestBatteryHealth);
		xml.endTag(XmlTags.TestResultInformation);
		xml.endTag(XmlTags.TestResultHeader);
	}
}
