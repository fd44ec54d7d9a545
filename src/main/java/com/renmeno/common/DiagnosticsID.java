/*
 * Numeric codes for device diagnostics, plus one dispatcher that turns a code into its value as
 * text. The codes are grouped by range: 10000s for fixed device facts, 20000s for changing system
 * state, 30000 for disks, 40000s for application lists, 50000s for radios, sensors, time and
 * contacts, and 60000s for relay ping figures. getDiagnosticsRes reads most values from the
 * IDiagnostics source, application lists from the explorer, the APN from the controller and the IP
 * from the network interface. Version and ping figures are passed in by the caller. Application
 * and disk lists are flattened into comma-separated text by two private helpers.
 */
package com.renmeno.common;

import com.renmeno.clientAPI.IApnController;
import com.renmeno.clientAPI.IApplicationExplorer;
import com.renmeno.clientAPI.IDiagnostics;
import com.renmeno.exceptions.CTException;

public class DiagnosticsID {
	/**
	 * Fixed device facts; 10013 is not assigned.
	 */
	public static final int DiagnosticsIDDeviceVendor						= 10000;
	public static final int DiagnosticsIDDeviceID							= 10001;
	public static final int DiagnosticsIDDeviceModelFamily					= 10002;
	public static final int DiagnosticsIDIMEI								= 10003;
	public static final int DiagnosticsIDIMSI								= 10004;
	public static final int DiagnosticsIDPhoneNumber						= 10005;
	public static final int DiagnosticsIDOperatingSystemVersion				= 10006;
	public static final int DiagnosticsIDFirmwareversion					= 10007;
	public static final int DiagnosticsIDCurrentScreenResolution			= 10008;
	public static final int DiagnosticsIDHWScreenResolution					= 10009;
	public static final int DiagnosticsIDIP									= 10010;
	public static final int DiagnosticsIDMACAddress							= 10011;
	public static final int DiagnosticsIDIsRooted							= 10012;
	public static final int DiagnosticsIDCTOperatingSystemVersion			= 10014;

	/**
	 * System state values, each fetched anew from the source on every getDiagnosticsRes call.
	 */
	public static final int DiagnosticsIDSignalStrength						= 20001;
	public static final int DiagnosticsIDBatteryStatus						= 20002;
	public static final int DiagnosticsIDOperatorName						= 20003;
	public static final int DiagnosticsIDCPUusage							= 20004;
	public static final int DiagnosticsIDRAMMemoryTotal						= 20005;
	public static final int DiagnosticsIDRAMMemoryFree						= 20006;
	public static final int DiagnosticsIDCurrentProfile						= 20007;
	public static final int DiagnosticsIDRingtoneVolume						= 20008;
	public static final int DiagnosticsIDNetworktype						= 20009;
	public static final int DiagnosticsIDSliderStatus						= 20010;
	public static final int DiagnosticsIDSpeakerAvailable					= 20011;
	public static final int DiagnosticsIDSpeakerOn							= 20012;
	public static final int DiagnosticsIDSpeakerVolume						= 20013;
	public static final int DiagnosticsIDEarphoneConnected					= 20014;
	public static final int DiagnosticsIDLanguage							= 20015;
	public static final int DiagnosticsIDMCC								= 20016;
	public static final int DiagnosticsIDMNC								= 20017;
	public static final int DiagnosticsIDAPN								= 20018;
	public static final int DiagnosticsIDClientVersion						= 20019;
	public static final int DiagnosticsIDCellID								= 20020;
	public static final int DiagnosticsIDCellLocationAreaCode				= 20021;
	public static final int DiagnosticsIDRSSI								= 20022;
	public static final int DiagnosticsIDIsRoaming							= 20023;
	public static final int DiagnosticsIDBatteryHealth						= 20024;
	public static final int DiagnosticsIDBatteryTemperature					= 20025;
	public static final int DiagnosticsIDBatteryVoltage						= 20026;
	public static final int DiagnosticsIDChargingStatus						= 20027;
	
	public static final int DiagnosticsIDDiskData							= 30000;

