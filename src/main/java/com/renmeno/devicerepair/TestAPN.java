/*
 * Compares the APNs configured on the device with the entries that an XML list gives for the SIM's
 * mcc and mnc. The constructor parses every apn element once into m_apns. getExpectedApns filters
 * that list by the SIM's codes on each run, runTestInternal walks the device list looking for one
 * of them, and runFixInternal adds the first expected entry. manualAction opens the system APN
 * settings screen.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.renmeno.android.lib.common.AApnExplorer;
import com.renmeno.android.lib.common.ADiagnostics;
import com.renmeno.android.lib.common.AXmlParser;
import com.renmeno.clientAPI.IApnExplorer.CTApn;
import com.renmeno.common.CTLog;
import com.renmeno.exceptions.CTException;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks that the phone has one of the APNs that the apns-conf file gives for the SIM's operator.
 * The fix adds the expected APN and makes it the preferred one.
 */
public class TestAPN extends ITest {

	private ArrayList<CTApn> m_apns = new ArrayList<CTApn>();

	/**
	 * The file is read once, here: every apn entry of it, of any operator.
	 */
	public TestAPN(InputStream apnFile) {
		setHasManualAction(true);
		try {
			// A CTException while parsing leaves m_apns empty, so every later run finds nothing
			// expected: runTestInternal then reports TestResultFailed and runFixInternal reports
			// TestResultFailedManualFix.
			NodeList entries = new AXmlParser().parseXML(apnFile).getElementsByTagName("apn");
			for (int i = 0; i < entries.getLength(); i++) {
				m_apns.add(toApn((Element) entries.item(i)));
			}
		} catch (CTException e) {
			CTLog.error("TestAPN: cannot read the APN file", e);
		}
	}

	private static CTApn toApn(Element e) {
		CTApn apn = new CTApn();
		apn.name = e.getAttribute("carrier");
		// mcc and mnc are parsed as decimal ints, so an mnc of "07" is stored as 7 while numeric
		// keeps the text: mcc "214" and mnc "07" give numeric "21407". A missing or non-numeric
		// mcc or mnc makes parseInt throw NumberFormatException.
		apn.mcc = Integer.parseInt(e.getAttribute("mcc"));
		apn.mnc = Integer.parseInt(e.getAttribute("mnc"));
		apn.numeric = e.getAttribute("mcc") + e.getAttribute("mnc");
		apn.apn = e.getAttribute("apn");
		apn.username = e.getAttribute("user");
		apn.password = e.getAttribute("password");
		apn.proxy = e.getAttribute("proxy");
		apn.proxyPort = toInt(e.getAttribute("port"));
		apn.mmsc = e.getAttribute("mmsc");
		apn.mmsProxy = e.getAttribute("mmsproxy");
		apn.mmsProxyPort = toInt(e.getAttribute("mmsport"));
		apn.type = e.getAttribute("type");
		return apn;
	}

	private static int toInt(String value) {
		// getAttribute returns an empty string for an absent attribute, so a missing port or
		// mmsport reads as 0; any other non-numeric text throws NumberFormatException.
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	/**
	 * The entries of the file whose mcc and mnc are the SIM's.
	 */
	private ArrayList<CTApn> getExpectedApns(Context context) throws CTException {
		ADiagnostics d = new ADiagnostics(context, false);
		int mcc = d.getMCC();
		int mnc = d.getMNC();
		ArrayList<CTApn> expected = new ArrayList<CTApn>();
		for (CTApn apn : m_apns) {
			// Matching on ints means the SIM's mnc 7 matches a file entry written as "07". Any
			// number of entries may match, including none.
			if (apn.mcc == mcc && apn.mnc == mnc) {
				expected.add(apn);
			}
		}
		return expected;
	}

	@Override
	protected void runTestInternal(Context context) {
		boolean found = false;
		try {
			ArrayList<CTApn> expected = getExpectedApns(context);
			AApnExplorer explorer = new AApnExplorer(context);
			explorer.reloadApnList();
			try {
				CTApn apn;
				// Stops at the first device APN that is equal, by CTApn.equals, to an expected
				// one; getNextApn returning null ends the list.
				while (!found && (apn = explorer.getNextApn()) != null) {
					found = expected.contains(apn);
				}
			} finally {
				// Closes the list even when reading it throws.
				explorer.closeApnList();
			}
		} catch (CTException e) {
			CTLog.warn("TestAPN.runTest", e);
		}
		// A CTException from either lookup is logged and reported as a failure rather than
		// rethrown.
		setResult(found ? TestResult.TestResultOK : TestResult.TestResultFailed);
	}

	@Override
	protected void runFixInternal(Context context) {
		CTApn added = null;
		try {
			ArrayList<CTApn> expected = getExpectedApns(context);
			if (!expected.isEmpty()) {
				// Only the first matching entry is added, in the order the file lists them.
				added = new AApnExplorer(context).addApn(expected.get(0), true);
			}
		} catch (CTException e) {
			CTLog.warn("TestAPN.runFix", e);
		}
		// TestResultFixed needs both a non-null result and its current flag set; an empty expected
		// list, a null result or a CTException all end in TestResultFailedManualFix.
		setResult(added != null && added.current ? TestResult.TestResultFixed
				: TestResult.TestResultFailedManualFix);
	}

	@Override
	public void manualAction(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
			// NEW_TASK is needed because the context may not be an Activity, and Android refuses
			// to start an activity from a non-Activity context without it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// Any failure, such as no screen handling the intent, is logged and ignored.
			CTLog.warn("manualAction", e);
		}
	}
}
