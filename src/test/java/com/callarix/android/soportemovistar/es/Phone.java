/*
 * Static helpers that put the shadowed system services into the state a phone reports: SIM and
 * line number, active connection, battery broadcast, storage stats, APN rows, mobile data, and the
 * queues of started services and activities. Each call overwrites only what it touches, so tests
 * combine them, and healthy() stacks them all. All state goes to the application context that
 * RuntimeEnvironment provides.
 */
package com.callarix.android.soportemovistar.es;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.ApnProvider;
import com.callarix.android.soportemovistar.es.services.TestService;
import com.renmeno.android.lib.common.AApnExplorer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets the device state that a phone has, through Robolectric's shadows.
 */
public final class Phone {

	/**
	 * LINE_NUMBER is what the SIM reports; NUMBER is the same number without the +34 prefix, the
	 * form that MainScreenTest expects in the phone cookie.
	 */
	public static final String LINE_NUMBER = "+34612345678";
	public static final String NUMBER = "612345678";

	private Phone() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A ready SIM of operator 21407 (or the one given) with its line number. */
	public static void sim(String operator) {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator(operator);
		shadowOf(tm).setSimOperatorName("Operador " + operator);
		shadowOf(tm).setNetworkOperatorName("Operador " + operator);
		// The subscriber id starts with the operator code: operator 21407 gives 214070123456789.
		shadowOf(tm).setSubscriberId(operator + "0123456789");
		shadowOf(tm).setLine1Number(LINE_NUMBER);
	}

	public static void noSim() {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// Clears what sim() set: an empty operator, and null subscriber id and line number.
		shadowOf(tm).setSimOperator("");
		shadowOf(tm).setSubscriberId(null);
		shadowOf(tm).setLine1Number(null);
	}

	public static void wifi() {
		// Wi-Fi has no subtype, hence subtype 0 and an empty subtype name.
		network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
	}

	/** A mobile data connection of the given TelephonyManager.NETWORK_TYPE_*. */
	public static void mobile(int subtype) {
		network(ConnectivityManager.TYPE_MOBILE, subtype, "MOBILE",
				TelephonyManager.getNetworkTypeName(subtype));
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how ConnectivityManager reports no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The connection as a phone reports it: type and subtype with their names, connected. */
	private static void network(int type, int subtype, String typeName, String subtypeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED);
		// Written by reflection into NetworkInfo's private fields so that getTypeName and
		// getSubtypeName return them; the field names must match the framework's.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The sticky battery broadcast that the system sends. */
	public static void battery(int level, int health) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		// Scale 100 makes the level a percentage: level 80 means 80%.
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
		// Sticky, so registerReceiver with a null receiver returns this intent, as it does with
		// the system's battery broadcast.
		context().sendStickyBroadcast(intent);
	}

	public static void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The phone's APN list, held by the stand-in provider, with the APNs given as mcc/mnc/apn. */
	public static void apns(String... mccMncApn) {
		// Registers ApnProvider under the authority "telephony", so inserts through the content
		// resolver reach it.
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		for (String entry : mccMncApn) {
			// Each entry is mcc/mnc/apn: "214/07/internet.21407" gives mcc 214, mnc 07, numeric
			// 21407 and apn internet.21407, with the leading zero kept because the values are
			// strings. Fewer than three fields throws ArrayIndexOutOfBoundsException.
			String[] f = entry.split("/");
			ContentValues values = new ContentValues();
			// Only mcc, mnc and apn vary; name, credentials and MMS settings are the same on every
			// row.
			values.put("name", "Internet");
			values.put("numeric", f[0] + f[1]);
			values.put("mcc", f[0]);
			values.put("mnc", f[1]);
			values.put("apn", f[2]);
			values.put("user", "usuario");
			values.put("password", "clave");
			values.put("mmsc", "http://localhost:8088/mms");
			values.put("mmsproxy", "10.0.0.1");
			values.put("mmsport", 8080);
			context().getContentResolver().insert(AApnExplorer.APN_TABLE_URI, values);
		}
	}

	/** Mobile data switched on or off, on the SIM that carries data. */
	public static void dataEnabled(boolean enabled) {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// Maps the default data subscription to this same manager, so a lookup through
		// createForSubscriptionId gets the shadow whose data flag is set below.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(
				SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(tm).setDataEnabled(enabled);
	}

	/** Internal and external storage, each with the given free share of 1000 blocks. */
	public static void disks(int freeBlocks) {
		storageMounted();
		// registerStats takes path, total, free and available blocks: 1000000 total with
		// freeBlocks 500000 makes half of each disk free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, freeBlocks, freeBlocks);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, freeBlocks,
				freeBlocks);
	}

	/** A phone on which every check passes: SIM 21407, Wi-Fi, data on, battery, disks, APN. */
	public static void healthy() {
		sim("21407");
		wifi();
		dataEnabled(true);
		battery(80, BatteryManager.BATTERY_HEALTH_GOOD);
		disks(500000);
		// The APN matches the SIM set above: mcc 214, mnc 07.
		apns("214/07/internet.21407");
	}

	/** Does the host's part of startService: each recorded intent runs through TestService. */
	public static void runServices() {
		Intent intent;
		// The queue is read again on every pass, so a service started while an intent is handled
		// also runs before this returns.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// handleIntent runs the service's work on this thread rather than on a worker thread.
			Robolectric.buildIntentService(TestService.class, intent).create().handleIntent();
			ShadowLooper.idleMainLooper();
		}
	}

	public static Intent nextActivity() {
		// Removes and returns the next started activity intent not yet taken, or null when there
		// is none; tests rely on that null to assert that nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
