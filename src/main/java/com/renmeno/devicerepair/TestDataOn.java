/*
 * Checks whether mobile data is enabled, records the roaming setting, and tries to switch data on.
 * runTestInternal stores both flags for generateXml and sets OK, Notification or Failed;
 * runFixInternal calls enableData and then polls getDataEnabled until data reads as on. Enabling
 * and reading both try hidden ConnectivityManager methods through reflection first and fall back
 * to TelephonyManager when that fails. manualAction opens a data settings screen for the user.
 */
package com.renmeno.devicerepair;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renmeno.android.lib.common.AApplicationExplorer;
import com.renmeno.common.CTApplication;
import com.renmeno.common.CTLog;
import com.renmeno.common.XMLBuffer;

import java.lang.reflect.Method;

public class TestDataOn extends ITest {

	/**
	 * Values from the last runTestInternal, written by generateXml; before any run both are false.
	 */
	private boolean m_dataEnabled;
	private boolean m_roamingEnabled;
	CTApplication m_app;
	/**
	 * Set through notifyRoamingDisabled and read only by runTestInternal, so it must be set before
	 * the test runs to change its result.
	 */
	boolean m_notifyRoamingDisabled = false;
	
	public TestDataOn() {
		setHasManualAction(true);
	}
	
	@Override
	protected void runTestInternal(Context context) {
	
		m_dataEnabled = getDataEnabled(context);
		m_roamingEnabled = getDataRomaingEnabled(context);
		
		if ( m_dataEnabled ) {
			setResult(TestResult.TestResultOK);
			// if user request notification when the roaming is disabled, 
			// notify the user the data connectivity is On, but Roaming is off
			if (m_notifyRoamingDisabled && m_roamingEnabled == false)
			{
				setResult(TestResult.TestResultNotification);
			}
		}	
		else
		{
			setResult(TestResult.TestResultFailed);
		} 
	}

	@Override
	protected void runFixInternal(Context context) {
		try {
			enableData(context);
			boolean dataOn = false;
			// Up to six checks with a 3-second sleep after each one that still reads off, so a
			// failed fix takes about 18 seconds; data showing on at the third check ends the loop
			// after about 6 seconds.
			for ( int i = 5; i >= 0; --i ) {
				dataOn = getDataEnabled(context);
				if (!dataOn) {
					try {
						// An interrupt only cuts the current wait short; polling continues.
						Thread.sleep(3000);
					} 
					catch (InterruptedException e) {
					}
				}
				if (dataOn) {
					break;
				}
			}		
			
			if ( dataOn ) {
				setResult(TestResult.TestResultFixed);
			} else {
				setResult(TestResult.TestResultFailedManualFix);
			}
		} catch(Exception e) {
			// An exception from either enable route lands here and is reported as needing a manual
			// fix.
			e.printStackTrace();
			CTLog.warn("TestDataOn.runTest " + e.toString() + " " + e.getMessage(), e);
			setResult(TestResult.TestResultFailedManualFix);
		}		
	}

	@Override
	public void manualAction(Context context) {
	    try
	    {
	    	// First tries a device-specific data manager activity through AApplicationExplorer;
	    	// any exception from that falls through to the standard phone settings screen.
	    	CTApplication app = new CTApplication();
	    	app.m_exe = "com.motorola.blur.datamanager.app";
	    	app.m_args = "com.motorola.blur.datamanager.app.DataManagerAppPreferenceActivity"; 
    		AApplicationExplorer appEx = new AApplicationExplorer(context);
    		appEx.start(app);
	    }
	    catch (Exception e)
	    {
			try{
				Intent intent = new Intent( Settings.ACTION_DATA_ROAMING_SETTINGS );
				intent.setComponent( new ComponentName( "com.android.phone", "com.android.phone.Settings" ) );
				// NO_HISTORY keeps the screen off the back stack, and NEW_TASK is required to
				// start an activity from a Context that need not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			catch (Exception e1)
			{
				CTLog.warn("manualAction", e1);
			}
	    }
	}

	private void enableData(Context context) throws Exception  {
		try {
			ConnectivityManager dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// setMobileDataEnabled is not public API, so it is found by reflection; if it is
			// absent or the call fails, the catch tries the telephony route.
			Method dataMtd = ConnectivityManager.class.getMethod("setMobileDataEnabled", new Class[]{ boolean.class });
			dataMtd.invoke(dataManager, new Object[] { true });
		
		} catch(Exception e) {
			// Exceptions in this fallback are not caught here and reach runFixInternal.
			TelephonyManager dataManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> telephonyManagerClass = Class.forName(dataManager.getClass().getName()); // Get the TelephonyManager class
			Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony"); // Get the Method object for the internal method.
			getITelephonyMethod.setAccessible(true); // Wavier for the method
			Object ITelephonyStub = getITelephonyMethod.invoke(dataManager); // Get the ITelephony stub
			Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName()); // Get the stub class Telephony
			Method dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity"); // Method object for the internal method.
			dataConnSwitchmethod.setAccessible(true); // Waiver for the method.
			dataConnSwitchmethod.invoke(ITelephonyStub); // Invoke the corresponding method in the internal Class. 			
		}
	}	

	private boolean getDataEnabled(Context context) {
		boolean dataEnabled = false;
		try { 
			ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reads the same hidden flag that enableData sets, again through reflection.
			Method dataCase = ConnectivityManager.class.getMethod("getMobileDataEnabled");
            Object retobj = dataCase.invoke(connectivity);
            dataEnabled = ((Boolean)retobj).booleanValue();
		} catch (Exception e) {
			try {
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// The fallback reports true only when data is actually connected, so data that is
				// enabled but not yet connected reads as off.
				if (telephony.getDataState() == TelephonyManager.DATA_CONNECTED) {
					dataEnabled = true;
				}
			} catch (Exception e1) {
				// When both reads fail the method returns false, which the test reports as Failed.
				CTLog.warn("getDataEnabled2 " + e1.toString() + " " + e1.getMessage(), e1);
			}	
		}		
		return dataEnabled;
	}
	
    public boolean getDataRomaingEnabled(Context context) 
    {
        // A missing DATA_ROAMING setting defaults to 0 and so reads as roaming off.
        return Settings.Secure.getInt(context.getContentResolver(),
        		Settings.Secure.DATA_ROAMING, 0) == 1;
    }
    public void notifyRoamingDisabled(boolean notify)
    {
    	m_notifyRoamingDisabled = notify;
    }
    
	@Override
	public void generateXml(XMLBuffer xml) {
		// Writes the flags from the last run under TestDataStatus, after the common result from
		// writeXmlResult.
		xml.startTag( XmlTags.TestResultHeader );
			xml.writeElement( XmlTags.TestId, XmlTags.TestDataStatus );
			writeXmlResult( xml );
			xml.startTag( XmlTags.TestResultInformation );
				xml.startTag( XmlTags.TestDataStatus );
					xml.writeElement( XmlTags.DataEnabled, m_dataEnabled );
					xml.writeElement( XmlTags.RoamingEnabled, m_roamingEnabled );
				xml.endTag( XmlTags.TestDataStatus );
			xml.endTag( XmlTags.TestResultInformation );
		xml.endTag( XmlTags.TestResultHeader );
	}
}
