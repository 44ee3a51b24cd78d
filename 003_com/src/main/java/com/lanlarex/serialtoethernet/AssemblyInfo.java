/*
 * Sets the application's name, identifier, version and build time in AssemblyBase's static fields
 * when the class loads.
 */
package com.lanlarex.serialtoethernet;

import com.dallelor.janoslib.system.AssemblyBase;

public class AssemblyInfo extends AssemblyBase {
    static {
        NAME        = "SerialToEthernet";
        UUID       = "SERETH23";
        VERSION = "6.2./*//*/64";
        BUILD_TIME = "build-time:11/03/21 10:28 EDT";
    }
}
