/*
 * Exercises the diagnostics library's public calls against phone state that each test sets first
 * through the Phone helper and Robolectric shadows, then checks the value each call derives from
 * that state. The calls covered are DiagnosticsID reports read through res, device checks written
 * to an XMLBuffer and parsed back with AXmlParser, CTLog output through ALog, AStorage with AFile,
 * ADateFormatter, AApplicationExplorer launches and AApnExplorer list edits. Tests that change the
 * JVM's default Locale or TimeZone set it back before returning.
 */
package com.renmeno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.callarix.android.soportemovistar.es.Phone;
import com.callarix.android.soportemovistar.es.R;
import com.renmeno.android.lib.common.AApnExplorer;
import com.renmeno.android.lib.common.AApplicationExplorer;
import com.renmeno.android.lib.common.ADateFormatter;
import com.renmeno.android.lib.common.ADiagnostics;
import com.renmeno.android.lib.common.AFile;
import com.renmeno.android.lib.common.ALog;
import com.renmeno.android.lib.common.AStorage;
import com.renmeno.android.lib.common.AXmlParser;
import com.renmeno.clientAPI.IApnExplorer.CTApn;
import com.renmeno.devicerepair.TestAirplaneMode;
import com.renmeno.devicerepair.TestBatteryStatus;
import com.renmeno.devicerepair.TestDataOn;
import com.renmeno.devicerepair.TestDisk;
import com.renmeno.devicerepair.TestProfile;
import com.renmeno.exceptions.CTException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.w3c.dom.Document;

