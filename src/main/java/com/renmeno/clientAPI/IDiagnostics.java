/*
 * Declares queries for device, network, battery, memory, disk and screen details, each returning a
 * primitive, a string or a small value type, plus CTNeighborCell as the record returned by
 * getNearbyCellsIds. Most methods throw CTException; the battery and fast-network queries and
 * getCapabilities declare none.
 */
package com.renmeno.clientAPI;

import com.renmeno.common.CTDiskInfo;
import com.renmeno.common.ScreenSize;
import com.renmeno.exceptions.CTException;

public interface IDiagnostics {
    /**
     * Holds one neighbouring cell's identifiers and signal reading. The class has no constructor,
     * so its int fields start at 0.
     */
    class CTNeighborCell {
        public int cid;
        public int lac;
        public int psc;
        public String networkType;
        public String signalType;
        public int signal;

        public String toString() {
            StringBuffer sb = new StringBuffer();
            // networkType is skipped when null or empty, and cid, lac and psc only when they equal
            // -1, so a caller must set them to -1 to hide them; signalType and signal are always
            // printed. For networkType "GSM", cid 12, lac -1, psc -1, signalType "RSSI" and signal
            // -80 the result is "Type: GSM CID: 12 RSSI: -80".
            if (networkType != null && networkType.length() > 0) {
                sb.append("Type: ").append(networkType).append(" ");
            }

            if (cid != -1) {
                sb.append("CID: ").append(cid).append(" ");
            }

            if (lac != -1) {
                sb.append("LAC: ").append(lac).append(" ");
            }

            if (psc != -1) {
                sb.append("PSC: ").append(psc).append(" ");
            }
            sb.append(signalType).append(": ").append(signal);
            return sb.toString();
        }
    }
    int getSignalStrength() throws CTException;
    int getRSSI() throws CTException;
    String getNetworkType() throws CTException;
    CTNeighborCell[] getNearbyCellsIds() throws CTException;
    int getCellID() throws CTException;
    int getCellLocationAreaCode() throws CTException;
    boolean getIsRoaming() throws CTException;
    long[] getDataCounter() throws CTException;
    String getMACAddress() throws CTException;
    String getIMEI() throws CTException;
    String getOperatorName() throws CTException;
    int getEarphoneConnected() throws CTException;
    int getCurrentVolume() throws CTException;
    String getPhoneNumber() throws CTException;
    int getSliderStatus() throws CTException;
    int getFreeMemory() throws CTException;
    int getBattery() throws CTException;
    CTDiskInfo[] getDiskSpace() throws CTException;
    int getMemory() throws CTException;
    boolean getIsRooted() throws CTException;
    int getSpeakerOn() throws CTException;
    int getSpeakerAvailable() throws CTException;
    int getSpeakerVolume() throws CTException;
    String getDeviceID() throws CTException;
    String getVendor() throws CTException;
    String getFirmwareVersion() throws CTException;
    String getOSName() throws CTException;
    String getOSVersion() throws CTException;
    int getCpuUsage() throws CTException;
    ScreenSize getCurrentScreenResolution() throws CTException;
    ScreenSize getHWScreenResolution() throws CTException;
    int getCTOSVersion() throws CTException;
    String getCurrentProfile() throws CTException;
    String getMDOSName() throws CTException;
    String getLanguage() throws CTException;
    String getFamilyModel() throws CTException;
    String getIMSI() throws CTException;
    int getMCC() throws CTException;
    int getMNC() throws CTException;
    String getBatteryHealth();
    boolean isDeviceCharging();
    String getBatteryVoltage();
    String getBatteryTemperature();
    boolean isUsingFastNetwork();
    int[] getCapabilities();
}