	/**
	 * These codes are answered with CTApplication arrays from the explorer.
	 */
	public static final int DiagnosticsIDCurrentRunningProcesses			= 40000;		//Running Applications
	public static final int DiagnosticsIDInstalledApplications				= 40001;		//Installed Applications
	
	/**
	 * Ping figures are not measured here; getDiagnosticsRes returns the pingAvg, pingMax and
	 * pingMin arguments as text.
	 */
	public static final int DiagnosticsIDRelayPingAverag					= 60000;
	public static final int DiagnosticsIDRelayPingMax						= 60001;
	public static final int DiagnosticsIDRelayPingMin						= 60002;
	
	public static final int DiagnosticsIDBluetoothOn						= 50000;
	public static final int DiagnosticsIDBluetoothHiddenStatus				= 50001;
	public static final int DiagnosticsIDBluetoothName						= 50002;
	public static final int DiagnosticsIDBluetoothMacAddress				= 50003;
	
	public static final int DiagnosticsIDWiFiOn								= 51000;
	public static final int DiagnosticsIDWifiMacAddress						= 51001;
	
	public static final int DiagnosticsIDGPSEnabled							= 52000;
	public static final int DiagnosticsIDGPSCurrentLocation					= 52001;
	public static final int DiagnosticsIDGPSLastLocationTime				= 52002;
	
	public static final int DiagnosticsIDInfraredEnabled					= 53000;
	public static final int DiagnosticsIDUSBCableConnected					= 54000;
	
	public static final int DiagnosticsIDCurrentDeviceDate					= 55000;
	public static final int DiagnosticsIDCurrentDeviceTime					= 55001;
	public static final int DiagnosticsIDDeviceTimeZone						= 55002;

	public static final int DiagnosticsIDContactsCapacitySIM				= 56000;
	public static final int DiagnosticsIDContactsUsedSIM					= 56001;
	public static final int DiagnosticsIDContactsCapacityDevice				= 56002;
	public static final int DiagnosticsIDContactsUsedDevice					= 56003;


	/**
	 * Interface that defines the methods needed to obtain network diagnostics
	 *
	 */
	public interface INetwordDiagnostics
	{

		/**
		 * Returns the IP address of the device
		 * 
		 * @throws CTException
		 */
		public String getIPAddress() throws CTException;