/**
 * The diagnostics library's public calls, on the phone's state set through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private final Context mContext = Phone.context();

	/**
	 * Gets one report string for the id. The last arguments are fixed: client version "1.0" and
	 * the numbers 10, 90 and 30, which the ping reports below return as minimum, maximum and
	 * average.
	 */
	private String res(int id, ADiagnostics diagnostics) {
		return DiagnosticsID.getDiagnosticsRes(id, diagnostics, new AApplicationExplorer(mContext), null, null,
				"1.0", 10, 90, 30);
	}

	@Test
	public void diagnosticsResultsComeFromThePhone() throws Exception {
		// SIM operator 21407 splits into MCC 214 and MNC 07, and the MNC report drops the leading
		// zero to give "7".
		Phone.sim("21407");
		// Level 55 of scale 100 reports "55". The voltage of 3912 mV is reported in volts with the
		// default locale's decimal separator, as 3.912 V or 3,912 V.
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 3912));
		Phone.storageMounted();
		// Total, free and available block counts per directory: root 100/40, data 200/50, external
		// 300/60.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 40, 40);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 200, 50, 50);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300, 60, 60);
		// One running process, pid 1234 under this package, which the running-processes report
		// writes as "1234 <app name>".
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(
				mContext.getPackageName(), 1234, null);
		shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(app));
		ADiagnostics d = new ADiagnostics(mContext, false);

		assertEquals(android.os.Build.MANUFACTURER, res(DiagnosticsID.DiagnosticsIDDeviceVendor, d));
		assertEquals(android.os.Build.MODEL, res(DiagnosticsID.DiagnosticsIDDeviceID, d));
		assertEquals("214", res(DiagnosticsID.DiagnosticsIDMCC, d));
		assertEquals("7", res(DiagnosticsID.DiagnosticsIDMNC, d));
		assertEquals("55", res(DiagnosticsID.DiagnosticsIDBatteryStatus, d));
		assertEquals("3" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "912 V",
				res(DiagnosticsID.DiagnosticsIDBatteryVoltage, d));
		assertEquals("-1", res(DiagnosticsID.DiagnosticsIDSignalStrength, d));
		// GSM reports ASU 10, which is -93 dBm, in the 70% band.
		d.onSignalStrengthsChanged(new SignalStrength(new CellSignalStrengthCdma(),
				new CellSignalStrengthGsm(-93, 0, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		// GSM dBm is -113 + 2 × ASU, so ASU 10 gives -113 + 20 = -93.
		assertEquals("-93", res(DiagnosticsID.DiagnosticsIDRSSI, d));
		assertEquals("70", res(DiagnosticsID.DiagnosticsIDSignalStrength, d));
		assertEquals(10, d.getSignalStrength());
		// GSM then reports its unknown strength (99): the last reading stays.
		d.onSignalStrengthsChanged(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
				new CellSignalStrengthNr()));
		assertEquals("-93", res(DiagnosticsID.DiagnosticsIDRSSI, d));
		assertEquals(10, d.getSignalStrength());

		Locale locale = Locale.getDefault();
		// With "iw" as the default locale the language report must give "HE". The old default is
		// restored right after so later reports are unaffected.
		Locale.setDefault(new Locale("iw"));
		assertEquals("HE", res(DiagnosticsID.DiagnosticsIDLanguage, d));
		Locale.setDefault(locale);

		// Disk figures are in bytes: each block count times the shadow's block size.
		int block = ShadowStatFs.BLOCK_SIZE;
		// The leading "/" entry sums root and data: 100 + 200 = 300 blocks total and 40 + 50 = 90
		// free. Each directory then follows with its own counts, and external storage is written
		// as /sdcard/.
		assertEquals("/," + 300 * block + "," + 90 * block + "," + Environment.getRootDirectory() + "," + 100 * block
				+ "," + 40 * block + "," + Environment.getDataDirectory() + "," + 200 * block + "," + 50 * block
				+ ",/sdcard/," + 300 * block + "," + 60 * block, res(DiagnosticsID.DiagnosticsIDDiskData, d));
		String name = mContext.getString(R.string.app_name);
		assertEquals("1234 " + name, res(DiagnosticsID.DiagnosticsIDCurrentRunningProcesses, d));
		assertEquals("0 " + name, res(DiagnosticsID.DiagnosticsIDInstalledApplications, d));
		assertEquals("1", new AApplicationExplorer(mContext).getInstalled()[0].m_versionCode);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 3 << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE (2,147,483,647). The free-RAM
		// report must give exactly Integer.MAX_VALUE, so it caps at the int range instead of
		// wrapping negative.
		memory.availMem = 3L << 30;
		shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(String.valueOf(Integer.MAX_VALUE), res(DiagnosticsID.DiagnosticsIDRAMMemoryFree, d));
		assertEquals("30", res(DiagnosticsID.DiagnosticsIDRelayPingAverag, d));
		assertEquals("90", res(DiagnosticsID.DiagnosticsIDRelayPingMax, d));
		assertEquals("10", res(DiagnosticsID.DiagnosticsIDRelayPingMin, d));
		assertEquals("1.0", res(DiagnosticsID.DiagnosticsIDClientVersion, d));
		assertNull(res(DiagnosticsID.DiagnosticsIDWiFiOn, d));
	}

	@Test
	public void testResultsAreWrittenAsBalancedXml() throws Exception {
		Phone.sim("21407");
		// Cold health makes the second check, TestBatteryStatus, report fail at item(1), while
		// airplane mode is off and item(0) succeeds.
		Phone.battery(80, BatteryManager.BATTERY_HEALTH_COLD);
		Phone.disks(500000);
		Phone.dataEnabled(true);
		((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Tags must be balanced before the buffer is written: each startTag needs an endTag of the
		// same name. An open tag makes writeToOutputStream throw CTException, as the end of this
		// test checks.
		XMLBuffer xml = new XMLBuffer();
		xml.startTag("tests");
		// Each check runs on the prepared state and then appends its own device_info_result
		// element, so five checks give five elements in this order.
		for (com.renmeno.devicerepair.ITest check : new com.renmeno.devicerepair.ITest[] { new TestAirplaneMode(),
				new TestBatteryStatus(), new TestDisk(), new TestProfile(), new TestDataOn() }) {
			check.runTest(mContext);
			check.generateXml(xml);
		}
		// setValue and writeElement must escape &, < and quotes, since the parsed text has to come
		// back exactly as given.
		xml.startTag("note").setValue("a<b & \"c\"").endTag("note");
		xml.writeElement("operator", "AT&T <1>");
		xml.endTag("tests");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xml.writeToOutputStream(out);
		AXmlParser parser = new AXmlParser();
		Document doc = parser.parseXML(out.toByteArray(), out.size());
		assertEquals(5, doc.getElementsByTagName("device_info_result").getLength());
		assertEquals("airplane", parser.getValue(doc.getElementsByTagName("dinfo_id").item(0)));
		assertEquals("success", parser.getValue(doc.getElementsByTagName("dinfo_result").item(0)));
		assertEquals("fail", parser.getValue(doc.getElementsByTagName("dinfo_result").item(1)));
		assertEquals("cold", parser.getValue(doc.getElementsByTagName("battery_health").item(0)));
		assertEquals(Environment.getDataDirectory().getName(),
				parser.getValue(doc.getElementsByTagName("name").item(0)));
		assertEquals("vibrate", parser.getValue(doc.getElementsByTagName("profile_state").item(0)));
		assertEquals("1", parser.getValue(doc.getElementsByTagName("data_enabled").item(0)));
		assertEquals("0", parser.getValue(doc.getElementsByTagName("roaming_enabled").item(0)));
		assertEquals("a<b & \"c\"", parser.getValue(doc.getElementsByTagName("note").item(0)));
		assertEquals("AT&T <1>", parser.getValue(doc.getElementsByTagName("operator").item(0)));

		File file = new File(mContext.getFilesDir(), "results.xml");
		AFile aFile = new AFile();
		aFile.open(file.getPath(), "w");
		xml.writeToFile(aFile);
		aFile.close();
		// Writing through an AFile opened with "w" must give the same text as toString, read back
		// as UTF-8.
		assertEquals(xml.toString(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		try {
			new XMLBuffer().startTag("open").writeToOutputStream(new ByteArrayOutputStream());
			fail("an unbalanced buffer is written");
		} catch (CTException expected) {
		}
	}

	@Test
	public void logLinesAtOrAboveTheLevelReachTheLogFile() throws Exception {
		// CTLog is one shared instance. init binds it to the ALog file diag.log, read back below
		// from the app's private "log" directory, and writes the LOG INITIALIZED line with version
		// "2.5".
		CTLog.getInstance().init(new ALog(mContext, "diag.log"), "2.5");
		// At WARNING level, warn and error lines are written and info is dropped. Each written
		// line carries its level name and a colon before the text, and ends in \r\n.
		CTLog.setLogLevel(CTLog.LOG_LEVEL_WARNING);
		CTLog.warn("aviso");
		// The exception's message is appended after the text with one space: "fallo sin red".
		CTLog.error("fallo", new CTException("sin red"));
		CTLog.info("informacion");
		// Level NONE is set again so the shared logger writes nothing during later tests.
		CTLog.setLogLevel(CTLog.LOG_LEVEL_NONE);

		String log = new String(Files.readAllBytes(new File(mContext.getDir("log", Context.MODE_PRIVATE),
				"diag.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains(" LOG INITIALIZED - 2.5\r\n"));
		assertTrue(log, log.contains("WARNING: aviso\r\n"));
		assertTrue(log, log.contains("ERROR: fallo sin red"));
		assertFalse(log, log.contains("informacion"));
	}

	@Test
	public void storageFilesAndXmlParsing() throws Exception {
		AStorage storage = new AStorage(mContext);
		assertNull(storage.getValueForKey("clave"));
		storage.storeValue("clave", "valor");
		assertEquals("valor", storage.getValueForKey("clave"));
		// The secure directory is the private "files" directory with a trailing slash, so file
		// names are appended straight to it.
		assertEquals(mContext.getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + "/",
				storage.getSecureFileDirectory());
		// With external storage unmounted, temporary files go to the cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(new File(mContext.getCacheDir(), "tmp.xml").getPath(), storage.getTempFileLocation("tmp.xml"));

		AFile file = (AFile) storage.getSecureFileLocation("datos.xml", "w");
		byte[] first = "<a><b>x</b>".getBytes(StandardCharsets.UTF_8);
		// write takes the buffer, then the byte count, then the offset into the buffer.
		file.write(first, first.length, 0);
		file.close();
		file.open(storage.getSecureFileDirectory() + "datos.xml", "a");
		byte[] rest = "y</a>\nfin".getBytes(StandardCharsets.UTF_8);
		// Appends 3 bytes from offset 1 of "y</a>\nfin", which is "</a". The file then holds
		// "<a><b>x</b></a": 11 + 3 = 14 bytes.
		file.write(rest, 3, 1);
		file.close();
		assertEquals(14, file.getSize());
		// sha1Digest must equal the lower-case hex SHA-1 of the file's bytes, two digits per byte.
		StringBuilder sha1 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest("<a><b>x</b></a".getBytes(StandardCharsets.UTF_8))) {
			sha1.append(String.format("%02x", b));
		}
		assertEquals(sha1.toString(), file.sha1Digest());

		AFile reader = (AFile) storage.getSecureFileLocation("datos.xml", "r");
		assertEquals("<a><b>x</b></a", reader.readLine());
		reader.close();
		reader.open(storage.getSecureFileDirectory() + "datos.xml", "r");
		byte[] buf = new byte[3];
		assertEquals(3, reader.read(buf, 3, 0));
		assertEquals("<a>", new String(buf, StandardCharsets.UTF_8));
		reader.close();

		try {
			new AFile().open(storage.getSecureFileDirectory() + "missing.xml", "r");
			fail("a missing file opens for reading");
		} catch (CTException expected) {
		}

		AXmlParser parser = new AXmlParser();
		// getValue joins only the element's own text nodes. "x" and "z" give "xz", and the child
		// b's "y" is left out.
		assertEquals("xz", parser.getValue(parser.parseXML("<a>x<b>y</b>z</a>").getDocumentElement()));
		byte[] bytes = "<a>uno</a>basura".getBytes(StandardCharsets.UTF_8);
		// The length limits parsing to the first 10 bytes, exactly "<a>uno</a>", so the trailing
		// text is never parsed.
		assertEquals("uno", parser.getValue(parser.parseXML(bytes, 10).getDocumentElement()));
		AFile xmlFile = new AFile();
		File apns = new File(mContext.getFilesDir(), "apns.xml");
		Files.write(apns.toPath(), "<apns><apn mcc=\"214\"/></apns>".getBytes(StandardCharsets.UTF_8));
		xmlFile.open(apns.getPath(), "r");
		assertEquals("214", ((org.w3c.dom.Element) parser.parseXML(xmlFile).getElementsByTagName("apn").item(0))
				.getAttribute("mcc"));
		try {
			parser.parseXML("<a>");
			fail("broken XML parses");
		} catch (CTException expected) {
		}
	}

	@Test
	public void datesFormatWithAColonInTheZoneAndParseZ() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed +02:00 default zone keeps the expected strings independent of the machine. The
		// finally block restores the old zone even when an assert fails.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			ADateFormatter formatter = new ADateFormatter();
			formatter.init("yyyy-MM-dd'T'HH:mm:ssZ");
			// Java's Z pattern gives +0200, so the formatter must insert the colon. Epoch 0 is
			// 02:00 at +02:00.
			assertEquals("1970-01-01T02:00:00+02:00", formatter.format(new Date(0)));
			// A literal Z suffix parses as UTC, so midnight on 1970-01-01 is epoch 0.
			assertEquals(new Date(0), formatter.parse("1970-01-01T00:00:00Z"));
			assertEquals(0, formatter.parseTime("1970-01-01T02:00:00+02:00").getTimeInMillis());
			try {
				formatter.parse("ayer");
				fail("a bad date parses");
			} catch (CTException expected) {
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void applicationsStartByActivityOrLaunchIntent() throws Exception {
		AApplicationExplorer explorer = new AApplicationExplorer(mContext);
		CTApplication named = new CTApplication();
		named.m_exe = mContext.getPackageName();
		// m_exe names the package and m_args the activity class. A class given here is started by
		// explicit component.
		named.m_args = "com.callarix.android.soportemovistar.es.activities.InfoActivity";
		explorer.start(named);
		Intent started = Phone.nextActivity();
		assertEquals(named.m_args, started.getComponent().getClassName());
		// NEW_TASK must be set because Android refuses to start an activity from a non-activity
		// context without it.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		CTApplication launcher = new CTApplication();
		launcher.m_exe = mContext.getPackageName();
		// Without m_args the package's launch intent is used, which opens MiTecnicoActivity.
		explorer.start(launcher);
		assertEquals("com.callarix.android.soportemovistar.es.activities.MiTecnicoActivity",
				Phone.nextActivity().getComponent().getClassName());

		CTApplication missing = new CTApplication();
		missing.m_exe = "com.example.missing";
		try {
			explorer.start(missing);
			fail("a missing application starts");
		} catch (CTException expected) {
		}
	}

	@Test
	public void apnListAddAsPreferredAndDelete() throws Exception {
		Phone.apns("214/07/internet.21407");
		AApnExplorer explorer = new AApnExplorer(mContext);
		CTApn apn = new CTApn();
		apn.name = "Nueva";
		apn.numeric = "21401";
		apn.mcc = 214;
		apn.mnc = 1;
		apn.apn = "nueva.apn";
		apn.proxyPort = 8080;
		// true asks for the new APN to become preferred. The returned copy has current set and
		// equals the input.
		CTApn added = explorer.addApn(apn, true);
		assertTrue(added.current);
		assertEquals(apn, added);

		// Listing is reloadApnList, then getNextApn until null, then closeApnList.
		explorer.reloadApnList();
		CTApn first = explorer.getNextApn();
		CTApn second = explorer.getNextApn();
		assertNull(explorer.getNextApn());
		explorer.closeApnList();
		assertEquals("internet.21407", first.apn);
		// current marks the preferred APN: the seeded entry reads false once the added APN is
		// preferred.
		assertFalse(first.current);
		assertTrue(second.current);
		assertEquals(1, second.mnc);

		// Deleting by the seeded APN's ID leaves only the added one.
		explorer.deleteApn(first.ID);
		explorer.reloadApnList();
		assertEquals(added.ID, explorer.getNextApn().ID);
		assertNull(explorer.getNextApn());
		explorer.closeApnList();
	}
}
