/*
 * Declares how the program lists installed and running applications and starts or kills one, each
 * described by a CTApplication.
 */
package com.renmeno.clientAPI;

import com.renmeno.common.CTApplication;
import com.renmeno.exceptions.CTException;

public interface IApplicationExplorer {
    /**
     * Kill, Launch, RunningList and InstalledList are the single bits 8, 4, 2 and 1, so they
     * combine with OR without overlapping.
     */
    final static int ApplicationExplorerCapabilityKillApplication = (0x01 << 3);
    final static int ApplicationExplorerCapabilityLaunchApplication = (0x01 << 2);
    final static int ApplicationExplorerCapabilityRunningList = (0x01 << 1);
    final static int ApplicationExplorerCapabilityInstalledList = (0x01 << 0);

    int getCapabilities();
    CTApplication[] getRunning() throws CTException;
    CTApplication[] getInstalled() throws CTException;
    boolean isInstalled(CTApplication app) throws CTException;
    void start(CTApplication app) throws CTException;
    void kill(CTApplication app) throws CTException;
}
