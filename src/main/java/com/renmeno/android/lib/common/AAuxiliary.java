/*
 * Static checks of device capabilities: whether an su binary exists in one of two fixed system
 * paths, which is taken to mean the device is rooted; whether the screencap tool exists; and
 * whether a device path can be opened in a given mode. The screen checks combine the screencap
 * lookup with either the READ_FRAME_BUFFER permission or root.
 */
package com.renmeno.android.lib.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renmeno.common.CTLog;

import java.io.File;
import java.io.RandomAccessFile;

public class AAuxiliary
{

    static public String getRootPath(boolean logResults)
    {
    	// The paths are checked in order; the first one that exists is returned, or null if
    	// neither exists.
    	String rootLocations[] = {"/system/bin/su","/system/xbin/su"};
    	String rootPath = null;
    	try
    	{
    		for(int i=0; i<rootLocations.length;++i)
    		{
    			File su = new File(rootLocations[i]);
    			if (su.exists())
    			{
    				rootPath = rootLocations[i];
    				break;
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// A probing error is logged only when logResults is set, and the device is then
    		// reported as not rooted unless a path was already found.
    		if(logResults) CTLog.fatal("Error when trying to find su: "+e.getMessage());
    	}
   		if(rootPath != null)
		{
    		if(logResults) CTLog.fatal("Su found. Assuming device is rooted.");
		}
   		else
   		{
   			if(logResults) CTLog.fatal("Can't find su. Assuming device is not rooted.");
   		}
    	return rootPath;
    }
    
    static public boolean isRooted()
    {
    	// Probes without logging.
    	return getRootPath(false) != null;
    }
    
    static public boolean isScreenAppAccessible(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Both the permission, granted to this package, and the screencap binary are required.
        int res = pm.checkPermission("android.permission.READ_FRAME_BUFFER", context.getPackageName());
        return (res == PackageManager.PERMISSION_GRANTED) && (findScreenCaptureApp() != null); 
    }
    
    static public boolean isScreenAppAccessibleWithRoot(Context context)
    {
        return isRooted() && (findScreenCaptureApp() != null); 
    }

    static public String findScreenCaptureApp()
    {
    	String appLocations[] = {"/system/bin/screencap"};
    	String appPath = null;
    	try
    	{
    		for(int i=0; i<appLocations.length;++i)
    		{
    			File app = new File(appLocations[i]);
    			if (app.exists())
    			{
    				appPath = appLocations[i];
    				break;
    			}
    		}
    		return appPath;
    	}
    	catch(Exception e)
    	{
    		CTLog.fatal("Error when trying to find app: "+e.getMessage());
    	}
    	return appPath;
    }

    /**
     *  Method allowing to find out if it's possible to open a device with the given mode
     */
    static public boolean canAccessDevice(String device, String rw)
    {
    	boolean result = false;
    	try
    	{
    		// Opening and at once closing the file tests access; any exception, such as a missing
    		// path or an invalid mode string, yields false.
    		RandomAccessFile rf = new RandomAccessFile(device, rw);
    		rf.close();
    		result = true;
    	} 
    	catch (Exception e) 
        {
    	}
    	return result;
    }
    
}
