/*
 * Builds per-app records for tests that look at running or installed apps, and keeps a history of
 * apps that a subclass has flagged. Running services and app processes from ActivityManager, or
 * launcher activities from PackageManager, become CTApplicationExt records keyed by a short
 * display name. Subclasses store the result in appsSet and appsList and add the records they flag
 * to failedAppsHistory. getCurrPidInfo parses a single run of `top` and caches the header column
 * positions in fields, so they are reused by later calls. Records are equal when their m_mdUID is
 * equal, so the history set holds one record per process or package name.
 */
package com.renmeno.devicerepair;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.renmeno.common.CTApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class TestProcessBase extends ITest {

	/**
	 * Filled by subclasses after a run; the getter hands out this same list, not a copy.
	 */
	protected ArrayList<CTApplicationExt> appsList;
	
	/**
	 * Percent limit that subclasses compare against, for example trafficPercent in
	 * TestTrafficStats; the default is 20.
	 */
	protected float m_usageThreshold = 20.0f;
	protected HashMap<String, CTApplicationExt> appsSet;
	/**
	 * Sort order for getFailedAppsHistoryList; when null, records are sorted oldest first by
	 * timeStamp.
	 */
	protected Comparator<CTApplicationExt> comperator;
	/**
	 * Column positions found in the first `top` header seen; -1 means not found yet, and once set
	 * they are kept for every later call.
	 */
	private int pidIdx = -1;
	private int cpuIdx = -1;
	private int memoryIdx = -1;

	protected HashSet<CTApplicationExt> failedAppsHistory = new HashSet<CTApplicationExt>();
	
	/**
	 * Holds m_mdUID values that subclasses skip when flagging, and whose records they drop from
	 * the history.
	 */
	protected HashSet<String> ignoredApps = new HashSet<String>();
	
	public ArrayList<CTApplicationExt> getAppsList() {
		return appsList;
	}
	
	public ArrayList<CTApplicationExt> getFailedAppsHistoryList() {
		// Sorts a new list so the history set itself is left untouched.
		ArrayList<CTApplicationExt> res = new ArrayList<CTApplicationExt>(failedAppsHistory);
		if (comperator != null)
			Collections.sort(res, comperator);
		else
		  Collections.sort(res, new appDateCompare());
		return res;
	}
	
	public void clearFailedAppsHistory() {
		failedAppsHistory = new HashSet<CTApplicationExt>();
	}
	public void setIgnoredApps(HashSet<String> ignoredApps) {		
		// Keeps the caller's set by reference, so later changes the caller makes to it are seen
		// here.
		this.ignoredApps = ignoredApps;
	}
	
	/**
	 * Runs `top -n 1` and skips lines until one containing "PID", then splits each later line into
	 * columns. For the row whose PID column equals pid, it returns a new record holding only m_cpu
	 * and m_memory. For example, with cpuIdx 2 and memoryIdx 6, the row "1234 0 5% S 12 10000K
	 * 2048K ..." gives a cpu of 5 and a memory of 2048. The method returns null when no row
	 * matches or when any step throws.
	 */
	public CTApplicationExt getCurrPidInfo(int pid) {
		String temp;
		int pos;
		boolean in_processes;
		BufferedReader reader = null;
		try {

			Runtime runtime = Runtime.getRuntime();
			String[] command = { "top", "-n", "1" };
			Process process = runtime.exec(command);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line;
			String[] split;
			in_processes = false;
			
			while ((line = reader.readLine()) != null) {		
				if (line.contains("PID")) {
					in_processes = true;
					
					if (pidIdx == -1) {
						// Trimming first and collapsing runs of whitespace gives one token per
						// column, so "  PID  CPU% ..." splits to ["PID", "CPU%", ...] without an
						// empty leading token that would shift every index.
						line = line.trim().replaceAll("\\s+", " ");				
						split = line.split(" ");
						for (int i = 0; i < split.length; i++) {
							// Matching uses contains, so labels such as "CPU%" or "RSS" with extra
							// characters still match; if two labels contain the same word, the
							// later one wins.
							if (split[i].contains("PID")) {
								pidIdx = i;							
							} else if (split[i].contains("CPU")) {
								cpuIdx = i;
							} else if (split[i].contains("RSS")) {
								memoryIdx = i;
							}
						}
					}			
					// The header line is not a data row.
					continue;
				}

				if (in_processes) {
					line = line.trim().replaceAll("\\s+", " ");				
					split = line.split(" ");

					// A row whose PID column is not an integer, such as a blank line, throws here,
					// which ends the scan and makes the method return null.
					int curr_pid = Integer.parseInt(split[pidIdx]);
					if (curr_pid == pid) {
						CTApplicationExt app = new CTApplicationExt();
						temp = split[cpuIdx];
						// Strips a trailing percent sign: "12%" becomes 12.
						pos = temp.indexOf("%");
						if (pos != -1)
							temp = temp.substring(0, pos);
						app.m_cpu = Integer.parseInt(temp);
						
						temp = split[memoryIdx];
						// Strips the kilobyte suffix: "2048K" becomes 2048; any other suffix makes
						// parseInt throw.
						pos = temp.indexOf("K");
						if (pos != -1)
							temp = temp.substring(0, pos);
						app.m_memory = Integer.parseInt(temp);
						
						return app;
					}
					
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch(IOException ex) {
					// Do nothing
				}
			}		
		}
		
		return null;
	}
	
	/**
	 * Builds two passes into one map keyed by short name: first up to 200 running services, then
	 * the running app processes. When a name is already present, only the new pid is added to the
	 * existing record's pidList. The first record for a name keeps its other fields, so a service
	 * wins over an app process of the same name.
	 */
	protected HashMap<String, CTApplicationExt> getRunningProcesses(Context context) {
		PackageManager pm = context.getPackageManager();
		ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		HashMap<String, CTApplicationExt> res = new HashMap<String, CTApplicationExt>();

		List<ActivityManager.RunningServiceInfo> services = mgr.getRunningServices(200);
		
		for (ActivityManager.RunningServiceInfo service : services) {
			try {
				CTApplicationExt ai = new CTApplicationExt();
				ai.m_id = service.pid;
				ai.pidList.add(ai.m_id);
				ai.m_exe = service.process;
				ai.uid = service.uid;
				ai.m_mdUID = service.process;
				if ((service.flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0) {
					ai.m_attr = "S";
				}
				try {
					// The process name is used as a package name. If either lookup throws, the raw
					// process name becomes the name, but a label that was set before the icon
					// lookup failed is kept.
					ApplicationInfo app_info = pm.getApplicationInfo(service.process, PackageManager.GET_META_DATA);					
					ai.m_name = pm.getApplicationLabel(app_info).toString();
					ai.icon = pm.getApplicationIcon(app_info);
				} catch (Exception e) {
					if (ai.m_name == null)
						ai.m_name = service.process;
				}

				// Keeps only the text after the last dot, so "com.example.mail" becomes "mail";
				// different packages with the same last segment merge into one entry.
				ai.m_name = formatName(ai.m_name);
				
				try {
					PackageInfo package_info = pm.getPackageInfo(service.process, 0);
					ai.m_version = package_info.versionName;
				} catch (Exception e) {
					//Nothing to do
				}

				if (res.containsKey(ai.m_name))	{
					CTApplicationExt temp = res.get(ai.m_name);
					temp.pidList.add(ai.m_id);
					continue;
				}
				
				// Any other failure drops this service from the result.
				res.put(ai.m_name, ai);
			} catch (Exception e) {
				// Do nothing
			}
		}	
		
		
		List<ActivityManager.RunningAppProcessInfo> apps = mgr.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : apps) {
			try {
				// This lookup sits outside the inner try, so a process name that is not a package
				// name skips the whole entry instead of falling back to the name as the service
				// loop does.
				ApplicationInfo info = pm.getApplicationInfo(appProcess.processName, PackageManager.GET_META_DATA);
				
				CTApplicationExt ai = new CTApplicationExt();
				ai.m_id = appProcess.pid;
				ai.pidList.add(ai.m_id);
				ai.m_exe = appProcess.processName;
				ai.uid = appProcess.uid;
				ai.m_mdUID = appProcess.processName;
				// Counts as system when either the system flag or the updated-system flag is set.
				if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					ai.m_attr = "S";
				}
				
				try {
					ai.m_name = pm.getApplicationLabel(info).toString();
					ai.icon = pm.getApplicationIcon(info);
				} catch (Exception e) {
					if (ai.m_name == null)
						ai.m_name = appProcess.processName;
				}
				ai.m_name = formatName(ai.m_name);
				
				try {
					PackageInfo package_info = pm.getPackageInfo(appProcess.processName, PackageManager.GET_PROVIDERS);
					ai.m_version = package_info.versionName;
				} catch (Exception e) {
							
				}
				
				if (res.containsKey(ai.m_name))	{
					CTApplicationExt temp = res.get(ai.m_name);
					temp.pidList.add(ai.m_id);
					continue;
				}
				
				res.put(ai.m_name, ai);
			} catch (Exception e) {
				// Do nothing
			}
		}		
		
		return res;
	}		
	
	
	/**
	 * Makes one record per launcher activity, keyed by label. m_id and uid are the app's uid, or 0
	 * when the package lookup fails, and m_args is the activity class name.
	 */
	protected HashMap<String, CTApplicationExt> getInstalledApplications(Context context) {
		HashMap<String, CTApplicationExt> res  = new HashMap<String, CTApplicationExt>();
		
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		for (int i=0;i<infos.size();i++) {
			ResolveInfo resolveInfo = infos.get(i);
            CTApplicationExt ctApp = new CTApplicationExt();
            try {
               ApplicationInfo pInfo  =
            		    pm.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                ctApp.m_name = pm.getApplicationLabel(pInfo).toString();
                ctApp.m_id = pInfo.uid;
                ctApp.uid = pInfo.uid;
               
            } catch (PackageManager.NameNotFoundException e) {
            	ctApp.m_name = resolveInfo.activityInfo.packageName;
            	ctApp.m_id = 0;
            	ctApp.uid = 0;
            }
            ctApp.m_exe = resolveInfo.activityInfo.packageName;
            ctApp.m_args = resolveInfo.activityInfo.name;
            ctApp.m_mdUID = resolveInfo.activityInfo.packageName;
            
    		// Uses the flags already carried by the resolved activity, so they are read even when
    		// the lookup above failed.
    		if ((resolveInfo.activityInfo.applicationInfo.flags & 
        			(ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0) {
            	ctApp.m_attr = "S";
            }
    		try {
    			PackageInfo packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
    			ctApp.m_version = packageInfo.versionName;
    			ctApp.m_versionCode = String.valueOf(packageInfo.versionCode);
    		} catch (PackageManager.NameNotFoundException e) {
    			//do nothing
    		}
            
            // A later activity with the same label replaces the earlier record, so a package with
            // two launcher activities keeps the last one.
            res.put(ctApp.m_name, ctApp);
			
			
		}
		
		return res;
	}	
	
	private String formatName(String name) {		
		int idx = name.lastIndexOf(".");
		if (idx != -1)
			return name.substring(idx + 1);
		
		return name;
	}

	/**
	 * Inner class, so each instance is tied to an enclosing TestProcessBase. m_mdUID must be set
	 * before a record is compared or put in a hash set, because equals and hashCode use it alone.
	 */
	public class CTApplicationExt extends CTApplication {		
		public float cpuUsage;
		public float memoryPercent;
		public long trafficDown;
		public long trafficUp;
		public float trafficPercent;
		public int uid;
		public String vendor;
		public Drawable icon = null;
		/**
		 * Every pid merged under the same name by getRunningProcesses.
		 */
		public HashSet<Integer> pidList = new HashSet<Integer>(); 
		/**
		 * Set when the record is created; appDateCompare uses it to sort the history.
		 */
		public Date timeStamp = new Date();
		
		@Override
		public boolean equals(Object obj) {

			boolean result = false;        
			if (obj != null && obj instanceof CTApplicationExt) {
				CTApplicationExt other = (CTApplicationExt) obj;                
				result = m_mdUID.equals(other.m_mdUID);
			}

			return result;
		}

		@Override
		public int hashCode() {
			return m_mdUID.hashCode();
		}
		
		@Override
		public String toString() {
			// Gives, for example, "com.example.mail mail: 12.5".
			StringBuffer sb = new StringBuffer();
			sb.append(m_mdUID).append(" ");
			sb.append(m_name).append(": ");
			sb.append(cpuUsage);
			return sb.toString();
		}
	}
	
	private class appDateCompare implements Comparator<CTApplicationExt> {

		@Override
		public int compare(CTApplicationExt lhs, CTApplicationExt rhs) {
			// Earlier timestamps sort first.
			return lhs.timeStamp.equals(rhs.timeStamp) ? 0 : lhs.timeStamp.before(rhs.timeStamp) ? -1 : 1;
			
		}
		
	}

	/**
	 * @return the m_usageThreshold
	 */
	public float getUsageThreshold() {
		return m_usageThreshold;
	}

	/**
	 * @param usageThreshold the m_usageThreshold to set
	 */
	public void setUsageThreshold(float usageThreshold) {
		this.m_usageThreshold = usageThreshold;
	}

}
