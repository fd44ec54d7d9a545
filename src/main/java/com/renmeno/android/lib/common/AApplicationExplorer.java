/*
 * Lists launchable and running apps as CTApplication records and starts or stops them by package
 * name. getInstalled queries launcher activities and fills in name, package, activity class, a
 * system flag, the version and the install times. getRunning takes the running process list and
 * joins it by PID with CPU and RSS figures that collectProcessInformation scrapes from one run of
 * top. start launches the activity class held in m_args when it is set, as getInstalled sets it,
 * and otherwise uses the package's launch intent.
 */
package com.renmeno.android.lib.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Pair;
import android.util.SparseArray;

import com.renmeno.clientAPI.IApplicationExplorer;
import com.renmeno.common.CTApplication;
import com.renmeno.exceptions.CTException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

public class AApplicationExplorer implements IApplicationExplorer {
	private Context m_context;

	public AApplicationExplorer(Context androidContext) {
		m_context = androidContext;
	}

	public CTApplication[] getInstalled() throws CTException {
		PackageManager pm = m_context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);

		// There is one entry per launcher activity, so a package with several launcher activities
		// appears several times.
		CTApplication[] apps = new CTApplication[infos.size()];

		for (int i = 0; i < infos.size(); i++) {
			ResolveInfo p = infos.get(i);
			CTApplication ctApp = new CTApplication();
			try {
				ctApp.m_name = pm.getApplicationLabel(
						pm.getApplicationInfo(p.activityInfo.packageName, PackageManager.GET_META_DATA)).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the package name when the label can't be found.
				ctApp.m_name = p.activityInfo.packageName;
			}
			ctApp.m_id = 0;
			ctApp.m_exe = p.activityInfo.packageName;
			// m_args keeps the activity class name, which start uses to build an explicit
			// component.
			ctApp.m_args = p.activityInfo.name;
			ctApp.m_mdUID = p.activityInfo.packageName;
			// Both plain and updated system apps are tagged "S"; other apps leave m_attr
			// unchanged.
			if ((p.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0) {
				ctApp.m_attr = "S";
			}
			try {
				PackageInfo pi = pm.getPackageInfo(p.activityInfo.packageName, 0);
				ctApp.m_version = pi.versionName;
				ctApp.m_versionCode = String.valueOf(pi.versionCode);

				// get first/last installation time (API 9)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					try {
						// The fields are read by reflection so the code still loads below API 9;
						// if a field is missing, the times are simply left unset.
						Field f = pi.getClass().getField("firstInstallTime");
						ctApp.m_installTime = (Long) f.get(pi);

						// Try to get last update time
						f = pi.getClass().getField("lastUpdateTime");
						ctApp.m_lastUpdateTime = (Long) f.get(pi);
					} catch (Exception e) {
						// Can't get field value. No problem.
					}

				}
			} catch (PackageManager.NameNotFoundException e) {
			}