		/**
		 * Returns the MAC address
		 * 
		 * @throws CTException
		 */
		public String getMACAddress() throws CTException;

	}

	
	/**
	 * Looks up the value for id and returns it as text. It returns null when the id is unknown,
	 * when a source returns null, or when any call throws; exceptions never escape but are logged
	 * at debug level. Each source is touched only by the ids that need it, so a caller may pass
	 * null for sources its id does not use, as with internet, which is checked before use.
	 */
	public static String getDiagnosticsRes(int id, IDiagnostics puesto, IApplicationExplorer explorer, IApnController apn, INetwordDiagnostics internet, String Version,long pingMin,long pingMax,long pingAvg){
		String diag_res=null;
		
		try {
			switch (id)
			{
				// Device specific
				case DiagnosticsIDDeviceVendor:
					diag_res = puesto.getVendor();
					break;
	
				case DiagnosticsIDDeviceID:
					diag_res = puesto.getDeviceID();
					break;
	
				case DiagnosticsIDDeviceModelFamily:
					diag_res = puesto.getFamilyModel();
					break;
	
				case DiagnosticsIDIMEI:
					diag_res = puesto.getIMEI();
					break;
	
				case DiagnosticsIDIMSI:
					diag_res = puesto.getIMSI();
					break;
	
				case DiagnosticsIDPhoneNumber:
					diag_res = puesto.getPhoneNumber();
					break;
	
				case DiagnosticsIDCurrentScreenResolution:
					// Rendered as width then height, e.g. 480 by 800 gives "480,800". A null
					// ScreenSize throws, and the outer catch yields null.
					ScreenSize ss = puesto.getCurrentScreenResolution();
					diag_res = ss.m_width + "," + ss.m_height;
					break;
	
				case DiagnosticsIDHWScreenResolution:
					ScreenSize sh = puesto.getHWScreenResolution();
					diag_res = sh.m_width + "," + sh.m_height;
					break;
	
				case DiagnosticsIDMACAddress:
					 diag_res = puesto.getMACAddress();
					 break;
	
				case DiagnosticsIDIP:
					// A null network source leaves the result null without a warning.
					if (internet != null)
						diag_res = internet.getIPAddress();
					break;
	
				case DiagnosticsIDOperatingSystemVersion:
					diag_res = puesto.getOSVersion();
					break;
					
				case DiagnosticsIDFirmwareversion:
					diag_res = puesto.getFirmwareVersion();
					break;
					
				// System information
				
				case DiagnosticsIDSignalStrength:
					// The fallback value comes from getSignalStrength. If that call throws, the
					// whole lookup returns null.
					int iSignal = puesto.getSignalStrength();
					// A failure reading RSSI is swallowed here, so the plain signal strength still
					// goes out.
					try
					{
						// map the RSSI (dBm) to a percentage when available
						int rssi = puesto.getRSSI();
						// An RSSI of 0 is taken as unavailable and keeps the fallback. A positive
						// reading is negated first, then bucketed in dBm. For example, 85 becomes
						// -85, fails the -82 test, passes -87 and gives 80, while anything below
						// -107 gives 20.
						if (rssi != 0)
						{
							if (rssi > 0)
								rssi = -rssi;
					
							if (rssi >= -76)
								iSignal = 100;
							else if(rssi >= -82)
								iSignal = 90;
							else if (rssi >= -87)
								iSignal = 80;
							else if (rssi >= -93)
								iSignal = 70;
							else if(rssi >= -98)
								iSignal = 60;
							else if(rssi >= -103)
								iSignal = 50;
							else if(rssi >= -107)
								iSignal = 40;
							else
								iSignal = 20;
						}
					} 
					catch (Exception e)
					{
					}
					diag_res = String.valueOf(iSignal);
					break;
	
				case DiagnosticsIDBatteryStatus:
					diag_res = String.valueOf(puesto.getBattery());
					break;
	
				case DiagnosticsIDOperatorName:
					diag_res = puesto.getOperatorName();
					break;
	
				case DiagnosticsIDCPUusage:
					diag_res = String.valueOf(puesto.getCpuUsage());
					break;
	
				case DiagnosticsIDRAMMemoryTotal:
					diag_res = String.valueOf(puesto.getMemory());
					break;
	
				case DiagnosticsIDRAMMemoryFree:
					diag_res = String.valueOf(puesto.getFreeMemory());
					break;
					
				case DiagnosticsIDCurrentProfile:
					diag_res = puesto.getCurrentProfile();
					break;
	
				case DiagnosticsIDRingtoneVolume:
					diag_res = String.valueOf(puesto.getCurrentVolume());
					break;
	
				case DiagnosticsIDNetworktype:
					diag_res = puesto.getNetworkType();
					break;

				case DiagnosticsIDCurrentRunningProcesses:	
					// Application lists come out as "id name" pairs joined by commas. A null
					// explorer throws, and the lookup returns null.
					CTApplication[] running=explorer.getRunning();
					diag_res = formatApplicationList(running);
					break;
				
				case DiagnosticsIDInstalledApplications:
					CTApplication[] installedApp = explorer.getInstalled();					
					diag_res = formatApplicationList(installedApp);					
					break;

				case DiagnosticsIDDiskData:
					// Disk data becomes name, capacity and free space for each disk in one flat
					// comma list.
					CTDiskInfo[] dis = puesto.getDiskSpace();
					diag_res = formatDiskInfo(dis);
					break;
					
				case DiagnosticsIDLanguage:
					diag_res = puesto.getLanguage();
					break;
	
				case DiagnosticsIDEarphoneConnected:
					diag_res = String.valueOf(puesto.getEarphoneConnected());
					break;
	
				case DiagnosticsIDSliderStatus:
					diag_res = String.valueOf(puesto.getSliderStatus());
					break;
	
				case DiagnosticsIDSpeakerAvailable:
					diag_res=String.valueOf(puesto.getSpeakerAvailable());
					break;
	
				case DiagnosticsIDSpeakerOn:
					diag_res=String.valueOf(puesto.getSpeakerOn());
					break;
	
				case DiagnosticsIDSpeakerVolume:
					diag_res = String.valueOf(puesto.getSpeakerVolume());
					break;
	
				case DiagnosticsIDBatteryHealth:
					diag_res = puesto.getBatteryHealth();
					break;
				
				case DiagnosticsIDIsRooted:
					// Rooted state is sent as "1" or "0", as are charging and roaming below.
					diag_res = puesto.getIsRooted()?"1":"0";
					break;

				case DiagnosticsIDBatteryTemperature:
					diag_res = String.valueOf(puesto.getBatteryTemperature());
					break;
					
				case DiagnosticsIDBatteryVoltage:
					diag_res = String.valueOf(puesto.getBatteryVoltage());
					break;
					
				case DiagnosticsIDChargingStatus:
					 diag_res = String.valueOf(puesto.isDeviceCharging()?1:0);
					 break;	
					 
				case DiagnosticsIDCellID:
					diag_res = String.valueOf(puesto.getCellID());
					break;
	
				case DiagnosticsIDCellLocationAreaCode:
					diag_res = String.valueOf(puesto.getCellLocationAreaCode());
					break;
	
				case DiagnosticsIDRSSI:
					diag_res = String.valueOf(puesto.getRSSI());
					break;
					
				case DiagnosticsIDIsRoaming:
					diag_res = String.valueOf(puesto.getIsRoaming()?1:0);
					break;					
	
				case DiagnosticsIDMCC:
					diag_res = String.valueOf(puesto.getMCC());
					break;
					
				case DiagnosticsIDMNC:
					diag_res = String.valueOf(puesto.getMNC());
					break;
	
				case DiagnosticsIDAPN:
					// A null APN controller throws here, and the lookup returns null.
					diag_res = apn.getApnName();
					break;
					
				case DiagnosticsIDClientVersion:
					// Passed through from the caller unchanged.
					diag_res = Version;
					break;
	
				case DiagnosticsIDRelayPingAverag:
					diag_res = String.valueOf(pingAvg);
					break;
				case DiagnosticsIDRelayPingMax:
					diag_res = String.valueOf(pingMax);
					break;
					
				case DiagnosticsIDRelayPingMin:
					diag_res = String.valueOf(pingMin);	
					break;
				
				case DiagnosticsIDCTOperatingSystemVersion:
					diag_res = String.valueOf(puesto.getCTOSVersion());
					break;
	
				default:
					// Any code with no case above logs a warning and returns null.
					CTLog.warn("unknown diagnostic "+id);
			}		
		}
		catch (Exception e)
		{
			// Catches every exception, including null sources and failing reads, and logs it at
			// debug level only. The throw happens before diag_res is assigned, so the result is
			// null.
			CTLog.debug("getDiagnosticsRes", e);
		}
		
		return diag_res;
	}

