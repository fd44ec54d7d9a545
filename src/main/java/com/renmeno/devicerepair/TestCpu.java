/*
 * Measures each running process's CPU load and flags those whose share reaches a threshold.
 * runTestInternal calls collectCpuUsage, which reads total memory, then the user, nice and system
 * ticks summed from /proc/stat, then fills each process's cpuUsage and memory figures from its own
 * /proc files. The filled appsSet is sorted busiest first and checked against the inherited
 * threshold, ignore list and failure history. TestMemory reuses the same scan with a memory
 * criterion.
 */
package com.renmeno.devicerepair;

import android.content.Context;

import com.renmeno.android.lib.common.ADiagnostics;
import com.renmeno.common.CTLog;
import com.renmeno.exceptions.CTException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TestCpu extends TestProcessBase {
	private static final String PROC_STAT = "/proc/stat";
	private static File FILE_PROC_STAT = new File(PROC_STAT);

	public TestCpu() {
		setHasManualAction(false);
		setRequiredSim(false);
		// Stored in the inherited comperator field; runTestInternal sorts with its own new
		// cpuCompare instead.
		comperator = new cpuCompare();
	}
	
	@Override
	protected void runTestInternal(Context context) {
		// A false return (memory or /proc/stat not readable) gives Failed; appsSet is only read on
		// the true branch, where collectCpuUsage has just filled it.
		if ( collectCpuUsage(context) ) 
		{
			setResult(TestResult.TestResultOK);
			
			appsList = new ArrayList<CTApplicationExt>(appsSet.values());
			Collections.sort(appsList, new cpuCompare());
			
			for ( CTApplicationExt ai : appsList ) 
			{
				if (!ignoredApps.contains(ai.m_mdUID)) 
				{
					// Flagged when cpuUsage reaches the threshold, unless m_attr contains "S"; a
					// null m_attr counts as not containing it.
					if ( ai.cpuUsage >= m_usageThreshold && !(ai.m_attr != null && ai.m_attr.contains("S")))
					{
							// An app flagged again is removed and added back rather than added a
							// second time.
							failedAppsHistory.remove(ai); 
							failedAppsHistory.add(ai);
							// One flagged app is enough to turn the result from OK to
							// Notification.
							setResult(TestResult.TestResultNotification);
							
							CTLog.info("CPU Usage exceeded: " + ai.m_name + " " + ai.cpuUsage);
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
	protected void runFixInternal(Context context) {
		// this test doesn't support the fix option
	}

	@Override
	public void manualAction(Context context) {
	}

	protected boolean collectCpuUsage(Context context) 
	{
		int total_mem = 0;
		try
		{
			ADiagnostics d = new ADiagnostics(context, false);
			total_mem = d.getMemory();
			CTLog.info("Totaly system memory: " + total_mem);
		}
		catch  (CTException e)
		{
			CTLog.error("d.getMemory", e);
			return false;
		}
		// Cleared first so a failed /proc/stat read leaves no process map from an earlier run.
		appsSet = null;
		long proc_total = getProcStatTotal();

		// Zero means /proc/stat was missing, unreadable or empty; a parse error is thrown instead
		// and leaves this method.
		if ( proc_total != 0 ) 
		{
			appsSet = getRunningProcesses(context);
			Iterator<CTApplicationExt> iter = appsSet.values().iterator();
			
			while(iter.hasNext()) 
			{
				CTApplicationExt ai = iter.next();
				try
				{
					// A process that exits or can't be parsed throws here and the catch skips it,
					// so its fields keep their earlier values; if only readMemory fails, cpuUsage
					// is still updated.
					ai.cpuUsage = readCpuUsage(ai.m_id, proc_total);
					ai.m_memory = readMemory(ai.m_id);
					// Example: 20000 from readMemory with total_mem 1000000 gives 2000, read as
					// 2.000 percent.
					ai.memoryPercent = (float)ai.m_memory/(float)total_mem * 100000f; // this is factored by 1000 for percent 0.000 format
				}
				catch (Exception e)
				{
					// processes that cannot be read are skipped
				}
			}
			
			
			return true;
		} 
		else 
		{
			CTLog.warn("getProcStatTotal failed");
			return false;
		}
	}

	private float readCpuUsage(int pid, long proc_total) throws Exception {
		RandomAccessFile reader = null;
		try {
			
			reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
			
			String[] data = reader.readLine().split(" ");
			// Zero-based indexes 13 to 16 of /proc/<pid>/stat hold utime, stime, cutime and cstime
			// in clock ticks: this process's time plus that of its waited-for children.
			long utime = Long.parseLong(data[13]);
			long stime = Long.parseLong(data[14]);
			long cutime = Long.parseLong(data[15]);
			long cstime = Long.parseLong(data[16]);
			
			// proc_total sums only user, nice and system time, so idle time is left out of the
			// base: 50 ticks against 1000 gives 5.0.
			return (float) 100 * (utime + stime + cutime + cstime) / proc_total;
		} 
		catch (Exception ex) 
		{
			throw ex;
		} 
		finally 
		{
			// Closing in finally releases the file whether parsing succeeded or threw; a close
			// error is ignored so it cannot replace the result.
			if (reader != null) 
			{
				try {
					reader.close();
				} catch (IOException exc) {
				}
			}
		}
	}

	private int readMemory(int pid) throws Exception {
		RandomAccessFile reader = null;
		try {
			reader = new RandomAccessFile("/proc/" + pid + "/statm", "r");
			String[] data = reader.readLine().split(" ");
			
			int mem = 4 * Integer.parseInt(data[1]); // according to proc/statm resident pages (2nd number) times 4k page 
			return mem;			
		} 
		catch (Exception ex) 
		{ 
			throw ex;
		} 
		finally 
		{
			if (reader != null) 
			{
				try {
					reader.close();
				} catch (IOException exc) {
				}
			}
		}
	}
	
	private long getProcStatTotal() {
		String line = null;
		// The body runs at most once, since every path returns, breaks or throws.
		while (true) {
			RandomAccessFile reader = null;
			try {
				if (hasProcStat()) {
					reader = new RandomAccessFile(PROC_STAT, "r");
				} else {
					break;
				}
				line = reader.readLine();
				if (line != null) {
					// The /proc/stat header is "cpu" followed by two spaces, so splitting on one
					// space leaves an empty token at index 1 and puts user, nice and system at 2,
					// 3 and 4.
					String[] data = line.split(" ");
					long user = Long.parseLong(data[2]);
					long nice = Long.parseLong(data[3]);
					long system = Long.parseLong(data[4]);					
					return user + nice + system;
				}
				break;
			} 
			catch (Exception e) {
				// A malformed line is thrown with its text rather than turned into 0, so
				// collectCpuUsage's false path is not taken for it.
				throw new RuntimeException("Cannot parse /proc/stat: "	+ line, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return 0;
	}
	
	
	private boolean hasProcStat() {
		return FILE_PROC_STAT.exists() && FILE_PROC_STAT.canRead();
	}
	
	private class cpuCompare implements Comparator<CTApplicationExt>
	{
		@Override
		public int compare(CTApplicationExt ai1, CTApplicationExt ai2)
		{
			// Descending order: 12.5 against 3.0 returns -1, so the 12.5 process sorts first;
			// equal values return 0.
			return  (ai1.cpuUsage  == ai2.cpuUsage  ? 0 : (ai1.cpuUsage  > ai2.cpuUsage  ? -1 : 1));
		}
	}



}
