/*
 * Reads the bridge's settings from registry keys under AppData/<app name>, passing a default for
 * each key. init moves settings from the older AppData/TCP_to_Serial folder, blanks the four
 * serial line keys, and then calls several getters once, which also migrates the old Port key.
 * Each getter reads the registry on every call, so callers see changed settings without a restart.
 */
package com.lanlarex.serialtoethernet;

import com.dallelor.janoslib.system.Application;
import com.dallelor.xchange.RegistryHelper;
import com.dallelor.system.JANOS;

public class Config {

    /**
     * Built from Application.getAppName() when Config loads; main calls Application.init before
     * Config is first used.
     */
    private static final String APPDATA_ROOT = "AppData/" + Application.getAppName();

    static void init() {

        // Move the app data from the old location to the new location
        RegistryHelper.moveFolder("AppData/TCP_to_Serial",APPDATA_ROOT);

        // These four keys are overwritten with "" each time init runs.
        JANOS.setRegistryString(String.format("%s/Baudrate", APPDATA_ROOT), "");
        JANOS.setRegistryString(String.format("%s/Databits", APPDATA_ROOT), "");
        JANOS.setRegistryString(String.format("%s/Stopbits", APPDATA_ROOT), "");
        JANOS.setRegistryString(String.format("%s/Parity", APPDATA_ROOT), "");

        // The return values are discarded; getTcpServerPort's call performs the Port-to-TcpPort
        // migration.
        getSerialPortName();
        getTcpServerPort();
        shouldMaintainConnection();
        useRTSLine();
    }

    public static String getSerialPortName() {
        String serialPortName = RegistryHelper.getRegistryKey(String.format("%s/SerialPort", APPDATA_ROOT), "AUX");
        // "rs232" in any case maps to "COM"; other values, and the default "AUX", pass through,
        // and SerialEthernetMain rejects anything but AUX or COM.
        if ("rs232".equalsIgnoreCase(serialPortName)) {
            serialPortName = "COM";
        }
        return serialPortName;
    }

    public static int getTcpServerPort() {

        // Copy the old listening port setting to the new key
        String oldKey = String.format("%s/Port", APPDATA_ROOT);
        String oldKeyValue = JANOS.getRegistryString(oldKey, "");
        // After copying, the old key is set to "" so later calls skip the migration; e.g. Port
        // "5000" becomes TcpPort "5000".
        if (!"".equals(oldKeyValue)) {
            String newKey = String.format("%s/TcpPort", APPDATA_ROOT);
            JANOS.setRegistryString(newKey, oldKeyValue);
            JANOS.setRegistryString(oldKey, "");
        }

        // Also the remote port dialed in active mode, with 9201 as the default.
        return RegistryHelper.getRegistryKey(String.format("%s/TcpPort", APPDATA_ROOT), 9201);
    }

    public static String getHostAddress() {
        return RegistryHelper.getRegistryKey(String.format("%s/HostAddress", APPDATA_ROOT), "none");
    }

    public static boolean shouldMaintainConnection() {
        return RegistryHelper.getRegistryKey(String.format("%s/MaintainConnection", APPDATA_ROOT), true);
    }

    public static boolean useActiveConnection() {
        String hostAddress = getHostAddress();
        // Any value other than "none", compared without case, selects active mode, where this
        // device dials out instead of running a server.
        return !"none".equalsIgnoreCase(hostAddress);
    }

    public static boolean useRTSLine() {
        return RegistryHelper.getRegistryKey(String.format("%s/UseRTSLine", APPDATA_ROOT), false);
    }
}
