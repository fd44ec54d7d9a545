/*
 * Computes each launcher app's share of all device traffic counted by TrafficStats. Apps whose
 * share reaches m_usageThreshold turn the result into a notification and are recorded in
 * failedAppsHistory.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.net.TrafficStats;

import com.renmeno.common.CTLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TestTrafficStats extends TestProcessBase {

	
	public TestTrafficStats() {
		setHasManualAction(false);
		setRequiredSim(false);
		// Makes getFailedAppsHistoryList sort by total traffic instead of by date.
		comperator = new trafficCompare();
	}

	@Override
	protected void runTestInternal(Context context) {
		
		// Example: a total of 1,000,000 bytes and an app with 150,000 down and 100,000 up gives
		// 25%, which meets the default 20% threshold.
		long total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();

		CTLog.info("TotalRxBytes " + TrafficStats.getTotalRxBytes() + " TotalTxBytes " + TrafficStats.getTotalTxBytes());
			
		appsSet = getInstalledApplications(context);

		for (CTApplicationExt ai : appsSet.values()) {
			long temp;
			temp = TrafficStats.getUidRxBytes(ai.uid);
			// Negative values such as UNSUPPORTED are ignored, leaving the count at 0.
			if (temp > 0)
				ai.trafficDown = temp;
			temp = TrafficStats.getUidTxBytes(ai.uid);
			if (temp > 0)
				ai.trafficUp = temp;
			if (ai.trafficDown + ai.trafficUp > 0)
				ai.trafficPercent = (ai.trafficDown + ai.trafficUp) *100.0f / total;
		}

		// Starts as OK and becomes a notification if any app reaches the threshold.
		setResult(TestResult.TestResultOK);
		
		appsList = new ArrayList<CTApplicationExt>(appsSet.values()); 
		
		Collections.sort(appsList, new trafficCompare());

		for (CTApplicationExt ai : appsList) {
			if (!ignoredApps.contains(ai.m_mdUID)) {
				if (ai.trafficPercent >= m_usageThreshold) {
					// add would not replace an equal record, so removing first stores the new
					// record with its current numbers and timestamp.
					failedAppsHistory.remove(ai);
					failedAppsHistory.add(ai);
					setResult(TestResult.TestResultNotification);
					CTLog.info("Network data Usage exceeded: " + ai.m_name + " " + ai.trafficPercent + " " + ai.trafficDown + " "  + ai.trafficUp);
				}
			}
			else
				failedAppsHistory.remove(ai);
		}	
	}

	@Override
	protected void runFixInternal(Context context) {
		// There is no fix for data usage
		
	}

	@Override
	public void manualAction(Context context) {
		// There is no manual action
		
	}

	
	private class trafficCompare implements Comparator<CTApplicationExt> {

		@Override
		public int compare(CTApplicationExt lhs, CTApplicationExt rhs) {
			long lhs_total = lhs.trafficDown + lhs.trafficUp;
			long rhs_total = rhs.trafficDown + rhs.trafficUp;
			// Larger totals sort first.
			return lhs_total == rhs_total ? 0 : lhs_total > rhs_total ? -1 : 1;
		}
		
	}
}
