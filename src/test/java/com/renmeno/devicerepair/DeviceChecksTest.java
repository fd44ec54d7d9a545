/*
 * Runs each device check against phone states set through the Phone helper, Settings, AudioManager
 * and the ActivityManager shadow, and reads the TestResult the check keeps after runTest or
 * runFix. One check object is reused while the state changes, so each runTest reads the state
 * again. A fix either changes the state itself or leaves TestResultFailedManualFix when the app
 * cannot change it.
 */
package com.renmeno.devicerepair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.callarix.android.soportemovistar.es.Phone;
import com.renmeno.android.lib.common.AApnExplorer;
import com.renmeno.clientAPI.IApnExplorer.CTApn;
import com.renmeno.devicerepair.ITest.TestResult;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each device check reaches its result from the device state, and its fix changes that state.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

	private final Context mContext = Phone.context();

	/**
	 * runTest stores the outcome in the check, and getResult reads it back.
	 */
	private TestResult run(ITest test) {
		test.runTest(mContext);
		return test.getResult();
	}

	/**
	 * TestAPN takes the operator APN list as a stream, here the apnsconf.xml asset.
	 */
	private TestAPN apnCheck() throws Exception {
		return new TestAPN(mContext.getAssets().open("apnsconf.xml"));
	}

	/**
	 * Registers this JVM's own pid, not a made-up one, under the package name. getRunningProcesses
	 * is expected to list it for the package.
	 */
	private void runningApp() {
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(
				mContext.getPackageName(), (int) ProcessHandle.current().pid(), null);
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(app));
	}

	@Test
	public void airplaneModeOnFailsAndItsFixTurnsItOff() {
		Phone.sim("21407");
		TestAirplaneMode airplane = new TestAirplaneMode();
		assertEquals(TestResult.TestResultOK, run(airplane));
		Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertEquals(TestResult.TestResultFailed, run(airplane));
		airplane.runFix(mContext);
		assertEquals(0, Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1));
		// After its fix the check reports Fixed rather than OK, although airplane mode is now off.
		assertEquals(TestResult.TestResultFixed, run(airplane));
	}

	@Test
	public void silentRingerFailsAndItsFixSetsNormal() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		TestProfile profile = new TestProfile();
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Vibrate counts as OK; only silent fails.
		assertEquals(TestResult.TestResultOK, run(profile));
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertEquals(TestResult.TestResultFailed, run(profile));
		profile.runFix(mContext);
		// runFix sets the result itself, so no further run is needed before reading Fixed.
		assertEquals(TestResult.TestResultFixed, profile.getResult());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void batteryLevelAtOrBelowTwentyNotifiesAndHealthDecidesStatus() {
		TestBatteryLevel level = new TestBatteryLevel();
		TestBatteryStatus status = new TestBatteryStatus();
		Phone.battery(21, BatteryManager.BATTERY_HEALTH_GOOD);
		assertEquals(TestResult.TestResultOK, run(level));
		assertEquals(TestResult.TestResultOK, run(status));
		// Level 21 is OK and 20 notifies, so the limit is at or below 20. COLD health fails the
		// status check, while UNKNOWN health passes it.
		Phone.battery(20, BatteryManager.BATTERY_HEALTH_COLD);
		assertEquals(TestResult.TestResultNotification, run(level));
		assertEquals(TestResult.TestResultFailed, run(status));
		Phone.battery(20, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		assertEquals(TestResult.TestResultOK, run(status));
	}

	@Test
	public void diskNotifiesUnderTenPercentOrUnderOneHundredMegabytesFree() {
		TestDisk disk = new TestDisk();
		Phone.disks(500000);
		// 500000 passes, while 50000 and 0 both notify.
		assertEquals(TestResult.TestResultOK, run(disk));
		Phone.disks(50000);
		assertEquals(TestResult.TestResultNotification, run(disk));
		Phone.disks(0);
		assertEquals(TestResult.TestResultNotification, run(disk));
	}

	@Test
	public void slowOrMissingNetworkNotifies() {
		Phone.sim("21407");
		TestNetworkType network = new TestNetworkType();
		// Wi-Fi and LTE pass; EDGE counts as slow, and no connection at all also notifies.
		Phone.wifi();
		assertEquals(TestResult.TestResultOK, run(network));
		Phone.mobile(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(TestResult.TestResultOK, run(network));
		Phone.mobile(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals(TestResult.TestResultNotification, run(network));
		Phone.offline();
		assertEquals(TestResult.TestResultNotification, run(network));
	}

	@Test
	public void dataOffFailsAndAnAppCannotSwitchItOn() {
		Phone.sim("21407");
		TestDataOn data = new TestDataOn();
		Phone.dataEnabled(true);
		assertEquals(TestResult.TestResultOK, run(data));
		Phone.dataEnabled(false);
		assertEquals(TestResult.TestResultFailed, run(data));
		// The fix cannot switch mobile data on, so it leaves FailedManualFix.
		data.runFix(mContext);
		assertEquals(TestResult.TestResultFailedManualFix, data.getResult());
		// Without a SIM the check does not run and reports NotRunSim.
		Phone.noSim();
		assertEquals(TestResult.TestResultNotRunSim, run(data));
	}

	@Test
	public void usageOverTheThresholdNotifiesUnlessTheAppIsIgnored() {
		runningApp();
		TestCpu cpu = new TestCpu();
		assertTrue(cpu.getRunningProcesses(mContext).values().iterator().next().pidList
				.contains((int) ProcessHandle.current().pid()));
		TestMemory memory = new TestMemory();
		TestTrafficStats traffic = new TestTrafficStats();
		// At the default threshold the traffic check passes. Threshold 0 then makes any measured
		// usage exceed it.
		assertEquals(TestResult.TestResultOK, run(traffic));
		cpu.setUsageThreshold(0);
		memory.setUsageThreshold(0);
		traffic.setUsageThreshold(0);
		assertEquals(TestResult.TestResultNotification, run(cpu));
		assertEquals(TestResult.TestResultNotification, run(memory));
		assertEquals(TestResult.TestResultNotification, run(traffic));
		// The failed-apps history names the offending app by its package name in m_mdUID.
		assertEquals(mContext.getPackageName(), cpu.getFailedAppsHistoryList().get(0).m_mdUID);

		HashSet<String> ignored = new HashSet<String>(Collections.singleton(mContext.getPackageName()));
		// Ignored package names are left out, so all three checks pass at threshold 0 and the
		// history is empty again.
		cpu.setIgnoredApps(ignored);
		memory.setIgnoredApps(ignored);
		traffic.setIgnoredApps(ignored);
		assertEquals(TestResult.TestResultOK, run(cpu));
		assertEquals(TestResult.TestResultOK, run(memory));
		assertEquals(TestResult.TestResultOK, run(traffic));
		assertTrue(cpu.getFailedAppsHistoryList().isEmpty());
	}

	@Test
	public void apnCheckPassesWithTheOperatorsApnAndItsFixAddsAndPrefersIt() throws Exception {
		Phone.sim("21407");
		Phone.apns("214/01/internet.21401");
		TestAPN apn = apnCheck();
		// The SIM is 21407 but only a 21401 APN exists, so the check fails.
		assertEquals(TestResult.TestResultFailed, run(apn));

		// The fix adds the operator's APN from the asset as preferred and marks the result Fixed;
		// a new run then passes.
		apn.runFix(mContext);

		assertEquals(TestResult.TestResultFixed, apn.getResult());
		assertEquals(TestResult.TestResultOK, run(apn));
		AApnExplorer explorer = new AApnExplorer(mContext);
		explorer.reloadApnList();
		explorer.getNextApn();
		// The added APN comes second, after the seeded one.
		CTApn added = explorer.getNextApn();
		explorer.closeApnList();
		assertEquals("internet.21407", added.apn);
		assertEquals(7, added.mnc);
		assertTrue(added.current);
	}

	@Test
	public void apnCheckFailsWithoutAnApnForTheSimsOperator() throws Exception {
		Phone.sim("21403");
		Phone.apns("214/07/internet.21407");
		TestAPN apn = apnCheck();
		// No APN for 21403 is expected in the asset, so the check fails and the fix has nothing to
		// add.
		assertEquals(TestResult.TestResultFailed, run(apn));
		apn.runFix(mContext);
		assertEquals(TestResult.TestResultFailedManualFix, apn.getResult());
	}
}
