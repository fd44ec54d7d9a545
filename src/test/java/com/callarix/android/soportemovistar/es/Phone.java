package com.callarix.android.soportemovistar.es;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.ApnProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Sets the device state that a phone has, through Robolectric's shadows.
 */
public final class Phone {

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
		shadowOf(tm).setSubscriberId(operator + "0123456789");
		shadowOf(tm).setLine1Number(LINE_NUMBER);
	}

	public static void noSim() {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(tm).setSimOperator("");
		shadowOf(tm).setSubscriberId(null);
		shadowOf(tm).setLine1Number(null);
	}

	public static void wifi() {
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static void mobile(int subtype) {
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED));
	}

	public static void offline() {
		network(null);
	}

	private static void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The sticky battery broadcast that the system sends. */
	public static void battery(int level, int health) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
		context().sendStickyBroadcast(intent);
	}

	public static void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The phone's APN list, held by the stand-in provider. */
	public static ApnProvider apnProvider() {
		return Robolectric.setupContentProvider(ApnProvider.class, "telephony");
	}
}
