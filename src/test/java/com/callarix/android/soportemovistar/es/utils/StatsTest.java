/*
 * Checks the stats log that a self-test run writes under the public Downloads directory, and its
 * upload over HTTP. The first test runs the checks through TestManager with a listener that
 * ignores progress. The second writes a line directly and uploads it to a local server. It then
 * shows the file is deleted after a successful upload and kept once the server is gone.
 */
package com.callarix.android.soportemovistar.es.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.callarix.android.soportemovistar.es.Phone;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import statsserver.StatsServer;

/**
 * Stats: a line per self-test run in Downloads/sm_stats, and its upload to the stats server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static File statsFile() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"sm_stats/soporte_movistar.log");
	}

	@Test
	public void selftestRunWritesTheHeaderAndARunLine() throws Exception {
		Phone.healthy();
		Phone.battery(80, BatteryManager.BATTERY_HEALTH_COLD);
		TestManager.getInstance().init(Phone.context());
		TestManager.getInstance().executeTests(10, new TestManager.Listener() {
			public void onTestCompleted(int completed) {
			}

			public void onSelftestCompleted(boolean allOK) {
			}
		});
		Phone.runServices();

		List<String> lines = Files.readAllLines(statsFile().toPath());
		// The header holds the model, prefixed by the manufacturer unless the model already starts
		// with it, with the first letter upper-cased, then Android_ and the release.
		String model = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
		assertEquals(Character.toUpperCase(model.charAt(0)) + model.substring(1) + ",Android_"
				+ Build.VERSION.RELEASE, lines.get(0));
		// A single run line for the battery check made to fail above, made of date, time, the word
		// run and the check id.
		assertTrue(lines.get(1), lines.get(1).matches("\\d{4}/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d,run,TestBatteryStatus"));
		assertEquals(2, lines.size());
	}

	@Test
	public void statsFileIsUploadedThenDeletedAndStaysWithoutServer() throws Exception {
		// AsyncTask work runs on the calling thread, so the upload has finished before the
		// assertions, and idling the looper runs what it posts back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Phone.storageMounted();
		new CsvStats(null, Phone.context()).writeStats("run", "TestDisk");
		byte[] content = Files.readAllBytes(statsFile().toPath());
		File received = mFolder.newFolder();
		// Port 0 lets the system pick a free port, which is read back from the server's address to
		// build the URL.
		HttpServer server = StatsServer.start(0, received);
		String url = "http://localhost:" + server.getAddress().getPort() + "/stats";

		CsvStats.sendStatsToServer(url, Phone.NUMBER, "pre");
		ShadowLooper.idleMainLooper();

		File[] files = new File(received, "pre").listFiles();
		assertEquals(1, files.length);
		// The stored name is a timestamp in three digit groups followed by the number and .etd,
		// and its content is the log byte for byte.
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{8}_\\d{6}_\\d{3}_" + Phone.NUMBER + "\\.etd"));
		assertArrayEquals(content, Files.readAllBytes(files[0].toPath()));
		assertFalse(statsFile().exists());

		// With the server stopped the upload fails, and the freshly written file is kept.
		server.stop(0);
		new CsvStats(null, Phone.context()).writeStats("fix", "");
		CsvStats.sendStatsToServer(url, Phone.NUMBER, "pre");
		ShadowLooper.idleMainLooper();
		assertTrue(statsFile().exists());
	}
}
