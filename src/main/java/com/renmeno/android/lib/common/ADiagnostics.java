/*
 * Collects device, radio, battery, memory, storage, audio and network readings for the
 * IDiagnostics interface, mostly by querying Android system services on each call. Signal strength
 * and RSSI are the exception: they are cached in fields that onSignalStrengthsChanged updates, so
 * their getters return the initial values until the constructor has registered the listener and a
 * reading has arrived. Total RAM comes from /proc/meminfo, data counters from a cat of
 * /proc/net/dev, and CPU usage from a top process. Most failures surface as CTException, while a
 * few unsupported values come back as null or -1.
 */
package com.renmeno.android.lib.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.renmeno.clientAPI.IDiagnostics;
import com.renmeno.common.CTDiskInfo;
import com.renmeno.common.CTLog;
import com.renmeno.common.DiagnosticsID;
import com.renmeno.common.ScreenSize;
import com.renmeno.exceptions.CTException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Extends PhoneStateListener so the same object can be registered with the telephony manager and
 * receive the signal updates that feed m_signal and m_rssi.
 */
public class ADiagnostics extends PhoneStateListener implements IDiagnostics
{
	private Context m_context = null;
	private TelephonyManager m_tm = null;
	AudioManager m_am = null;
	/**
	 * Stays -1 until the first usable signal update, so callers can tell "no reading yet" apart
	 * from a real level.
	 */
	private int m_signal = -1;
	/**
	 * Stays 0 until the first usable signal update.
	 */
	private int m_rssi = 0; //dbm
	
	// get level of signal strength
	@Override
	public void onSignalStrengthsChanged(SignalStrength signal) 
	{
		super.onSignalStrengthsChanged(signal);
		// Starting at Integer.MAX_VALUE means that if no branch below assigns a value, neither
		// range test matches and both cached fields keep their previous values.
		int strength = Integer.MAX_VALUE;
		// GSM readings are in ASU. EVDO and CDMA dBm values are used only when negative, and EVDO
		// is checked before CDMA.
		if (signal.isGsm())
			strength = signal.getGsmSignalStrength();
		else if (signal.getEvdoDbm()<0)
			strength = signal.getEvdoDbm();
		else if (signal.getCdmaDbm()<0)
			strength = signal.getCdmaDbm();
		if (strength<0) // value is already in dBm
		{
			m_rssi = strength;
			// m_signal is on the 0..31 ASU scale, so dBm is mapped onto it: -85 dBm gives
			// round((−85+113)/2) = 14.
			m_signal = (int) Math.round((strength+113.0)/(2.0));
		}
		else if (strength <= 31) // value is in ASU (0..31; 99 is unknown), convert to dBm
		{
			// For example, ASU 14 gives 14*2-113 = -85 dBm. ASU 99 (unknown) is above 31 and is
			// ignored, so it never overwrites a good reading.
			m_rssi = strength*2 - 113;
			m_signal = strength;
		}
	}

