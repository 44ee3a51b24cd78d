// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.UnitConfig.
package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

import java.net.InetAddress;

public class UnitConfig {
    // the stand-in device is a JNIOR 410: 8 digital inputs, 8 relay outputs
    public static final String MODEL = "410";
    public static final String SERIAL_NUMBER = String.valueOf(JANOS.getSerialNumber());
    public static final String VERSION = System.getProperty("jnior.version", "2.5");

    public static int getInputCount() {
        return 8;
    }

    public static int getOutputCount() {
        return 8;
    }

    public static String getIpAddress() {
        return localHost().getHostAddress();
    }

    public static String getHostname() {
        return localHost().getHostName();
    }

    private static InetAddress localHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (Exception ex) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
