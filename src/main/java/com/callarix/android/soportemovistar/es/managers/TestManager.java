/*
 * Coordinates device diagnostic tests through a single shared instance. init builds a DeviceRepair
 * from an APN config asset, reads test descriptions from Tests.json, and keeps those whose id
 * equals the simple class name of a DeviceRepair test and whose SDK range fits the device.
 * executeTests and fixTest each store a Runnable under a new request id and start TestService with
 * that id; runTask later looks the id up and runs the task on the calling thread. The tasks update
 * each Test's status, check a shared one-shot cancel flag, and post listener callbacks through a
 * Handler created when the request was made. init must run before the other methods, and fini
 * clears the state again.
 */
package com.callarix.android.soportemovistar.es.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.backelite.bkdroid.util.BkLog;
import com.renmeno.devicerepair.DeviceRepair;
import com.renmeno.devicerepair.ITest;
import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.model.Test;
import com.callarix.android.soportemovistar.es.services.TestService;
import com.callarix.android.soportemovistar.es.utils.CsvStats;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TestManager {
	private static final String TAG = "TestManager";
		
	/**
	 * One-shot flag: cancelTests sets it and isTestCanceled clears it on reading, so one cancel
	 * stops at most one check point.
	 */
	private static boolean sIsTestCanceled = false;
	private static final TestManager instance = new TestManager();

	public static TestManager getInstance() {
		return instance;
	}

	private TestManager() {
	}

	/**
	 * Strips the package, e.g. "com.x.FooTest" gives "FooTest"; a name with no dot is returned
	 * whole because lastIndexOf gives -1.
	 */
	private String getClassName(ITest t) {
		String completClassName = t.getClass().getName();
		return completClassName.substring(completClassName.lastIndexOf(".") + 1);
	}

	private DeviceRepair mDeviceRepair;
	private ArrayList<Test> mTests;

	/**
	 * Maps each request id to its pending task; entries stay until fini clears the map.
	 */
	private Map<Integer, Runnable> mRequestMap = new HashMap<Integer, Runnable>(2);

	private Context mContext = null;
	
	private CsvStats mCsvStats;
	private static boolean sGenerateStats ;

	public void init(Context context) {
		// Stores the application context, which outlives the context passed in.
		mContext = context.getApplicationContext();
		
		sGenerateStats = mContext.getResources().getBoolean(R.bool.generateStats);
		if (sGenerateStats) {
			// CsvStats exists only when this flag is true, and every stats write below is gated on
			// the same flag.
			mCsvStats = new CsvStats(null, mContext);
		}
		
		BkLog.d(TAG, "++++ Initializing TestManager " + mContext + " ++++");
		
		try (InputStream is = mContext.getAssets().open("apnsconf.xml")) {
			mDeviceRepair = new DeviceRepair(mContext, is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ArrayList<Test> tests = null;
		try (InputStream is = mContext.getAssets().open("Tests.json")) {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jp = jsonFactory.createJsonParser(is);
			// Jackson maps the JSON array onto Test objects; a parse or read failure leaves tests
			// null, so no test is added.
			tests = objectMapper.readValue(jp,new TypeReference<ArrayList<Test>>(){} );
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Filling in the test list;
		Collection<ITest> allTests = mDeviceRepair.getTests();

		mTests = new ArrayList<Test>(allTests.size());
		if (tests != null) {
			// mTests keeps the Tests.json order and gets only entries with an id, a supported SDK
			// and a matching implementation; break keeps the first implementation whose class name
			// matches.
			for (Test t : tests) {
				String id = t.getId();
				BkLog.d(TAG, "Test='" + id + "'");
				if (id != null) {
					if (isSupported(t)) {

						for (ITest i : allTests) {
							String className = getClassName(i);
							if (id.equals(className)) {
								t.setITest(i);
								mTests.add(t);
								BkLog.i(TAG, "Test='" + t.getId()
										+ "' added to the test case");
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Both bounds are inclusive and a missing targetSDK accepts every version; with min 14 and max
	 * 19, SDK 19 passes and SDK 21 fails.
	 */
	private static boolean isSupported(Test t) {
		Test.TargetSDK tSDK = t.getTargetSDK();
		int sdk = Build.VERSION.SDK_INT;
		return ((tSDK == null)
						|| (tSDK.getMin() <= sdk && sdk <= tSDK.getMax()));
	}

	/**
	 * The request counter and the cancel flag are left as they are; init has to run again before
	 * further use.
	 */
	public void fini(String caller) {
		
		BkLog.e(TAG, "TestManager::fini caller=" + caller);
		
		mTests.clear();
		mRequestMap.clear();
		mDeviceRepair = null;
		mContext = null;
	}
	
	public void registerListeners() {
		if (mDeviceRepair != null) {
			mDeviceRepair.startSignalStrengthListen();
		}
	}
	
	public void unregisterListeners() {
		if (mDeviceRepair != null) {
			mDeviceRepair.stopSignalStrengthListen();
		}
	}

	public ArrayList<Test> getAllTests() {
		return mTests;
	}

	/**
	 * If the first test ended OK or FIXED, every non-OK test is returned; otherwise only tests not
	 * marked dependent.
	 */
	public ArrayList<Test> getTestsKO() {
		
		if (airplaneModeOff()) {
			return getAllTestsKO();
		} else {
			return getIndependentTestsKO();
		}
	}
	
	/**
	 * Lists ids of tests that are neither OK nor FIXED, including ones not yet run; ids A, B, C
	 * with statuses OK, KO, STARTED give "B,C".
	 */
	public String getTestsKOStats() {
		StringBuffer sb = new StringBuffer();
		boolean isFirst = true;
		for (Test t : mTests) {
			Test.Status st = t.getStatus();
			if (st != Test.Status.COMPLETED_OK && st != Test.Status.COMPLETED_FIXED) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(",");
				}
				sb.append(t.getId());
			}
		}
		return sb.toString();
	}
	
	/**
	 * FIXED tests count here because only COMPLETED_OK is excluded.
	 */
	public ArrayList<Test> getAllTestsKO() {
		ArrayList<Test> kos = new ArrayList<Test>();

		for (Test t : mTests) {
			if (t.getStatus() != Test.Status.COMPLETED_OK) {
				kos.add(t);
			}
		}
		return kos;
	}

	public ArrayList<Test> getIndependentTestsKO() {
		ArrayList<Test> kos = new ArrayList<Test>();

		for (Test t : mTests) {
			if (t.getStatus() != Test.Status.COMPLETED_OK && !t.dependent()) {
				kos.add(t);
			}
		}
		return kos;
	}

	/**
	 * Decided only from the status of the first test in mTests.
	 */
	private boolean airplaneModeOff() {
		Test t = mTests.get(0);
		Test.Status st = t.getStatus();

		return (st == Test.Status.COMPLETED_OK || st == Test.Status.COMPLETED_FIXED);
	}

	public Test getTest(String id) {
		for (Test t : mTests) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}

	public interface Listener {
		public void onTestCompleted(int currCompletedTasks);

		public void onSelftestCompleted(boolean allOK);
	}

	/**
	 * Pre-incremented, so the first id is 1 and the default of 0 used in runTask never matches a
	 * stored request.
	 */
	private static int sRequestCounter = 0;

	private int newRequestId() {
		return ++sRequestCounter;
	}

	/**
	 * The task's Handler is created on this thread, so listener callbacks run on this thread's
	 * Looper; the tests run later, when TestService passes the intent to runTask.
	 */
	public void executeTests(int minDuration, Listener l) {
		
		BkLog.d(TAG, "executeTests minDur=" + minDuration + " mContext="
				+ mContext);
		Intent intent = new Intent(mContext, TestService.class);

		// This id is the only link between the intent and the stored task.
		int requestId = newRequestId();
		intent.putExtra("RequestId", requestId);
		BkLog.d(TAG, "executeTests intent=" + intent);
		BkLog.d(TAG, "executeTests : intent.hashCode=" + intent.hashCode());
		mRequestMap
				.put(requestId, new ExecuteTestsRunable(minDuration, l));
		for (Map.Entry<Integer, Runnable> entry : mRequestMap.entrySet()) {
			BkLog.d(TAG, entry.getKey() + " --> " + entry.getValue());
		}

		BkLog.d(TAG, "mRequestMap.put(intent,runnable)");

		ComponentName m = mContext.startService(intent);

		BkLog.d(TAG, "mContext.startService()=" + m);
	}

	public interface FixListener {
		public void onFixCompleted();
	}

	/**
	 * Same request flow as executeTests, but the stored task fixes one test and then re-runs the
	 * others.
	 */
	public void fixTest(Test testToFix, FixListener l) {
		Intent intent = new Intent(mContext, TestService.class);

		int requestId = newRequestId();
		intent.putExtra("RequestId", requestId);
		BkLog.d("TestManager.fixTest", "intent=" + intent);
		BkLog.d("TestManager.fixTest", "intent.hashCode=" + intent.hashCode());
		mRequestMap.put(requestId, new FixTestRunable(testToFix, l));
		for (Map.Entry<Integer, Runnable> entry : mRequestMap.entrySet()) {
			BkLog.d("TestManager.fixTest", entry.getKey() + " --> " + entry.getValue());
		}
		BkLog.d("TestManager.fixTest", "mRequestMap.put(intent,runnable)");
		ComponentName m = mContext.startService(intent);
		BkLog.d("TestManager.fixTest", "mContext.startService()=" + m);
	}

	/**
	 * Shares the class lock with isTestCanceled, so setting and consuming the flag cannot
	 * interleave.
	 */
	public static synchronized void cancelTests() {
		sIsTestCanceled = true;
	}

	// Runs the task registered for the request id carried by the intent
	public void runTask(Intent intent) {
		BkLog.d(TAG, "runTask: intent=" + intent);
		// An intent without the extra yields 0.
		int requestId = intent.getIntExtra("RequestId", 0);
		Runnable r = mRequestMap.get(requestId);
		BkLog.d(TAG, "runTask: Runnable=" + r);
		BkLog.d(TAG, "runTask: intent.hashCode=" + intent.hashCode());
		for (Map.Entry<Integer, Runnable> entry : mRequestMap.entrySet()) {
			BkLog.d(TAG, entry.getKey() + " --> " + entry.getValue());
			BkLog.d(TAG, "runTask: entry.getKey.hashCode=" + entry.getKey().hashCode());
		}
		if (mRequestMap.containsKey(requestId)) {
			BkLog.d(TAG, "mRequestMap contains Key=" + intent);
		} else {
			BkLog.d(TAG, "mRequestMap NOT contains Key=" + intent);
		}
		// Runs the task synchronously on the thread that called runTask.
		r.run();
	}
	
	/**
	 * Test-and-clear: returns true once per cancelTests call.
	 */
	private static synchronized boolean isTestCanceled() {
		if (sIsTestCanceled) {
			sIsTestCanceled = false;
			return true;
		} else {
			return false;
		}
	}

	private class FixTestRunable implements Runnable {
		static final String TAG = "FixTestRunable";

		private final Test mTestToFix;
		private final FixListener mListener;
		/**
		 * Bound to the thread that built the task, so callbacks run there instead of on the
		 * worker.
		 */
		private final Handler mHandler;

		public FixTestRunable(Test t, FixListener l) {
			mTestToFix = t;
			mListener = l;
			mHandler = new Handler();
		}

		/**
		 * The listener fires first, then stats are written from the statuses as they stand at that
		 * moment.
		 */
		private void taskCompleted() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onFixCompleted();
					if (sGenerateStats) {
						mCsvStats.writeStats("fix", getTestsKOStats());
					}
				}
			});
		}

		@Override
		public void run() {
			BkLog.d(TAG, "Thread=" + Thread.currentThread());
			BkLog.d(TAG, "fixing test");
			// Runs the fix and a check on the chosen test, waits two seconds, then re-runs every
			// test not COMPLETED_OK and marks each FIXED or KO.
			mTestToFix.getItest().runFix(mContext);
			BkLog.d(TAG, "testToFix=" + mTestToFix.getId() + " result="
					+ mTestToFix.getItest().getResult().toString()
					+ " AFTER runFix");
			if (!isTestCanceled()) {
				mTestToFix.getItest().runTest(mContext);
				BkLog.d(TAG, "testToFix=" + mTestToFix.getId() + " result="
						+ mTestToFix.getItest().getResult().toString()
						+ " AFTER runTest");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// Interruption or cancellation ends the task without posting onFixCompleted.
					return;
				}
				mTestToFix.setFixRun(true);
				for (Test t : mTests) {
					try {
						if (isTestCanceled()) {
							return;
						}
						// FIXED tests are re-run too, since only COMPLETED_OK is skipped.
						if (t.getStatus() != Test.Status.COMPLETED_OK) {
							ITest i = t.getItest();
								BkLog.d(TAG, "re-reuning test=" + t.getId());
								i.runTest(mContext);
								BkLog.d(TAG, "test=" + t.getId() + " result="
										+ i.getResult().toString());
								if (i.getResult().equals(
										ITest.TestResult.TestResultOK)
										|| i.getResult().equals(
												ITest.TestResult.TestResultFixed)) {
									t.setStatus(Test.Status.COMPLETED_FIXED);
								} else {
									t.setStatus(Test.Status.COMPLETED_KO);
								}
						}
					} catch (java.lang.NoClassDefFoundError e) {
						e.printStackTrace();
						t.setStatus(Test.Status.COMPLETED_KO);
					}
				}

				taskCompleted();
			}
		}
	}

	private class ExecuteTestsRunable implements Runnable {
		static final String TAG = "ExecuteTestsRunable";
		/**
		 * Minimum time in milliseconds each test appears to take.
		 */
		private final int mMinDuration;
		private final Listener mListener;
		private final Handler mHandler;

		public ExecuteTestsRunable(int minDuration, Listener l) {
			mMinDuration = minDuration;
			mListener = l;
			mHandler = new Handler();
		}

		private void publishProgress(int p) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onTestCompleted(p);
				}
			});
		}

		private void taskCompleted(boolean success) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onSelftestCompleted(success);
					if (sGenerateStats) {
						mCsvStats.writeStats("run", getTestsKOStats());
					}
				}
			});
		}

		@Override
		public void run() {
			BkLog.d(TAG, "Thread=" + Thread.currentThread());

			// Counts started tests; with three tests the values 0, 1, 2 are published, then 3
			// after the loop.
			int progress = 0;
			boolean allOK = true;

			try {
				for (Test t : mTests) {
					try {
						// Cancellation is checked before, after and between each step; returning
						// skips the completion callback.
						if (isTestCanceled()) {
							return;
						}
						t.setStatus(Test.Status.STARTED);
						publishProgress(progress++);

						long time1 = new Date().getTime();

						ITest i = t.getItest();
						BkLog.d(TAG, "test=" + i.getNameText()
								+ " runTest()");
						i.runTest(mContext);

						if (isTestCanceled()) {
							return;
						}
						long time2 = new Date().getTime();

						long ms_elapsed = time2 - time1;

						// Pads short tests; with a minimum of 1500 ms and a run of 400 ms the
						// thread sleeps 1100 ms.
						if (ms_elapsed < mMinDuration) {
							Thread.sleep(mMinDuration - ms_elapsed);
						}

						if (isTestCanceled()) {
							return;
						}
						BkLog.d(TAG, "test=" + i.getNameText() + " Result="
								+ i.getResult().toString());

						// Only TestResultOK counts here, so allOK is false for any failure, even
						// one the auto fix later repairs.
						if (i.getResult().equals(
								ITest.TestResult.TestResultOK)) {
							t.setStatus(Test.Status.COMPLETED_OK);
						} else {
							allOK = false;
							t.setStatus(Test.Status.COMPLETED_KO);
							// If the fix does not lead to OK or Fixed, the status stays
							// COMPLETED_KO.
							if (t.getFixType() == Test.FixType.AUTO) {
								BkLog.d(TAG, "runing fix");
								i.runFix(mContext);

								if (isTestCanceled()) {
									return;
								}
								BkLog.d(TAG, "RE-runing test");
								i.runTest(mContext);
								BkLog.d(TAG, "test=" + i.getNameText()
										+ " After runFix Result="
										+ i.getResult().toString());
								if (i.getResult().equals(
										ITest.TestResult.TestResultOK)
										|| i.getResult()
												.equals(ITest.TestResult.TestResultFixed)) {
									t.setStatus(Test.Status.COMPLETED_FIXED);
								}
								if (isTestCanceled()) {
									return;
								}
							}
						}
					} catch (java.lang.NoClassDefFoundError e) {
						e.printStackTrace();
						allOK = false;
						t.setStatus(Test.Status.COMPLETED_KO);
					}
				}

				publishProgress(progress++);
				// The logged value is one higher than the value just published, because of the
				// post-increment.
				BkLog.d("doInBackground", "publishProgress(" + progress + ")");
		
			} catch (java.lang.InterruptedException e) {
				// An interrupted sleep skips the final progress update and reports completion as
				// not OK.
				allOK = false;
			}
	
			// Reached only when no cancellation check returned early.
			taskCompleted(allOK);
		}
	}

}