	/**
	 * The context is kept for every later system-service lookup. Passing false for the flag leaves
	 * signal strength at -1 and RSSI at 0 for the life of the object.
	 */
	public ADiagnostics(final Context context, boolean initSignalStrengthListener) 
	{
		super();
		m_context = context;
		m_tm = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
		m_am = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
		if (initSignalStrengthListener)
			m_tm.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	
	@Override
	protected void finalize() 
	{
		// Passes LISTEN_NONE to drop the signal-strength subscription made in the constructor.
		m_tm.listen(this, LISTEN_NONE);
	}
	
	@Override
	public int[] getCapabilities()
	{
		// Each ID added here is advertised as queryable, and the returned array keeps this
		// insertion order after each element is unboxed.
		Vector<Integer> arr = new Vector<Integer>();
		arr.add(DiagnosticsID.DiagnosticsIDDeviceVendor);
		arr.add(DiagnosticsID.DiagnosticsIDDeviceID);
		arr.add(DiagnosticsID.DiagnosticsIDDeviceModelFamily);
		arr.add(DiagnosticsID.DiagnosticsIDIMEI);
		arr.add(DiagnosticsID.DiagnosticsIDIMSI);
		arr.add(DiagnosticsID.DiagnosticsIDOperatingSystemVersion);
		arr.add(DiagnosticsID.DiagnosticsIDCurrentScreenResolution);
		arr.add(DiagnosticsID.DiagnosticsIDHWScreenResolution);
		arr.add(DiagnosticsID.DiagnosticsIDBatteryStatus);
		arr.add(DiagnosticsID.DiagnosticsIDRAMMemoryTotal);
		arr.add(DiagnosticsID.DiagnosticsIDRAMMemoryFree);
		arr.add(DiagnosticsID.DiagnosticsIDSignalStrength);
		arr.add(DiagnosticsID.DiagnosticsIDNetworktype);
		arr.add(DiagnosticsID.DiagnosticsIDOperatorName);
		arr.add(DiagnosticsID.DiagnosticsIDDiskData);
		arr.add(DiagnosticsID.DiagnosticsIDLanguage);
		arr.add(DiagnosticsID.DiagnosticsIDMCC);
		arr.add(DiagnosticsID.DiagnosticsIDMNC);
		arr.add(DiagnosticsID.DiagnosticsIDAPN);
		arr.add(DiagnosticsID.DiagnosticsIDRingtoneVolume);
		arr.add(DiagnosticsID.DiagnosticsIDSpeakerOn);
		arr.add(DiagnosticsID.DiagnosticsIDSpeakerVolume);
		arr.add(DiagnosticsID.DiagnosticsIDCurrentProfile);
		arr.add(DiagnosticsID.DiagnosticsIDCellID);
		arr.add(DiagnosticsID.DiagnosticsIDCellLocationAreaCode);
		arr.add(DiagnosticsID.DiagnosticsIDIsRoaming);
		arr.add(DiagnosticsID.DiagnosticsIDRSSI);
		arr.add(DiagnosticsID.DiagnosticsIDIsRooted);
		arr.add(DiagnosticsID.DiagnosticsIDIP);
		arr.add(DiagnosticsID.DiagnosticsIDCPUusage);
		arr.add(DiagnosticsID.DiagnosticsIDCTOperatingSystemVersion);
		arr.add(DiagnosticsID.DiagnosticsIDMACAddress);
		arr.add(DiagnosticsID.DiagnosticsIDFirmwareversion);
		arr.add(DiagnosticsID.DiagnosticsIDBatteryHealth);
		arr.add(DiagnosticsID.DiagnosticsIDBatteryTemperature);
		arr.add(DiagnosticsID.DiagnosticsIDBatteryVoltage);
		arr.add(DiagnosticsID.DiagnosticsIDChargingStatus);
		int [] res = new int[arr.size()];
		for (int i=0; i<arr.size(); i++)
			res[i] = arr.get(i).intValue();
		return res;
	}

	@Override
	public String getOSName() throws CTException {
		// A fixed name, the same on every device; the actual release string comes from
		// getOSVersion.
		return "Android_1_5";
	}

	@Override
	public String getMDOSName() throws CTException {
		return getOSName();
	}

	@Override
	public String getVendor() throws CTException {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * The "device ID" reported here is the Build model string, not a hardware identifier; the
	 * telephony device ID is returned by getIMEI.
	 */
	@Override
	public String getDeviceID() throws CTException {
		return android.os.Build.MODEL;
	}

	@Override
	public String getFamilyModel() throws CTException {
		return android.os.Build.PRODUCT;
	}

	@Override
	public String getIMEI() throws CTException {
		// A null from the telephony manager becomes a CTException, so callers never receive a null
		// IMEI.
		String imei	= m_tm.getDeviceId();
		if (imei == null)
			throw new CTException("Failed to get IMEI");
		return imei;
	}
	@Override
	public String getIMSI() throws CTException {
		String imsi	= m_tm.getSubscriberId();
		if (imsi == null)
			throw new CTException("Failed to get IMSI");
		return imsi;
	}
	@Override
	public String getPhoneNumber() throws CTException {
		// Phone number is not provided and is always null.
		return null;
	}
	
	@Override
	public String getOSVersion() throws CTException {
		return android.os.Build.VERSION.RELEASE;
	}
	
	@Override
	public String getFirmwareVersion() throws CTException {
		// The build fingerprint string is reported as the firmware version.
		return android.os.Build.FINGERPRINT;
	}

	@Override
	public ScreenSize getCurrentScreenResolution() throws CTException {
		// Reports the raw size as the display gives it in its current orientation.
		return getScreenSize();
		
	}
	
	@Override
	public ScreenSize getHWScreenResolution() throws CTException {
		// At rotation 0 or 180 width and height are returned unchanged; at 90 or 270 they are
		// swapped. For example, 1280x720 read at ROTATION_90 is returned as 720x1280.
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		ScreenSize screenSize = getScreenSize();
		return (wm.getDefaultDisplay().getOrientation()==Surface.ROTATION_0 || wm.getDefaultDisplay().getOrientation()==Surface.ROTATION_180)?
				new ScreenSize(screenSize.m_width, screenSize.m_height): 
				new ScreenSize(screenSize.m_height, screenSize.m_width);
	}
	
	/**
	 * Tries Display.getRawWidth and getRawHeight through reflection. If the lookup or the call
	 * fails for any reason, it falls back to getWidth and getHeight.
	 */
	private ScreenSize getScreenSize() {
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		ScreenSize size = null;
		try {
			@SuppressWarnings({ "rawtypes" })
			Class clazz = Display.class;
			@SuppressWarnings("unchecked")
			Method mGetRawW = clazz.getMethod("getRawWidth");
			@SuppressWarnings("unchecked")
			Method mGetRawH = clazz.getMethod("getRawHeight");
			int width = (Integer) mGetRawW.invoke(display);
			int height = (Integer) mGetRawH.invoke(display);
			size = new ScreenSize(width, height);
		} catch (Exception e) {			
			size = new ScreenSize(display.getWidth(), display.getHeight());
		}

		return size;
	}

	

	/**
	 * IP address is not provided and is always null.
	 */
	public String getIPAddress() throws CTException {
		return null;
	}

	@Override
	public String getMACAddress() throws CTException {
		try
		{
			// Reads the Wi-Fi MAC from the current connection info. Any exception on the way is
			// logged and rethrown wrapped in a CTException.
			WifiManager wifi_manager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi_manager.getConnectionInfo();
			return info.getMacAddress();
		}
		catch (Exception e)
        {
			CTLog.warn("getMACAddress", e);
			throw new CTException(e);
        }

	}

	@Override
	public int getSignalStrength() throws CTException {
		// Cached value on the 0..31 ASU scale, or -1 if no usable update has arrived.
		return m_signal;
	}
 	
	@Override
	public int getBattery() throws CTException {
		// Registering a null receiver for the sticky battery broadcast returns its last intent
		// without installing a receiver. The level is returned raw, without scaling by
		// EXTRA_SCALE, and is 0 when the extra is missing.
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent bi = m_context.getApplicationContext().registerReceiver(null, filter);
		int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

       return level;
	}
	
	@Override
	public String getOperatorName() throws CTException {
		// The SIM operator name is preferred. A null or empty value falls back to the network
		// operator name, and only a null from that fallback throws, so an empty string can still
		// be returned.
		String operator = m_tm.getSimOperatorName();
		if ((operator == null) || (operator.length() == 0))
			operator = m_tm.getNetworkOperatorName();
		if (operator == null)
			throw new CTException("Failed to get operator name");
		return operator;
	}

	@Override
	public int getCpuUsage() throws CTException {
		try
		{
			String result = "";
			// Runs top once, listing one process, and reads its output in 1 KB chunks. Commas and
			// percent signs are stripped and the text is split on spaces, and tokens 1 and 3 are
			// summed as user plus system. For example, "User 5%, System 3%" becomes "User 5 System
			// 3", giving 5+3 = 8.
			String [] args = {"top", "-m", "1", "-n", "1"};
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream input = process.getInputStream();
			byte[] b = new byte[1024];
			
			while(input.read(b) != -1) {
			    System.out.println(new String(b));
			    result += new String(b);
			}
			input.close();
			process.destroy();
			String [] toks = result.replace(",", "").replace("%", "").split(" ");
			if (toks.length >= 4)
			{
				int u = Integer.parseInt(toks[1]);// user
				int s = Integer.parseInt(toks[3]);// system
				return u + s;
			}
		}
		catch (Exception e)
		{
			// Parse and process errors are swallowed here so every failure ends in the single
			// CTException below.
			;
		}
		throw new CTException("Unable to get CPU usage");

	}

	@Override
	public int getMemory() throws CTException {
		// Scans lines until one contains MemTotal; reaching end of file throws, and the catch
		// rewraps that. The finally block closes the file on every path.
		RandomAccessFile meminfo = null;
		try {
			meminfo = new RandomAccessFile("/proc/meminfo", "r");
			String line = null;
			while (true)
			{
				line = meminfo.readLine();
				if (line == null)
					throw new CTException("Failed to get memory info");
				if (line.contains("MemTotal"))
					break;
			}
			// "MemTotal:    1000000 kB" becomes "MemTotal: 1000000 kB", so token 1 is the kB
			// count. 1000000 kB returns 1024000000 bytes; 2 GiB or more is capped at
			// Integer.MAX_VALUE instead of overflowing.
			line = line.trim().replaceAll("\\s+", " ");
			int mem_total = Integer.parseInt(line.split(" ")[1]);
	        return (int) Math.min(mem_total * 1024L, Integer.MAX_VALUE);
		} catch (Exception e) {
			throw new CTException(e);
		} finally {
            if (meminfo != null) {
                    try {
                            meminfo.close();
                    } catch (IOException ignore) { }
            }
		}
	}

	@Override
	public int getFreeMemory() throws CTException {
		ActivityManager am = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(outInfo);
		// availMem is in bytes and is capped like getMemory, so 3 GiB available returns
		// Integer.MAX_VALUE.
		return (int) Math.min(outInfo.availMem, Integer.MAX_VALUE);
	}
	

	@Override
	public String getCurrentProfile() throws CTException {
	    // The initial value is overwritten by every case that doesn't throw; an unrecognised
	    // ringer mode raises a CTException.
	    String s_ringtone = "Normal";
		switch (m_am.getRingerMode())
		{
		case AudioManager.RINGER_MODE_NORMAL:
			s_ringtone = "Normal";
			break;
		case AudioManager.RINGER_MODE_SILENT:
			s_ringtone = "Silent";
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			s_ringtone = "Vibrate";
			break;
		default:
			throw new CTException("invalid ringer mode");
		}
		return s_ringtone;
	}

	@Override
	public int getCurrentVolume() throws CTException {
		// Ring stream volume on the device's own step scale, not a percentage.
		return m_am.getStreamVolume(AudioManager.STREAM_RING);
	}

	@Override
	public String getNetworkType() throws CTException {
		try {
			// Returns "WIFI" for a Wi-Fi connection, otherwise the mobile subtype name. With no
			// active network the null network info fails here and is rethrown wrapped in a
			// CTException.
			ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo()
						.getTypeName()
						.compareTo("WIFI") == 0 ? "WIFI" : cm.getActiveNetworkInfo().getSubtypeName();
		} catch (Exception e) {
			throw new CTException(e);
		}
	}

	@Override
	public int getSliderStatus() throws CTException {
		// Slider status is unsupported and always -1, as are speaker availability and earphone
		// state below.
		return -1;
	}

	@Override
	public int getSpeakerAvailable() throws CTException {
		return -1;
	}

	@Override
	public int getSpeakerOn() throws CTException {
	    // Speakerphone state is reported as 1 for on and 0 for off.
	    return  m_am.isSpeakerphoneOn() ? 1:0;
	}
	
	@Override
	public int getSpeakerVolume() throws CTException {
		// Speaker volume is taken from the voice-call stream, not the ring stream.
		return m_am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public int getEarphoneConnected() throws CTException {
		return -1;
	}

	@Override
	public String getLanguage() throws CTException {
	    Locale currentLocale = Locale.getDefault();
	    String lang = currentLocale.getLanguage();
	    // Java's Locale reports Hebrew with the legacy code "iw", which is mapped to "he". The
	    // result is upper-cased, so "en" becomes "EN".
	    if (lang.compareToIgnoreCase("iw") == 0)
	    	lang = "he"; // hebrew
	    return lang.toUpperCase();
	}

	@Override
	public CTDiskInfo[] getDiskSpace() throws CTException {
		// Slot 0 is a synthetic "/" holding the totals of slot 1 (system root) and slot 2 (data).
		// Slot 3 exists only when external storage is mounted, so the array has length 4 or 3.
		CTDiskInfo disks[] = null;
		StatFs stat = null;
		long blockSize = 0;
		long availableBlocks = 0;
		long totalBlocks = 0;
		// Starts at 1 because slot 0 is filled last from slots 1 and 2.
		int idx = 1;
		File path = null;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			disks = new CTDiskInfo[4];
			path = Environment.getExternalStorageDirectory();		 
			stat = new StatFs(path.getPath());
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
			totalBlocks = stat.getBlockCount();
			disks[3] = new CTDiskInfo();
			disks[3].m_name = "/sdcard/";
			disks[3].m_attr = "NM";
			// Sizes are in bytes as blocks times block size, multiplied as long. For example,
			// 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000, which is beyond int
			// range.
			disks[3].m_free = availableBlocks*blockSize;
			disks[3].m_capacity = totalBlocks*blockSize;
		}
		else
			disks = new CTDiskInfo[3];
		path = Environment.getRootDirectory();
		stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		availableBlocks = stat.getAvailableBlocks();
		totalBlocks = stat.getBlockCount();
		disks[idx] = new CTDiskInfo();
		disks[idx].m_name = path.getPath();
		disks[idx].m_attr = "NI";
		disks[idx].m_free = availableBlocks*blockSize;
		disks[idx].m_capacity = totalBlocks*blockSize;
		idx++;
		path = Environment.getDataDirectory();
		stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		availableBlocks = stat.getAvailableBlocks();
		totalBlocks = stat.getBlockCount();
		disks[idx] = new CTDiskInfo();
		disks[idx].m_name = path.getPath();
		disks[idx].m_attr = "NI";
		disks[idx].m_free = availableBlocks*blockSize;
		disks[idx].m_capacity = totalBlocks*blockSize;
		disks[0] = new CTDiskInfo();
		disks[0].m_name = "/";
		disks[0].m_attr = "NI";
		// The totals cover only the root and data entries; external storage in slot 3 is not
		// included.
		disks[0].m_free = disks[1].m_free + disks[2].m_free;
		disks[0].m_capacity = disks[1].m_capacity + disks[2].m_capacity;
		return disks;
	}
	
	@Override
	public int getMNC() throws CTException {
		try {
			// The SIM operator string is the MCC followed by the MNC. For "310260", MCC is 310 and
			// the remainder gives MNC 260; for "23401" the MNC parses to 1. Any failure, including
			// the "no SIM" case, is rethrown with its toString as the message.
			String mccmnc = m_tm.getSimOperator();
			if ((mccmnc != null) && (mccmnc.length() > 0))
				{
					return Integer.parseInt(mccmnc.substring(3));
				}
			else
				throw new CTException("no SIM");
		} catch (Exception e){
			throw new CTException(e.toString());
		}
	}
	
	@Override
	public int getMCC() throws CTException {
		try {
			String mccmnc = m_tm.getSimOperator();
			if ((mccmnc != null) && (mccmnc.length() > 0))
				{
					// The first three digits are the MCC; a string shorter than three characters
					// fails in substring and is rewrapped.
					return Integer.parseInt(mccmnc.substring(0,3));
				}
			else
				throw new CTException("no SIM");
		} catch (Exception e){
			throw new CTException(e.toString());
		}
	}
	
	@Override
	public int getCellID() throws CTException {
		try {
			CellLocation cellLocation = m_tm.getCellLocation();
			if (cellLocation != null) {
			    // The cast assumes a GSM location; any other location type throws
			    // ClassCastException, which becomes a CTException. A null location yields -1.
			    GsmCellLocation  location = (GsmCellLocation) cellLocation;
			    return location.getCid();
			}
		} catch (Exception e) {
			throw new CTException("getCellID "+e.toString());
		}
		return -1;
	}
	
	@Override
	public int getCellLocationAreaCode() throws CTException {
		int ret = -1;
		try {
			CellLocation cellLocation = m_tm.getCellLocation();
			if (cellLocation != null) {
		        // Same handling as getCellID: a non-GSM location is rewrapped as a CTException,
		        // and a null location returns ret, which is -1.
		        GsmCellLocation  location = (GsmCellLocation) cellLocation;
			    return location.getLac();
			}
		} catch (Exception e) {
			throw new CTException("GetCellLocationAreaCode "+e.toString());
		}
		return ret;
	}

	@Override
	public int getRSSI() throws CTException {
		// Cached dBm value, or 0 before any usable update.
		return m_rssi;
	}
	
	@Override
	public CTNeighborCell[] getNearbyCellsIds() throws CTException {
		try {
			// For each neighbouring cell, copies cid, lac and psc and turns the network type into
			// text. A null list fails at cells.size() and is wrapped in a CTException.
			List<NeighboringCellInfo> cells = m_tm.getNeighboringCellInfo();
			CTNeighborCell [] res = new CTNeighborCell[cells.size()];
			int i = 0;
			for(final NeighboringCellInfo cell : cells) {
				res[i] = new CTNeighborCell();
				res[i].cid = cell.getCid();
				res[i].lac = cell.getLac();
				res[i].psc = cell.getPsc();
				res[i].networkType = getNetworkTypeDescription(cell.getNetworkType());
				
				int signal = cell.getRssi();
				// A non-negative value is treated as ASU and converted to dBm, labelled "RSSI" (10
				// becomes 10*2-113 = -93). A negative value is kept as is and labelled "RSCP".
				if (signal >= 0)
				{
					signal = signal * 2 - 113;
					res[i].signalType = "RSSI";
				}
				else
					res[i].signalType = "RSCP";
				res[i].signal = signal;
				i++;
			}
			return res;
		} catch (Exception e) {
			throw new CTException("getNearbyCellsIds "+e.toString());
		}
	}

	@Override
	public boolean getIsRoaming() throws CTException {
		try {
			return m_tm.isNetworkRoaming();
		} catch (Exception e) {
			throw new CTException("GetIsRoaming "+e.toString());
		}
	}
	
	@Override
	public boolean getIsRooted() throws CTException {
		return AAuxiliary.isRooted();
	}
	
	@Override
	public int getCTOSVersion() throws CTException {
		// Numeric API level, unlike the release string from getOSVersion.
		return android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public long[] getDataCounter() throws CTException {
		// Returns {received bytes, transmitted bytes}, or null when the counters can't be read or
		// no matching interface is found.
		return getNetCounters();
	}

	/**
	 * Merges stderr into stdout and reads the whole output into one string. On failure it logs and
	 * returns null, and the finally block destroys the process on every path, including after the
	 * successful return.
	 */
	private String runNetstat()
	{
		Process process = null;
		try {
			process = new ProcessBuilder()
	        .command("cat", "/proc/net/dev")
	        .redirectErrorStream(true)
	        .start();
            InputStreamReader in = new InputStreamReader(process.getInputStream());
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[256];
            int len;
            while ((len = in.read(buf)) > 0)
            	sb.append(buf, 0, len);
            return sb.toString();
		} catch (Exception e) {
			CTLog.error("runNetstat", e);
		}
		finally
		{
			try {
				if (process != null)
					process.destroy();
			} catch (Exception e){}
		}
		return null;
	}
	
	private long [] getNetCounters() 
	{
		long res [] = null;
		String netstat = runNetstat();
		if (netstat != null) {
			String [] lines = netstat.split("\n");
			// Interface choice: pdp0 if it appears anywhere in the output, else ppp0, else rmnet0.
			// The first line containing the chosen name is used.
			String search = "rmnet0";
			if (netstat.contains("pdp0"))
				search = "pdp0";				
			else if (netstat.contains("ppp0"))
				search = "ppp0";
			for (String line : lines) {
				if (line.contains(search)) {
					// After the colon, whitespace is collapsed; field 0 is received bytes and
					// field 8 is transmitted bytes. For example, "rmnet0: 1000 10 0 0 0 0 0 0 2000
					// 20" gives {1000, 2000}. A parse failure here is not caught and propagates to
					// the caller.
					String [] counters = line.split(":")[1].trim().replaceAll("\\s+", " ").split(" ");
					res = new long[2];
					res[0] = Long.parseLong(counters[0]);
					res[1] = Long.parseLong(counters[8]);
					break;
				}
			}
		}
		return res;
	}
	
	@Override
	public boolean isDeviceCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = m_context.registerReceiver(null, ifilter);
		int chargePlug = 0;
		boolean acCharge = false;
		boolean usbCharge = false;
		boolean wirelessCharge = false;
		boolean batteryCharge = false;
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		batteryCharge = status == BatteryManager.BATTERY_STATUS_CHARGING;	
		chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
		// Counts as charging if the status says charging or the device is plugged into USB, AC or
		// wireless, so a full battery still on the charger also returns true. A missing extra
		// gives -1, which matches none of the cases.
		boolean isCharging = batteryCharge ||
				usbCharge ||
				acCharge ||
				wirelessCharge;
		return isCharging;
	}
	
	
	@Override	
	public String getBatteryHealth() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = m_context.getApplicationContext().registerReceiver(null, ifilter);
		String sHealthStr = "";
		int	health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
		// The default case shares the UNKNOWN branch, so a missing extra (0) or any unlisted code
		// yields "Unknown".
		switch (health) {
			default:
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				sHealthStr = "Unknown";
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				sHealthStr = "Good";
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				sHealthStr = "Over Heat";
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				sHealthStr = "Dead";
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				sHealthStr = "Over Voltage";
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				sHealthStr = "Unspecified Failure";
				break;
			case BatteryManager.BATTERY_HEALTH_COLD:
				sHealthStr = "Cold";
				break;
		}
		return sHealthStr;
	}

	@Override		
	public String getBatteryTemperature() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = m_context.getApplicationContext().registerReceiver(null, ifilter);		
		int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1);
		// The extra is in tenths of a degree Celsius: 305 gives "30.5C / 86.9F". A missing extra
		// (-1) gives "-0.1C / 31.8F".
		float temperatureC = temperature / 10.0f, temperatureF = temperatureC*1.8f+32.0f;
		return new DecimalFormat("#.#").format(temperatureC)
				+"C / "
				+new DecimalFormat("#.#").format(temperatureF)
				+"F";
	}

	@Override	
	public String getBatteryVoltage() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = m_context.getApplicationContext().registerReceiver(null, ifilter);			
		int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1);
		// The extra is in millivolts: 4123 gives "4.123 V", and a missing extra gives "-0.001 V".
		float voltage_float = voltage / 1000.0f;
		return new DecimalFormat("#.####").format(voltage_float) +" V";
	}

	private static String getNetworkTypeDescription(int type)
	{
		// Codes not listed, including EHRPD and EVDO_B, are reported as "Unknown"; HSPAP is
		// labelled "HSPA+".
		String typeString = "Unknown";
		switch(type)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				typeString = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				typeString = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				typeString = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				typeString = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				typeString = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				typeString = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				typeString = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				typeString = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				typeString = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				typeString = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				typeString = "LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				typeString = "HSPA+";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				typeString = "IDEN";
				break;
		}
		return typeString;
	}

	@Override
	public boolean isUsingFastNetwork() {
		// Wi-Fi counts as fast, and so do the listed 3G/4G mobile subtypes. All other subtypes,
		// and any exception such as having no active network, return false.
		boolean usingFastNet = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo()
					  .getTypeName()
					  .compareTo("WIFI") != 0) 
				{
				switch(cm.getActiveNetworkInfo().getSubtype()) {
			        case TelephonyManager.NETWORK_TYPE_LTE:
			        case TelephonyManager.NETWORK_TYPE_HSPAP:
			        case TelephonyManager.NETWORK_TYPE_HSDPA:
			        case TelephonyManager.NETWORK_TYPE_HSUPA:
			        case TelephonyManager.NETWORK_TYPE_HSPA:
			        case TelephonyManager.NETWORK_TYPE_EHRPD:
			        case TelephonyManager.NETWORK_TYPE_UMTS:
			        case TelephonyManager.NETWORK_TYPE_EVDO_0:
			        case TelephonyManager.NETWORK_TYPE_EVDO_A:
			        case TelephonyManager.NETWORK_TYPE_EVDO_B:
			        	break;
			        case TelephonyManager.NETWORK_TYPE_IDEN:
			        case TelephonyManager.NETWORK_TYPE_CDMA:
			        case TelephonyManager.NETWORK_TYPE_1xRTT:
			        case TelephonyManager.NETWORK_TYPE_EDGE:
			        case TelephonyManager.NETWORK_TYPE_GPRS:
			        default:
			        	usingFastNet = false;
			        	break;
				}
			}
		} catch (Exception e) {
			usingFastNet = false;
		}
		return usingFastNet; 
	}
}
