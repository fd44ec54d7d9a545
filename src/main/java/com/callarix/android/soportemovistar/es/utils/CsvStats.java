package com.callarix.android.soportemovistar.es.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.backelite.bkdroid.util.BkLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CsvStats {

	private static final String TAG="CsvStats";
	private final static String SUBDIR = "sm_stats";
	private final static String SFNAME = "soporte_movistar.log";
	private File downloadsDir = null;
	private File myLogDir = null;
	private String mStatsFname = null;

	/**
	 * A null or empty fname falls back to SFNAME.
	 */
	public CsvStats(String fname, Context context) {



		if (fname == null) {
			mStatsFname = SFNAME;
		}
		else {
			mStatsFname = fname;				
		}

		if (mStatsFname.length() == 0) {
			mStatsFname = SFNAME;
		}

		downloadsDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);		
		String state = Environment.getExternalStorageState();
		// If external storage is not mounted, myLogDir stays null and the directory is not
		// created.
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			BkLog.e(TAG, "externalDir: " + downloadsDir.getAbsolutePath()
					+ " not accesible! " + state); 					
		}		
		else {
			String logDirName = downloadsDir.getAbsolutePath();
			logDirName += ("/" + SUBDIR);
			myLogDir = new File(logDirName);
			if (!myLogDir.exists()) {
				// In case diagnostic directory does not exists: try to create it
				if (!myLogDir.mkdirs()) {
					BkLog.e(TAG,"Can not create directory '" +myLogDir.getAbsolutePath() + "'");
				}
			}
		}
	}
	
	/**
	 *  Get the path of the stats file, or an empty string if external storage is not mounted.
	 */
	protected static String getEtdFilePath() {
		File d = null;
		String fname = "";
		d = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);		
		String state = Environment.getExternalStorageState();
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			BkLog.e(TAG, "externalDir: " + d.getAbsolutePath()
					+ " not accesible! " + state); 					
		}		
		else {
			fname = d.getAbsolutePath();
			fname += ("/" + SUBDIR + "/" + SFNAME);
		}

		return fname;
	}	
	
	/**
	 * Deletes the local stats file.
	 * 
	 * @return false if the file could not be deleted, true otherwise
	 */
	public boolean deleteStatsFile() {
		boolean status=true;
		File fout = new File(myLogDir, mStatsFname);
		if (myLogDir != null && myLogDir.exists()) {
			status = fout.delete();
			if (!status) {
				BkLog.e(TAG,"Can not delete '" +fout.getAbsolutePath() + "'");
			}
			else {
				BkLog.d(TAG,"File '" +fout.getAbsolutePath() + "' deleted");				
			}
		}
		return status;
	}
	
	/**
	 * Write one stats line with format:
	 * DateTime,test_selector,test_results
	 * 
	 * @param testSelector
	 * @param testResults
	 */
	public boolean writeStats(String testSelector, String testResults) {
		// A line looks like "yyyy/MM/dd,HH:mm:ss,selector,results". Fields are appended as given,
		// with no quoting.
		boolean status=false;

		// Prepare line to be written
		StringBuffer line = new StringBuffer();

		// TimeStamp
		Date todaysDate = new java.util.Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
		String formattedDate = formatter.format(todaysDate);
		line.append(formattedDate);
		line.append(",");					
		line.append(testSelector);
		line.append(",");					
		line.append(testResults);
		line.append("\n");					

		FileOutputStream fos = null;
		try {
			File fout = new File(myLogDir, mStatsFname);
			// Existence must be checked before opening the stream, because opening it creates the
			// file.
			boolean bRecentlyCreated=false;

			// In case file does not exists: create it with mobile description as its first line 
			if (!fout.exists()) {
				bRecentlyCreated=true;
			}	

			// Opens in append mode, so each call adds one line after the previous ones.
			fos = new FileOutputStream(fout, true);

			if (bRecentlyCreated) {
				StringBuffer strHeader = new StringBuffer();
				String mfacturer = android.os.Build.MANUFACTURER;
				String model = android.os.Build.MODEL;
				// The manufacturer is prefixed unless the model already starts with it, and the
				// first letter is capitalised: "maker" and "X1" give "Maker X1,Android_<release>".
				if (!model.startsWith(mfacturer)) {
					model = mfacturer + " " + model;
				}
				char fcharacter = model.charAt(0);
				if (Character.isLowerCase(fcharacter)) {
					model = Character.toUpperCase(fcharacter)+model.substring(1);
				}
				strHeader.append(model);
				strHeader.append(",Android_");
				strHeader.append(android.os.Build.VERSION.RELEASE);
				strHeader.append("\n");
				fos.write(strHeader.toString().getBytes());
			}			

			fos.write(line.toString().getBytes());
			fos.close();
			status=true;
		} catch (FileNotFoundException e) {
			BkLog.d(TAG,"File not found!");
			e.printStackTrace();
		} catch (IOException e) {
			BkLog.d(TAG,"IOException");
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return status;
	}
	
	/**
	 * Tries to send local generated stats file to remote server.
	 * 
	 * @param urlServer String with URL to be used to send stats
	 * @param userPhoneNumber String with user's number used in file name
	 */
	public static void sendStatsToServer(String urlServer, String userPhoneNumber, String environment) {		
		
		// Check if there is any stats file to be sent
		String fileName = CsvStats.getEtdFilePath();
		// An empty path means external storage is not mounted, so nothing is sent.
		if (fileName.length() > 0) {
			File f = new File(fileName);
			if (f.exists() ) {
				// Generate file name to be sent 
				Date todaysDate = new java.util.Date();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");						 
				String formattedDate = formatter.format(todaysDate);
				String fnpattern;
				String sendfname;
				if (userPhoneNumber.length() == 0) {
					// Phone number is not available: generate random sufix
					long longrnd = new Random().nextLong();
					// A long formatted with %04X gives at least four uppercase hex digits and up
					// to sixteen, e.g. "unk_00A3".
					fnpattern = "unk_%04X";
					sendfname = formattedDate+"_"+String.format(fnpattern, longrnd)+".etd";
				}
				else {
					// Use the mobile phone number to generate file name suffix
					sendfname = formattedDate+"_"+userPhoneNumber+".etd";
				}
				// Send file (asynchronously)
				new AsyncUploader().execute(urlServer,
						fileName, 
						sendfname,
						environment);
			}
		}

	}
	
}
