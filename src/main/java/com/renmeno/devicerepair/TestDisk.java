/*
 * Measures free and total space on the data partition and on mounted external storage, recording
 * each volume in m_disks. runTestInternal starts at OK and turns to Notification when any checked
 * volume falls under the free-fraction limit or the free space summed over all of them falls under
 * the byte limit. generateXml writes one entry per recorded volume, and manualAction opens the
 * platform's storage settings.
 */
package com.renmeno.devicerepair;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import com.renmeno.common.CTLog;
import com.renmeno.common.XMLBuffer;

import java.io.File;
import java.util.ArrayList;

public class TestDisk extends ITest {

	/**
	 * Refilled on each run and read by generateXml, in the order data, primary external, secondary
	 * external.
	 */
	private ArrayList<Disk> m_disks = new ArrayList<Disk>();
	
	// notify the user if the total free size is less than 100M
	private final static long MIN_SIZE = 100000000L;
	// notify the user if the free size of a disk is less than 10%
	private final static double MIN_PERCENTAGE = 0.1;
	
	
	public TestDisk() {
		setHasManualAction(true);
		setRequiredSim(false);
	}
	
	@Override
	protected void runTestInternal(Context context) {
		setResult(TestResult.TestResultOK);
		 
		// Cleared so a repeated run doesn't append volumes left from the previous one.
		m_disks.clear();
		long total_free = 0;
		long total_size = 0;
		
		Disk disk = new Disk();
		File disk_folder = Environment.getDataDirectory();
		// Only the last path segment is kept as the name written to XML.
		disk.path = disk_folder.getName();
		StatFs  stat = new StatFs(disk_folder.getPath());
		long blockSize = stat.getBlockSize();
		// blockSize is a long, so the int block count is widened before multiplying and large
		// volumes don't overflow.
		disk.free = stat.getAvailableBlocks() * blockSize; 
		disk.size = stat.getBlockCount() * blockSize;
		disk.attr = "NI";
		
		// Example: 500,000,000 free of 8,000,000,000 gives 0.0625, below MIN_PERCENTAGE, so the
		// result becomes Notification. A zero-size volume gives NaN, which compares false and
		// never triggers it.
		double free_percent  = (double)disk.free / (double)disk.size;
		total_free += disk.free;
		total_size += disk.size;
		m_disks.add(disk);
		CTLog.info("Disk: " + disk_folder.getPath() + " size: " + disk.size + " free: " + disk.free + " percent: " + free_percent);
		if ( free_percent < MIN_PERCENTAGE )
			setResult(TestResult.TestResultNotification); 
		
		String ext_storage_state = Environment.getExternalStorageState();
		// Read-only media counts too, since its free space can still be queried.
		if ( ext_storage_state.equals(Environment.MEDIA_MOUNTED) || ext_storage_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ) {
			disk = new Disk();
			disk_folder = Environment.getExternalStorageDirectory();
			disk.path = disk_folder.getName();
			stat = new StatFs(disk_folder.getPath());
			blockSize = stat.getBlockSize();
			disk.free = stat.getAvailableBlocks() * blockSize; 
			disk.size = stat.getBlockCount() * blockSize;
			disk.attr = "NM";
			
			free_percent =  (double)disk.free / (double)disk.size;
			total_free += disk.free;
			total_size += disk.size;
			m_disks.add(disk);
			CTLog.info("Disk: " + disk_folder.getPath() + " size: " + disk.size + " free: " + disk.free + " percent: " + free_percent);
			if ( free_percent < MIN_PERCENTAGE )
				setResult(TestResult.TestResultNotification);
			
			// add the secondary external card, where the device has one
			try {
				// If the path is missing, StatFs throws before anything is added, so this block
				// leaves m_disks and the totals unchanged.
				disk = new Disk();
				disk_folder = new File("/mnt/sdcard-ext");
				disk.path = disk_folder.getName();
				stat = new StatFs(disk_folder.getPath());
				blockSize = stat.getBlockSize();
				disk.free = stat.getAvailableBlocks() * blockSize; 
				disk.size = stat.getBlockCount() * blockSize;
				disk.attr = "NM";
			
				free_percent =  (double)disk.free / (double)disk.size;
				total_free += disk.free;
				total_size += disk.size;
				m_disks.add(disk);
				CTLog.info("Disk: " + disk_folder.getPath() + " size: " + disk.size + " free: " + disk.free + " percent: " + free_percent);
				if ( free_percent < MIN_PERCENTAGE )
					setResult(TestResult.TestResultNotification);
				
			} catch (Exception e) {
				// no such storage on this device
			}
		}
		
		CTLog.info("total size: " + total_size + " total free: " + total_free);
		
		// Uses the sum even when every volume passed its own percentage check: two volumes with
		// 40,000,000 bytes free each total 80,000,000 and trigger a notification.
		if ( total_free < MIN_SIZE )
			setResult(TestResult.TestResultNotification);
	
	}

	@Override
	protected void runFixInternal(Context context) {
	}

	@Override
	public void manualAction(Context context) {
		try {
			// A failure to start the settings screen is only logged.
			Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} catch (Exception e) {
			CTLog.warn("manualAction", e);
		}
	}

	@Override
	public void generateXml(XMLBuffer xml) {
		xml.startTag( XmlTags.TestResultHeader );
			xml.writeElement( XmlTags.TestId, XmlTags.TestDisks );
			writeXmlResult( xml );
			xml.startTag( XmlTags.TestResultInformation );
				xml.startTag( XmlTags.TestDisks );
					for ( Disk disk : m_disks ) {
						xml.startTag( XmlTags.DiskInformation );
							xml.writeElement( XmlTags.DiskName, disk.path );
							xml.writeElement( XmlTags.DiskSize, disk.size );
							xml.writeElement( XmlTags.DiskFreeSpace, disk.free );
							xml.writeElement( XmlTags.DiskAttributes, disk.attr );
							
						xml.endTag( XmlTags.DiskInformation );
					}
				xml.endTag( XmlTags.TestDisks );
			xml.endTag( XmlTags.TestResultInformation );
		xml.endTag( XmlTags.TestResultHeader );
	}
	
	/**
	 * Holder for one volume; size and free are in bytes, and attr is written to XML as is.
	 */
	private class Disk
	{
		public String path;
		public long size;
		public long free;
		public String attr;
	}
}
