/*
 * Gathers the device tests and gives access to device diagnostic readings. The constructor builds
 * each test once, gives it a display name and stores it under its runtime class, so callers can
 * fetch one by class or go through all of them. Most getters pass straight through to one
 * ADiagnostics object. The signal value comes from this class acting as a PhoneStateListener:
 * getRSSI returns its start value of 0 until startSignalStrengthListen has been called and a
 * reading has arrived. stopSignalStrengthListen, which also runs on finalize, ends the updates.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.renmeno.android.lib.common.ADiagnostics;
import com.renmeno.clientAPI.IDiagnostics;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class DeviceRepair extends PhoneStateListener {
	private ADiagnostics m_diag;
	private TelephonyManager m_tm;
	/**
	 * Keyed by getClass(), so each test class holds one instance; putting a second instance of the
	 * same class would replace the first.
	 */
	private HashMap<Class<?>, ITest> m_tests;
	
	/**
	 * Written by onSignalStrengthsChanged and read by getRSSI; stays 0 until the first signal
	 * update arrives.
	 */
	private int m_rssi = 0;
	
	public DeviceRepair(Context context, InputStream apnFile) {
		m_diag = new ADiagnostics(context, false);
		m_tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		m_tests = new HashMap<Class<?>, ITest>();

		{		
			ITest airplaneTest = new TestAirplaneMode();
			airplaneTest.setNameText("Airplane Mode");
			m_tests.put(airplaneTest.getClass(), airplaneTest);
		}
		
		{
			// The APN input stream is handed only to this test; this class never reads or closes
			// it.
			ITest gprsWifiSettings = new TestAPN(apnFile);
			gprsWifiSettings.setNameText("APN Settings");
			m_tests.put(gprsWifiSettings.getClass(), gprsWifiSettings);
		}
		
		{
			ITest gprsStatus = new TestDataOn();
			gprsStatus.setNameText("Data status");
			m_tests.put(gprsStatus.getClass(), gprsStatus);
		}
		
		{
			ITest testNetwork = new TestNetworkType();
			testNetwork.setNameText("Network Type");
			m_tests.put(testNetwork.getClass(), testNetwork);
		}
		
		{
			ITest batteryStatus = new TestBatteryStatus();
			batteryStatus.setNameText("Battery Status");
			m_tests.put(batteryStatus.getClass(), batteryStatus);
		}
		
		{
			ITest batteryLevel = new TestBatteryLevel();
			batteryLevel.setNameText("Battery Level");
			m_tests.put(batteryLevel.getClass(), batteryLevel);
		}
		
		{
			ITest freeDiskSpace = new TestDisk();
			freeDiskSpace.setNameText("Disk Space");
			m_tests.put(freeDiskSpace.getClass(), freeDiskSpace);
		}
		
		{
			ITest profileSettings = new TestProfile();
			profileSettings.setNameText("Ringtone Profile");
			m_tests.put(profileSettings.getClass(), profileSettings);
		}
		
		{
			ITest cpu = new TestCpu();
			cpu.setNameText("Cpu");
			m_tests.put(cpu.getClass(), cpu);
		}
		
		{
			ITest memory = new TestMemory();
			memory.setNameText("Memory");
			m_tests.put(memory.getClass(), memory);
		}
		
		{
			ITest trafficStats = new TestTrafficStats();
			trafficStats.setNameText("Data Traffic");
			m_tests.put(trafficStats.getClass(), trafficStats);
		}
	}
	
	@Override
	protected void finalize() {
		try {
			// Unregisters this listener so the TelephonyManager stops calling back; anything
			// thrown here or by super.finalize is swallowed.
			stopSignalStrengthListen();
			
			super.finalize();
		} catch (Throwable th) {}
	}
	
	public void startSignalStrengthListen() {
		m_tm.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	
	public void stopSignalStrengthListen() {
		// getSystemService can return null, so the guard keeps this call from throwing, including
		// during finalize.
		if (m_tm != null)
			m_tm.listen(this, PhoneStateListener.LISTEN_NONE);
	}
	
	public ITest getTest(Class<?> testClass) {
		// Returns null when no test of that exact class was registered; a superclass or interface
		// key does not match.
		return m_tests.get(testClass);
	}
	
	public Collection<ITest> getTests() {
		// The map's live values view, in no set order; changes to m_tests show through it.
		return m_tests.values();
	}
	
	public String getDeviceID() throws Exception {
		return m_diag.getDeviceID();
	}
	
	public String getVendor() throws Exception {
		return m_diag.getVendor();
	}
	
	public String getIMEI() throws Exception {
		return m_diag.getIMEI();
	}
	
	public String getIMSI() throws Exception {
		return m_diag.getIMSI();
	}
	
	public String getOSVersion() throws Exception {
		return m_diag.getOSVersion();
	}
	
	public int getBattery() throws Exception {
		return m_diag.getBattery();
	}
	
	public String getNetworkType() throws Exception {
		return m_diag.getNetworkType();
	}
	
	public String getOperatorName() throws Exception {
		return m_diag.getOperatorName();
	}
	
	public int getMNC() throws Exception {
		return m_diag.getMNC();
	}
	
	public int getMCC() throws Exception {
		return m_diag.getMCC();
	}
	
	public String getCurrentProfile() throws Exception {
		return m_diag.getCurrentProfile();
	}
	
	public boolean getIsRoaming() throws Exception {
		return m_diag.getIsRoaming();
	}
	
	public boolean getIsRooted() throws Exception {
		return m_diag.getIsRooted();
	}

	public IDiagnostics.CTNeighborCell[] getNearbyCellsIds() throws Exception {
		return m_diag.getNearbyCellsIds();
	}

	public int getRSSI() throws Exception {
		return m_rssi;
	}
	
	public int getMemory() throws Exception {
		return m_diag.getMemory();
	}
	
	public int getFreeMemory() throws Exception {
		return m_diag.getFreeMemory();
	}

	public String getFirmwareVersion() throws Exception {
		return m_diag.getFirmwareVersion();
	}

	public int getLac() throws Exception {
		return m_diag.getCellLocationAreaCode();
	}

	public int getCellId() throws Exception {
		return m_diag.getCellID();
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signal) {
		super.onSignalStrengthsChanged(signal);
		// Keeps only the GSM reading as returned by getGsmSignalStrength, without conversion.
		m_rssi = signal.getGsmSignalStrength();
	}
}
