package com.callarix.android.soportemovistar.es.services;

import android.app.IntentService;
import android.content.Intent;

import com.backelite.bkdroid.util.BkLog;
import com.callarix.android.soportemovistar.es.managers.TestManager;

/**
 * TestService: Hands incoming intents over to the TestManager.
 */
public class TestService extends IntentService {
	private final static String TAG = "TestService";

	/**
	 * Constructor: Calls to super constructor with fixed name for worker
	 * thread.
	 */
	public TestService() {
		super("TestService");
		BkLog.d(TAG,"TestService CTT");
	}

	/**
	 * IntentService calls this on its single worker thread, so queued intents reach TestManager
	 * one at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		BkLog.d(TAG,"onHandleIntent");
	
		TestManager tManager = TestManager.getInstance();
		BkLog.d(TAG,"onHandleIntent TestManager="+tManager);
		BkLog.d(TAG,"onHandleIntent Intent=" + intent);
		TestManager.getInstance().runTask(intent);
		BkLog.d(TAG,"onHandleIntent - return");
	}

}