			apps[i] = ctApp;
		}
		return apps;
	}

	public CTApplication[] getRunning() throws CTException {
		// Process stats are gathered once, up front, and looked up per PID below; the map is empty
		// if top can't be run or parsed.
		SparseArray<Pair<Integer, Integer>> processInfo = collectProcessInformation();
		PackageManager pm = m_context.getPackageManager();
		ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
		CTApplication[] apps = new CTApplication[appList.size()];
		for (int i = 0; i < appList.size(); i++) {
			ActivityManager.RunningAppProcessInfo p = appList.get(i);
			CTApplication ctApp = new CTApplication();
			try {
				// Process names are looked up as package names; when none matches, the process
				// name itself becomes the label and no system flag is set.
				ApplicationInfo app_info = pm.getApplicationInfo(p.processName, PackageManager.GET_META_DATA);
				if ((app_info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0)
					ctApp.m_attr = "S";
				ctApp.m_name = pm.getApplicationLabel(app_info).toString();
			} catch (PackageManager.NameNotFoundException e) {
				ctApp.m_name = p.processName;
			}
			ctApp.m_id = p.pid;
			ctApp.m_exe = p.processName;
			ctApp.m_mdUID = p.processName;
			if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				ctApp.m_foreground = true;

			// Processes missing from top's output get no cpu or memory values.
			Pair<Integer, Integer> currProcessInfo = processInfo.get(ctApp.m_id);
			if (currProcessInfo != null) {
				ctApp.m_cpu = currProcessInfo.first;
				ctApp.m_memory = currProcessInfo.second;
			}

			apps[i] = ctApp;
		}
		return apps;
	}

	public void start(CTApplication app) throws CTException {
		try {
			if (app.m_args != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(app.m_exe, app.m_args);
				intent.setComponent(cn);
				// NEW_TASK is required to start an activity from a context that is not itself an
				// activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(intent);
			} else {
				Intent intent = m_context.getPackageManager().getLaunchIntentForPackage(app.m_exe);
				m_context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in either branch, including a package with no launch intent, ends up as
			// this CTException, which does not carry the original cause.
			throw new CTException("Can't start application");
		}
	}

	public void kill(CTApplication app) throws CTException {
		ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
		// The app is stopped by its package name (m_exe), not by its PID.
		am.restartPackage(app.m_exe);
	}

	public boolean supportKillApplications() throws CTException {
		return true;
	}

	public boolean isInstalled(CTApplication app) throws CTException {
		return false;
	}

	public int getCapabilities() {
		return ApplicationExplorerCapabilityKillApplication | ApplicationExplorerCapabilityLaunchApplication
				| ApplicationExplorerCapabilityRunningList | ApplicationExplorerCapabilityInstalledList;
	}

	private static final String PROC_STAT = "/proc/stat";
	private static File FILE_PROC_STAT = new File(PROC_STAT);
	public SparseArray<Pair<Integer,Integer>> collectProcessInformation() {
		int pidIdx = -1;
		int cpuIdx = -1;
		int memoryIdx = -1;
		SparseArray<Pair<Integer,Integer>> res = new SparseArray<Pair<Integer,Integer>>();
		BufferedReader reader = null;
		Process process = null;
		
		try {
			Runtime runtime = Runtime.getRuntime();
			// A single iteration of top gives one snapshot, and its column layout is read from the
			// header line rather than assumed.
			final String[] cmd = { "top", "-n", "1" };
			process = runtime.exec(cmd);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			boolean in_processes = false;
			while (true) {
				String line = reader.readLine();
				if(line == null)
					break;
				// The first line containing PID is taken as the header; the PID, CPU and RSS
				// column indices are recorded once, and every later line is parsed as a process
				// row.
				if (line.contains("PID")) {
					in_processes = true;
					if (pidIdx == -1) {
						// Runs of whitespace are collapsed so that each token's position matches
						// its column.
						String[] split = line.trim().replaceAll("\\s+", " ").split(" ");
						for(int i = 0; i < split.length; i++) {
							if (split[i].contains("PID"))
								pidIdx = i;
							else if (split[i].contains("CPU"))
								cpuIdx = i;
							else if (split[i].contains("RSS"))
								memoryIdx = i;
						}
					}
				}
				else if (in_processes) {
					String[] split = line.trim().replaceAll("\\s+", " ").split(" ");
					// With the header "PID CPU% RSS Name" and the row "1234 3% 20480K app", the
					// "%" and "K" suffixes are stripped below, giving pid 1234, cpu 3 and memory
					// 20480.
					int curr_pid = Integer.parseInt(split[pidIdx]);
					String temp = split[cpuIdx];
					int pos = temp.indexOf("%");
					if (pos != -1)
						temp = temp.substring(0, pos);
					int cpu = Integer.parseInt(temp);
					temp = split[memoryIdx];
					pos = temp.indexOf("K");
					if (pos != -1)
						temp = temp.substring(0, pos);
					int memory = Integer.parseInt(temp);
					res.put(curr_pid, new Pair<Integer,Integer>(cpu, memory));
				}		
			}
		} catch (Exception e) {
		}
		finally {			
			if(reader != null)
				try 
				{
					reader.close();
				} 
				catch (IOException e) 
				{
			    	}
			// The top process is destroyed in every case so that it does not linger.
			if (process != null)
				process.destroy();
		}
		return res;
	}

}
