/*
 * Checks the ringer mode: normal and vibrate pass, and silent fails. The fix sets the ringer to
 * normal, and the manual action opens the sound settings. generateXml reports the mode saved by
 * the most recent runTestInternal, so it should be called after a run.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.renmeno.common.CTLog;
import com.renmeno.common.XMLBuffer;

public class TestProfile extends ITest {
	/**
	 * Ringer mode saved by the last run; before any run it is 0, which equals RINGER_MODE_SILENT,
	 * so generateXml would write "silent".
	 */
	private int m_profile;
	
	public TestProfile() {
		
		setHasManualAction(false);
		setRequiredSim(false);
	}

	@Override
	protected void runTestInternal(Context context) {
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		m_profile = am.getRingerMode();
		
		// Any other mode value leaves the result as it was, since no setResult call is made.
		switch (m_profile) {
		case AudioManager.RINGER_MODE_NORMAL:
			CTLog.info("Current profile: Normal");
			setResult(TestResult.TestResultOK);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			CTLog.info("Current profile: Vibrate");
			setResult(TestResult.TestResultOK);
			break;
		case AudioManager.RINGER_MODE_SILENT:
			CTLog.info("Current profile: Silent");
			setResult(TestResult.TestResultFailed);
			break;			
		}
	}

	@Override
	protected void runFixInternal(Context context) {

			try {	
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				setResult(TestResult.TestResultFixed);
			}
			catch (Exception e) {
				setResult(TestResult.TestResultFailedManualFix);
			}
	}

	@Override
	public void manualAction(Context context) {
		try	{
			Intent intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
			// setFlags replaces all flags and addFlags keeps them, so both NO_HISTORY and NEW_TASK
			// end up set; NEW_TASK is needed when the context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			CTLog.warn("manualAction", e);
		}

	}
	
	public boolean isVibrateEnabled(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vibMode = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		// Only VIBRATE_SETTING_ON counts; the "only when silent" setting returns false.
		return vibMode == AudioManager.VIBRATE_SETTING_ON;
	}
	
	@Override
	public void generateXml(XMLBuffer xml) {

		xml.startTag(XmlTags.TestResultHeader);
		xml.writeElement(XmlTags.TestId, XmlTags.TestProfile);
		writeXmlResult(xml);
	
		xml.startTag(XmlTags.TestResultInformation);
		xml.startTag(XmlTags.TestProfile);
		// An unknown mode leaves the profile element empty.
		switch (m_profile) {
		case AudioManager.RINGER_MODE_NORMAL:
			xml.setValue(XmlTags.ProfileNormal);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			xml.setValue(XmlTags.ProfileVibrate);
			break;
		case AudioManager.RINGER_MODE_SILENT:
			xml.setValue(XmlTags.ProfileSilent);
			break;			
		}
		xml.endTag(XmlTags.TestProfile);
		xml.endTag(XmlTags.TestResultInformation);	
		xml.endTag(XmlTags.TestResultHeader);
	}		

}
