/*
 * Reads an external module only after its minimum read interval has passed since its last read,
 * and keeps a static count of the reads made.
 */
package com.lanlarex.tasker.triggers;

import com.dallelor.janoslib.externalio.ExternalModule;

public class DeviceReader {

    private static int DEVICE_READS = 0;

    static public void readDevice(ExternalModule externalModule) throws Throwable {
        // The test is strictly greater: with LastReadTime 1000 and interval 500, a read happens
        // only once the clock passes 1500.
        if (externalModule.LastReadTime + externalModule.getMinReadInterval() < System.currentTimeMillis()) {
            System.out.println("read from " + externalModule);
            externalModule.read();
            DEVICE_READS++;
            System.out.println("_deviceReads: " + DEVICE_READS);
        }
    }
}