	/**
	 * Joins each app as its id, a space and its name, with commas between apps and none trailing.
	 * For example, ids 3 and 7 named Mail and Maps give "3 Mail,7 Maps". A null or empty array
	 * gives an empty string, and a null name is appended as the text "null".
	 */
	private static String formatApplicationList(CTApplication[] apps){
		StringBuffer sb = new StringBuffer();
		if (apps!=null){
			for (int i=0; i<apps.length;i++){
				sb.append(apps[i].m_id).append(' ').append(apps[i].m_name);
				if (i<apps.length-1) sb.append(',');
			}			
		}			
		return sb.toString();
	}
	
	/**
	 * Each disk adds three fields, name, capacity then free, and disks are joined by the same
	 * comma. So two disks give six fields, like "a,1000,400,b,2000,1500", and a reader must split
	 * them in threes. A null or empty array gives an empty string.
	 */
	private static String formatDiskInfo(CTDiskInfo[] dis){
		StringBuffer sb1 = new StringBuffer();
		
		if (dis!=null){
			for (int j=0; j<dis.length;j++){
				sb1.append(dis[j].m_name).append(',').append(dis[j].m_capacity).append(',').append(dis[j].m_free);							
				if (j<dis.length-1) sb1.append(',');					
			}			
		}			
		return sb1.toString();
	}
}
