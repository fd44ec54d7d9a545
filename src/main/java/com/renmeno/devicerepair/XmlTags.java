/*
 * Holds the tag names and values used when writing test results as XML.
 */
package com.renmeno.devicerepair;

public class XmlTags {
	/**
	 * Values written in the TestId element; TestProfile also uses "profile_state" as the element
	 * name inside its details.
	 */
	public static String TestApn = "apns";
	public static String TestAirplane = "airplane";
	public static String TestBatteryLevel = "battery_level";
	public static String TestBatteryHealth = "battery_health";
	public static String TestDataStatus = "data_status";
	public static String TestDisks = "disks";
	public static String TestProfile = "profile_state";
	
	public static String Header = "test_results_msg";
	public static String RequestId = "request_id";
	public static String RunTime = "run_time";
	public static String Result = "result";
    public static String TestResultHeader = "device_info_result";
    public static String DiagnosticsResult = "diagnostics";
    public static String RsaResult = "rsa";
    
    /**
     * TestProfile nests TestId, the result and TestResultInformation inside a TestResultHeader
     * element.
     */
    public static String TestId = "dinfo_id";
    public static String TestResult = "dinfo_result";
    public static String TestResultInformation = "dinfo_details";
	
	public static String ResultSuccess = "success";
	public static String ResultFailed = "fail";
	public static String ResultNotification = "notif";
	public static String ResultNotRun = "noexec";
	

	public static String BatteryHealthGood = "good";
	public static String BatteryHealthDead = "dead";
	public static String BatteryHealthOverHeat = "over_heat";
	public static String BatteryHealthCold = "cold";
	public static String BatteryHealthOverVoltage = "over_voltage";
	public static String BatteryHealthFailed = "unknown_fail";


	public static String DiskInformation = "disk";	
    public static String DiskName = "name";
    public static String DiskSize = "size";
    public static String DiskFreeSpace = "free";
    public static String DiskAttributes = "attr";	
    
    public static String DataEnabled = "data_enabled";
    public static String RoamingEnabled = "roaming_enabled";
    
	/**
	 * Values written for the ringer modes normal, vibrate and silent.
	 */
	public static String ProfileNormal = "normal";
	public static String ProfileVibrate = "vibrate";
	public static String ProfileSilent = "silent";
}
