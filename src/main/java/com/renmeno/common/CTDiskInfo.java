/*
 * Holds one disk's name, free space, total capacity and an attribute code; DiagnosticsID turns
 * name, capacity and free space into text.
 */
package com.renmeno.common;

public class CTDiskInfo {

	public CTDiskInfo(){};

	public static final String DISK_EXTERNAL	="X";
	public static final String DISK_INTERNAL	="I";
	public static final String DISK_REMOVABLE	="M";
	public static final String DISK_REMOTE		="T";
	
	
	
	public String m_name=null; 
	public long m_free=0;
	public long m_capacity=0;
	public String m_attr= null; // IMTX
}
