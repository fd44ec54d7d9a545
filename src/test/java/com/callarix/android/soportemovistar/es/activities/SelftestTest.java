/*
 * Drives the self-test end to end under Robolectric. Each test sets up phone state through the
 * Phone helper, opens a screen and calls Phone.runServices. It then checks three things: the
 * statuses held by the TestManager singleton, the activity the screen started (read through
 * Phone.nextActivity), and the stored preferences. The helpers below share that singleton and the
 * default shared preferences. This is why a check's status set on one screen is seen on the next
 * within the same test.
 */
package com.callarix.android.soportemovistar.es.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callarix.android.soportemovistar.es.Phone;
import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.callarix.android.soportemovistar.es.model.Test;
import com.callarix.android.soportemovistar.es.services.TestService;
import com.renmeno.devicerepair.TestProcessBase;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The self-test as the app joins it: SelftestActivity -> TestService -> TestManager -> the checks,
 * then the OK/KO screens, the autofix and manual-fix screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SelftestTest {

	/**
	 * Looks a check up by its id in the TestManager singleton, so every screen in a test sees the
	 * same Test object and its status.
	 */
	private static Test test(String id) {
		return TestManager.getInstance().getTest(id);
	}

	/**
	 * Sets the ringer mode through the AudioManager of Phone.context(); the silent mode set in a
	 * test is what the profile check later brings back to normal.
	 */
	private static void ringer(int mode) {
		((AudioManager) Phone.context().getSystemService(android.content.Context.AUDIO_SERVICE))
				.setRingerMode(mode);
	}

	/**
	 * Writes AIRPLANE_MODE_ON as 1 or 0 in the system settings; the airplane-mode autofix is shown
	 * below to write it back to 0.
	 */
	private static void airplane(int on) {
		Settings.System.putInt(Phone.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on);
	}

	/**
	 * Reads a string preference whose key is the given string resource, giving null when nothing
	 * was ever stored under it.
	 */
	private static String pref(int key) {
		return PreferenceManager.getDefaultSharedPreferences(Phone.context())
				.getString(Phone.context().getString(key), null);
	}

	/**
	 * commit writes synchronously, so an activity created right after this call already sees the
	 * flag.
	 */
	private static void manualActionDone() {
		PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit()
				.putBoolean(Phone.context().getString(R.string.pref_manual_action_executed), true).commit();
	}

	/** The self-test screen has been opened: it inits TestManager with the phone's state. */
	private static void selftestScreenOpened() {
		// Phone state changed after this call, such as the APN or airplane mode in the tests
		// below, still reaches the checks when koScreen runs them.
		TestManager.getInstance().init(Phone.context());
	}

	/** The KO screen after a manual action: it runs the checks again and lists the failed ones. */
	private static SelftestKOActivity koScreen() {
		// Set before the activity is created so that the KO screen takes its rerun path when it
		// starts.
		manualActionDone();
		SelftestKOActivity ko = Robolectric.setupActivity(SelftestKOActivity.class);
		// Lets the started services run the checks; without it the list would be inspected before
		// any result exists.
		Phone.runServices();
		return ko;
	}

	/**
	 * Finds the list row whose name text equals the check's display name, or gives null when the
	 * check is not listed. populateItems first makes the adapter's views children of the list, so
	 * that getChildAt can reach them.
	 */
	private static View row(SelftestKOActivity ko, String id) {
		ListView list = (ListView) ko.findViewById(R.id.listView);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.testNameTextView);
			// Matches by display name, so if two checks shared a name the first row would be
			// returned.
			if (name.getText().toString().equals(test(id).getName())) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Builds the intent for a fix screen; the autofix TEST_ID key is used for the manual-fix
	 * screen as well.
	 */
	private static Intent open(Class<?> screen, String id) {
		return new Intent(Phone.context(), screen).putExtra(SelftestKOAutofixActivity.TEST_ID, id);
	}

	@org.junit.Test
	public void fullRunWithEveryCheckPassingOpensOkScreen() {
		// Starts from the phone state in which, as the assertions show, all eleven checks pass.
		Phone.healthy();
		SelftestActivity run = Robolectric.setupActivity(SelftestActivity.class);
		ListView list = (ListView) run.findViewById(R.id.listView);
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("Modo avión", ((Test) list.getAdapter().getItem(0)).getName());

		Phone.runServices();

		// Progress equals the number of completed checks, so it reaches the list's count of 11
		// only when all have finished.
		assertEquals(11, ((SeekBar) run.findViewById(R.id.seekBar)).getProgress());
		assertEquals(SelftestOKActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
		assertTrue(run.isFinishing());
		// The run is recorded twice, as a preference and as a localhost cookie, both holding the
		// localised yes string.
		assertEquals(run.getString(R.string.yes), pref(R.string.pref_autotest_executed));
		assertTrue(CookieManager.getInstance().getCookie("localhost").contains("autotest=" + run.getString(R.string.yes)));
	}

	@org.junit.Test
	public void fullRunWithFailuresFixesAutoChecksAndOpensKoScreen() {
		Phone.healthy();
		// Two failures of different kinds: the silent ringer is fixed during the run, while
		// airplane mode is not, so the run ends on the KO screen.
		ringer(AudioManager.RINGER_MODE_SILENT);
		airplane(1);
		SelftestActivity run = Robolectric.setupActivity(SelftestActivity.class);

		Phone.runServices();

		// COMPLETED_FIXED rather than a pass: the check failed, its fix ran, and the ringer is
		// back to normal.
		assertEquals(Test.Status.COMPLETED_FIXED, test("TestProfile").getStatus());
		assertEquals(AudioManager.RINGER_MODE_NORMAL,
				((AudioManager) run.getSystemService(android.content.Context.AUDIO_SERVICE)).getRingerMode());
		// Airplane mode stays KO after the run and is left to its own autofix screen, which is
		// tested further down.
		assertEquals(Test.Status.COMPLETED_KO, test("TestAirplaneMode").getStatus());
		assertEquals(SelftestKOActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
	}

	@org.junit.Test
	public void backDuringRunAsksToCancelAndYesStopsTheRun() throws Exception {
		Phone.healthy();
		// Robolectric only records the service start. So the request is taken from the shadow
		// application, and the service is built by hand with create().
		ActivityController<SelftestActivity> controller = Robolectric.buildActivity(SelftestActivity.class).setup();
		final Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		final TestService service = Robolectric.buildIntentService(TestService.class, request).create().get();
		// The service's worker thread runs the checks while the user presses Back.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				// Android requires a Looper on a thread before a Handler can be created there, so
				// the worker prepares its own.
				Looper.prepare();
				// onHandleIntent is protected, so it is called by reflection on the worker thread,
				// leaving the main thread free to show the dialog.
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
						ReflectionHelpers.ClassParameter.from(Intent.class, request));
			}
		});
		Test first = test("TestAirplaneMode");
		worker.start();
		// Waits until the first check has left NOT_STARTED, or until the worker has ended early,
		// so that Back is pressed during the run and not before it; the 5 ms sleep keeps the loop
		// from spinning.
		while (first.getStatus() == Test.Status.NOT_STARTED && worker.isAlive()) {
			Thread.sleep(5);
		}

		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.selftest_cancel), shadowOf(ask).getMessage().toString());
		// After Yes, the main looper is idled, the worker gets up to ten seconds to stop, and the
		// looper is idled again so that anything the stopped run posted is handled before the
		// assertions.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		worker.join(10000);
		ShadowLooper.idleMainLooper();

		assertTrue(controller.get().isFinishing());
		// Cancelling empties the manager's checks and opens no result screen.
		assertTrue(TestManager.getInstance().getAllTests().isEmpty());
		assertNull(Phone.nextActivity());
	}

	@org.junit.Test
	public void koScreenListsFailedChecksAndRoutesEachTap() {
		Phone.healthy();
		selftestScreenOpened();
		// Four failures are set up: an APN list, an EDGE connection, a cold battery, and a traffic
		// usage threshold of 0.
		Phone.apns("214/01/internet.21401");
		Phone.mobile(TelephonyManager.NETWORK_TYPE_EDGE);
		Phone.battery(80, BatteryManager.BATTERY_HEALTH_COLD);
		((TestProcessBase) test("TestTrafficStats").getItest()).setUsageThreshold(0);
		SelftestKOActivity ko = koScreen();

		// Exactly the four failed checks are listed.
		assertEquals(4, ((ListView) ko.findViewById(R.id.listView)).getAdapter().getCount());
		// Each row opens what its check needs. APN opens the autofix screen with its id. Network
		// type opens the manual-fix screen. Battery opens the SMS report. Traffic starts no
		// activity and shows only a dialog with its actions.
		row(ko, "TestAPN").performClick();
		Intent autofix = Phone.nextActivity();
		assertEquals(SelftestKOAutofixActivity.class.getName(), autofix.getComponent().getClassName());
		assertEquals("TestAPN", autofix.getStringExtra(SelftestKOAutofixActivity.TEST_ID));
		row(ko, "TestNetworkType").performClick();
		Intent manual = Phone.nextActivity();
		assertEquals(SelftestKOManualFixActivity.class.getName(), manual.getComponent().getClassName());
		// The flags are compared whole, so NO_HISTORY must be the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, manual.getFlags());
		row(ko, "TestBatteryStatus").performClick();
		assertEquals(SelftestKOSendSmsActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
		row(ko, "TestTrafficStats").performClick();
		assertNull(Phone.nextActivity());
		assertEquals(test("TestTrafficStats").getActions(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The APN row, recycled for the traffic check once that is fixed, no longer opens the APN fix.
		ListView list = (ListView) ko.findViewById(R.id.listView);
		// Setting the status directly, without a run, is enough for the adapter to treat the
		// traffic row as fixed.
		test("TestTrafficStats").setStatus(Test.Status.COMPLETED_FIXED);
		// The APN row is handed to getView as the convertView at the traffic check's position, so
		// the click goes to the row rebound for traffic.
		View recycled = row(ko, "TestAPN");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matched by identity, which works because the adapter holds the manager's own Test
			// objects.
			if (list.getAdapter().getItem(i) == test("TestTrafficStats")) {
				list.getAdapter().getView(i, recycled, list).performClick();
			}
		}
		assertEquals(test("TestTrafficStats").getName(),
				((TextView) recycled.findViewById(R.id.testNameTextView)).getText().toString());
		assertNull(Phone.nextActivity());

		// Return closes the screen and empties the manager's checks, just as cancelling during a
		// run does.
		ko.onReturnClick(null);
		assertTrue(ko.isFinishing());
		assertTrue(TestManager.getInstance().getAllTests().isEmpty());
	}

	@org.junit.Test
	public void koScreenHidesDependentChecksWhileAirplaneModeFails() {
		Phone.healthy();
		selftestScreenOpened();
		// Data is turned off as well as airplane mode on, yet only the airplane row is listed.
		Phone.dataEnabled(false);
		airplane(1);
		SelftestKOActivity ko = koScreen();

		assertEquals(1, ((ListView) ko.findViewById(R.id.listView)).getAdapter().getCount());
		assertTrue(row(ko, "TestAirplaneMode") != null);
	}

	@org.junit.Test
	public void autofixRunsTheFixAndClosesQuietlyWhenFixed() {
		Phone.healthy();
		selftestScreenOpened();
		airplane(1);
		koScreen();
		Phone.nextActivity();
		SelftestKOAutofixActivity autofix = Robolectric.buildActivity(SelftestKOAutofixActivity.class,
				open(SelftestKOAutofixActivity.class, "TestAirplaneMode")).setup().get();

		// While the fix is running, onKeyDown returns true for Back and the screen stays open.
		autofix.onDoFixClick(null);
		assertTrue(autofix.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(autofix.isFinishing());
		Phone.runServices();

		// The default of 1 means a missing setting would also fail, so 0 must have been written.
		assertEquals(0, Settings.System.getInt(autofix.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1));
		assertEquals(Test.Status.COMPLETED_FIXED, test("TestAirplaneMode").getStatus());
		// isFixRun records that the fix ran, apart from the status that shows it worked.
		assertTrue(test("TestAirplaneMode").isFixRun());
		assertTrue(autofix.isFinishing());
		// When the fix worked, the screen closes without starting a follow-up screen.
		assertNull(Phone.nextActivity());
	}

	@org.junit.Test
	public void autofixStillFailingOrRefusedOffersTheSmsReport() {
		Phone.healthy();
		selftestScreenOpened();
		// A SIM set up so that, as the assertions show, the APN check fails and its fix does not
		// clear it.
		Phone.sim("21403");
		koScreen();
		Phone.nextActivity();
		SelftestKOAutofixActivity autofix = Robolectric.buildActivity(SelftestKOAutofixActivity.class,
				open(SelftestKOAutofixActivity.class, "TestAPN")).setup().get();

		autofix.onDoFixClick(null);
		Phone.runServices();

		// Still KO after the fix, so the screen hands over to the SMS report, passing the check's
		// id under TEST_ID_KEY, and then closes.
		assertEquals(Test.Status.COMPLETED_KO, test("TestAPN").getStatus());
		Intent sms = Phone.nextActivity();
		assertEquals(SelftestKOSendSmsActivity.class.getName(), sms.getComponent().getClassName());
		assertEquals("TestAPN", sms.getStringExtra(SelftestKOSendSmsActivity.TEST_ID_KEY));
		assertTrue(autofix.isFinishing());

		// A fresh screen whose fix is refused takes the same route to the SMS report.
		SelftestKOAutofixActivity refused = Robolectric.buildActivity(SelftestKOAutofixActivity.class,
				open(SelftestKOAutofixActivity.class, "TestAPN")).setup().get();
		refused.onCancelClick(null);
		assertEquals(SelftestKOSendSmsActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
		assertTrue(refused.isFinishing());
	}

	@org.junit.Test
	public void manualFixOpensSettingsAndReturningRunsTheChecksAgain() {
		Phone.healthy();
		selftestScreenOpened();
		Phone.mobile(TelephonyManager.NETWORK_TYPE_EDGE);
		koScreen();
		SelftestKOManualFixActivity manual = Robolectric.buildActivity(SelftestKOManualFixActivity.class,
				open(SelftestKOManualFixActivity.class, "TestNetworkType")).setup().get();

		// Opens the system settings and stores the manual-action flag, so that the next KO screen
		// reruns the checks.
		manual.onDoFixClick(null);

		Intent settings = Phone.nextActivity();
		// The settings screen is identified only by its action string.
		assertEquals("android.settings.DATA_ROAMING_SETTINGS", settings.getAction());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(manual)
				.getBoolean(manual.getString(R.string.pref_manual_action_executed), false));

		// The user switches to a fast network and comes back: the checks run again, all pass.
		Phone.mobile(TelephonyManager.NETWORK_TYPE_LTE);
		// Created straight after, relying on the flag that onDoFixClick stored, so koScreen's
		// manualActionDone is not needed here.
		SelftestKOActivity ko = Robolectric.setupActivity(SelftestKOActivity.class);
		Phone.runServices();
		assertEquals(SelftestOKActivity.class.getName(), Phone.nextActivity().getComponent().getClassName());
		assertTrue(ko.isFinishing());
	}
}
