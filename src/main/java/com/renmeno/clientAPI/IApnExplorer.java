/*
 * Declares an interface for listing, adding and deleting APN entries, with CTApn as the record
 * passed in and out. The capability constants are distinct single bits, so they can be combined
 * into one value.
 */
package com.renmeno.clientAPI;

import com.renmeno.exceptions.CTException;

public interface IApnExplorer {
    /**
     * Add, Delete and Explore are 4, 2 and 1, so Add | Explore equals 5 and each capability is
     * tested with a bitwise AND.
     */
    final static int ApnExplorerCapabilityAdd = (0x01 << 2);
    final static int ApnExplorerCapabilityDelete = (0x01 << 1);
    final static int ApnExplorerCapabilityExplore = (0x01 << 0);
    
    /**
     * Mutable record of one APN whose public fields are read and set directly.
     */
    class CTApn {
        public int ID;
        public boolean current;
        public String name;
        public String apn;
        public String username;
        public String password;
        public String proxy;
        public int proxyPort;
        public String server;
        public String mmsc;
        public String mmsProxy;
        public int mmsProxyPort;
        public int mcc;
        public int mnc;
        public String numeric;
        public String type;
        
        public CTApn() {
            ID = -1;
            current = false;
            name = null;
            apn = null;
            username = null;
            password = null;
            proxy = null;
            proxyPort = 0;
            server = null;
            mmsc = null;
            mmsProxy = null;
            mmsProxyPort = 0;
            mcc = -1;
            mnc = -1;
            numeric = null;
            type = "default";
        }
        
        /**
         * Two entries are equal when mcc, mnc, apn, username, password, proxy and its port, mmsc,
         * and the MMS proxy and its port all match. ID, current, name, server, numeric and type
         * are ignored, so the same APN stored under a different display name or ID still compares
         * equal.
         */
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj != null && obj instanceof CTApn) {
                CTApn apn = (CTApn) obj;
                if (mcc == apn.mcc && mnc == apn.mnc && compareString(this.apn, apn.apn) &&
                    compareString(this.username, apn.username) &&
                    compareString(this.password, apn.password) &&
                    compareString(this.proxy, apn.proxy) &&
                    proxyPort == apn.proxyPort &&
                    compareString(this.mmsc, apn.mmsc) &&
                    compareString(this.mmsProxy, apn.mmsProxy) &&
                    mmsProxyPort == apn.mmsProxyPort) {
                    result = true;
                }
            }
            return result;
        }
        
        /**
         * Treats null and the empty string as equal: (null, "") and ("", null) give true, (null,
         * "x") and ("x", null) give false, and in every other case ordinary equals decides.
         */
        private boolean compareString(String a, String b) {
            boolean result = true;
            if ((a == null && (b == null || b.length() == 0)) || ((a != null && a.length() == 0) && b == null)) {
                result = true;
            } else if (a == null && b != null) {
                result = false;
            } else if (!a.equals(b)) {
                result = false;
            }
            return result;
        }
        
        /**
         * Lists every field except numeric.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("CTApn:");
            sb.append("    ID ").append(this.ID);
            sb.append("    current ").append(this.current);
            sb.append("    name ").append(this.name);
            sb.append("    apn ").append(this.apn);
            sb.append("    username ").append(this.username);
            sb.append("    password ").append(this.password);
            sb.append("    proxy ").append(this.proxy);
            sb.append("    proxyPort ").append(this.proxyPort);
            sb.append("    server ").append(this.server);
            sb.append("    mmsc ").append(this.mmsc);
            sb.append("    mmsProxy ").append(this.mmsProxy);
            sb.append("    mmsProxyPort ").append(this.mmsProxyPort);
            sb.append("    mcc ").append(this.mcc);
            sb.append("    mnc ").append(this.mnc);
            sb.append("    type ").append(this.type);
            return sb.toString();
        }
    }
    
    CTApn getNextApn() throws CTException;
    int getCapabilities();
    void reloadApnList() throws CTException;
    void closeApnList() throws CTException;
    CTApn addApn(CTApn apn, boolean setActive);
    void deleteApn(int apnID);
}
