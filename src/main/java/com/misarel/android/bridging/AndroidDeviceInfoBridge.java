/*
 * Answers device, network and memory queries by delegating to MetaInfo static methods. There are
 * two exceptions: the language comes from the locale snapshot AndroidSystemProxy takes in
 * setActivity, and the time zone is a constant.
 */
package com.misarel.android.bridging;

import com.misarel.poseidon.MetaInfo;

public class AndroidDeviceInfoBridge {

    private AndroidSystemProxy proxy = AndroidSystemProxy.getInstance();

    public String getLanguage() {
        // Null until AndroidSystemProxy.setActivity has run. Later locale changes are not seen
        // until setActivity runs again.
        return proxy.getLanguage();
    }

    public String getInstallKey() {
        return MetaInfo.getInstallKey();
    }

    /**
     * Reports the SIM country from MetaInfo, not a geographic position.
     */
    public String getLocation() {
        return MetaInfo.getSimCountry();
    }

    public String getIpAddress() {
        return MetaInfo.getIpAddress();
    }

    public String getMacAddress() {
        return MetaInfo.getMacAddress();
    }

    public boolean isJailbreak() {
        return MetaInfo.isJailbreak();
    }

    public int getTimeZone() {
        // A fixed value, whatever the device's own time zone setting is.
        return 8;
    }

    public String getOsVersion() {
        return MetaInfo.getOsVersion();
    }

    public boolean isNewInstalled() {
        return MetaInfo.isNewInstalled();
    }

    public String getDeviceModel() {
        return MetaInfo.getDeviceModel();
    }

    public String getDeviceName() {
        return MetaInfo.getDeviceName();
    }

    public String getMachineType() {
        return MetaInfo.getMachineType();
    }

    public int getNetworkInfo() {
        return MetaInfo.getNetworkInfo();
    }

    public int getWifiState() {
        return MetaInfo.getWifiState();
    }

    public int getNetSubType() {
        return MetaInfo.getNetworkSubType();
    }

    public String getNetOperatorName() {
        return MetaInfo.getNetOperatorName();
    }

    public long getTotalMem() {
        return MetaInfo.getTotalMem();
    }

    public long getAvailMem() {
        return MetaInfo.getAvailMem();
    }

    public long getMyMem() {
        return MetaInfo.getMyMem();
    }

    /**
     * Converts whatever MetaInfo returns to a string with its toString.
     */
    public String getNetOperatorType() { return MetaInfo.getNetOperatorType().toString(); }
}
