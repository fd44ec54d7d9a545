/*
 * Runs the same process scan as TestCpu but ranks processes by resident memory and flags those
 * whose memoryPercent reaches the inherited threshold. It reuses collectCpuUsage and the empty fix
 * from TestCpu; only the sort order, the criterion and the log text differ.
 */
package com.renmeno.devicerepair;

import android.content.Context;

import com.renmeno.common.CTLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TestMemory extends TestCpu {

	public TestMemory() {
		setHasManualAction(false);
		setRequiredSim(false);
		comperator = new memCompare();
	}
	
	@Override
	protected void runTestInternal(Context context) {
		if ( collectCpuUsage(context) ) 
		{
			setResult(TestResult.TestResultOK);
			
			appsList = new ArrayList<CTApplicationExt>(appsSet.values());
			Collections.sort(appsList, new memCompare());
			
			for ( CTApplicationExt ai : appsList ) 
			{
				if (!ignoredApps.contains(ai.m_mdUID)) 
				{
					// memoryPercent is scaled by 1000, so m_usageThreshold is compared in
					// thousandths of a percent: a threshold of 5000 flags a process using 5
					// percent of memory.
					if ( ai.memoryPercent >= m_usageThreshold && !(ai.m_attr != null && ai.m_attr.contains("S")))
					{
							failedAppsHistory.remove(ai); 
							failedAppsHistory.add(ai);
							setResult(TestResult.TestResultNotification);
							
							CTLog.info("Memory Usage exceeded: " + ai.m_name + " " + ai.m_memory + " " + ai.memoryPercent);
					}  
				}
				else
				{
					// a previously flagged application is ignored
					failedAppsHistory.remove(ai);
				}
			} 
		}
		else
		{
			setResult(TestResult.TestResultFailed);
		}
	}

	@Override
	public void manualAction(Context context) {
	}
	
	private class memCompare implements Comparator<CTApplicationExt>
	{
		@Override
		public int compare(CTApplicationExt ai1, CTApplicationExt ai2)
		{
			// Descending by resident memory, so the largest process comes first in appsList.
			return  (ai1.m_memory  == ai2.m_memory  ? 0 : (ai1.m_memory  > ai2.m_memory  ? -1 : 1));

		}
	}
}
