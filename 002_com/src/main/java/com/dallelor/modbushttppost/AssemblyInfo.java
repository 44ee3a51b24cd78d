/*
 * Supplies the application's identity by assigning the static fields inherited from AssemblyBase:
 * the name, a version string, a build-time string and the release history. A static initializer
 * does all of the work once, when the class is first initialized. No value is computed or read
 * from configuration; every value is a literal. Changing what the application reports about itself
 * therefore means editing these lines directly. The release history is an array of ReleaseInfo
 * entries. Each entry is built from a version label and a date label, and then takes zero or more
 * notes through chained addNote calls.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.system.AssemblyBase;
import com.dallelor.janoslib.system.ReleaseInfo;

/**
 * Declares no fields or methods of its own. Its whole effect is the static block below, which
 * writes into fields that AssemblyBase declares. Those fields are set only once this class has
 * been initialized, so code that reads them must do so after something has touched AssemblyInfo.
 */
public class AssemblyInfo extends AssemblyBase {
    static {
        // NAME is a fixed literal. It is not derived from the package name, the application name
        // or the registry, so renaming any of those leaves it unchanged.
        NAME = "ModbusRtuSaintApi";
        // The version is one opaque string literal. Nothing in this file splits, parses or
        // validates it, so whatever text sits between the quotes is exactly what gets assigned.
        VERSION = "4.0./****/19309./*//*/597";
        // The descriptive prefix is part of the string value itself; this class does not add it.
        // Any code that parses BUILD_TIME has to expect that prefix in front of the timestamp.
        BUILD_TIME = "build-time:11/05/19 10:10 -05:00";

        // Release history in the order written, oldest first. Nothing here sorts the array, so the
        // written order is the only ordering it has. The version labels are plain strings mixing
        // three-part and two-part forms, and they are never compared numerically here. Each
        // addNote call returns the entry it was called on, which lets notes chain and lets the
        // final expression be stored as an array element. Entries with no notes, such as the first
        // four, are valid as they stand. A new release goes at the end of the list, after the 4.0
        // entry.
        RELEASE_NOTES = new ReleaseInfo[]{
                new ReleaseInfo("1.0.0", "27 feb 2017"),
                new ReleaseInfo("1.0.1", "14 mar 2017"),
                new ReleaseInfo("1.0.2", "29 mar 2017"),
                new ReleaseInfo("1.0.3", "29 mar 2017"),
                new ReleaseInfo("1.1.0", "06 apr 2017")
                        .addNote("Working with OTIS 7543-6"),
                new ReleaseInfo("1.1.1", "07 apr 2017")
                        .addNote("Handle n/a"),
                new ReleaseInfo("1.2.0", "18 apr 2017")
                        .addNote("Once daily task"),
                new ReleaseInfo("1.2.1", "20 apr 2017")
                        .addNote("RESTful API for cmd"),
                new ReleaseInfo("1.2.2", "25 apr 2017")
                        .addNote("Debug with Alex on the phone.")
                        .addNote("Error handling null response from GPS server.  Additional logging added"),
                new ReleaseInfo("1.2.3", "25 apr 2017")
                        .addNote("Change timer configuration to be in seconds instead of milliseconds"),
                new ReleaseInfo("1.2.4", "25 apr 2017")
                        .addNote("Query MultiTech for IP Address"),
                new ReleaseInfo("1.2.5", "26 apr 2017")
                        .addNote("MODBUS retries"),
                new ReleaseInfo("1.2.6", "27 apr 2017")
                        .addNote("timer hangs")
                        .addNote("query for GPS info via API"),
                new ReleaseInfo("1.2.7", "28 apr 2017")
                        .addNote("swapping register endian-ness in multi register data types"),
                new ReleaseInfo("1.2.8", "01 may 2017")
                        .addNote("subtracting 1 from MODBUS address in the code."),
                new ReleaseInfo("1.2.9", "01 may 2017")
                        .addNote("Configurable heartbeat data post")
                        .addNote("Add buffering when radio cellular link is not active"),
                new ReleaseInfo("1.2.10", "15 may 2017")
                        .addNote("Additional Logging")
                        .addNote("Use GPS fix to determine if GPS location should be reported"),
                new ReleaseInfo("1.2.11", "17 may 2017")
                        .addNote("isNetworkReady Check to see if the JNIOR has an IP Address before performing network related functions")
                        .addNote("log who issued the http request")
                        .addNote("application log now rolling log"),
                new ReleaseInfo("1.2.12", "18 may 2017")
                        .addNote("implement gps service")
                        .addNote("Application watchdog to reboot jnior"),
                new ReleaseInfo("1.2.14", "19 may 2017")
                        .addNote("memory leak debugging"),
                new ReleaseInfo("1.2.15", "24 may 2017")
                        .addNote("heartbeat should force data to be reported regardless of whether it changed"),
                new ReleaseInfo("1.2.16", "13 jun 2017")
                        .addNote("try the primary server 3 times before falling back to backup server"),
                new ReleaseInfo("1.3.0", "18 jul 2017")
                        .addNote("append an exclamation at the ed of the modbus range name to force the modbus read"),
                new ReleaseInfo("1.3.1", "19 jul 2017")
                        .addNote("the reporting sent to both the primary and secondary servers.")
                        .addNote("The forced report does not appear to be working.  Added debugging."),
                new ReleaseInfo("2.0", "28 jul 2017")
                        .addNote("JanosLib changes")
                        .addNote("Created SaintModbusPost and SaintGPSPost classes")
                        .addNote("Monitor the digital inputs based on configuration and report to Saint if they change")
                        .addNote("GpsService.log"),
                new ReleaseInfo("2.1", "20 aug 2017")
                        .addNote("Update to janoslib for httppost error and double reporting")
                        .addNote("gps report should be definable for any timer not just the daily heartbeat"),
                new ReleaseInfo("2.2", "21 aug 2017")
                        .addNote("http post class reorganization")
                        .addNote("modbus log debug"),
                new ReleaseInfo("2.3", "28 sep 2017")
                        .addNote("added configurable tolerance")
                        .addNote("added configuration for gps enable/disable"),
                new ReleaseInfo("2.4", "13 oct 2017")
                        .addNote("recompiled to use library update for cached addressing"),
                new ReleaseInfo("2.5", "17 oct 2017")
                        .addNote("added check to see if it has been too long since the last successful post.  if it has then we exit the application and let the watchdog trigger a reboot")
                        .addNote("modbus classes are now in janoslib")
                        .addNote("added ip= to the modbus posting.  was previously only sent when GPS was reported")
                        .addNote("Adding debouncing to the digital inputs so they done report every transition"),
                new ReleaseInfo("2.6", "25 oct 2017")
                        .addNote("report gps with ip regardless of wether the GPS fix was acquired"),
                new ReleaseInfo("2.7", "31 oct 2017")
                        .addNote("restart command to multitech after communication failure.  should it fail X times or some timeout value?"),
                new ReleaseInfo("2.8", "08 nov 2017")
                        .addNote("updated the serial input strea buffer size in janoslib"),
                new ReleaseInfo("2.9", "14 feb 2018")
                        .addNote("remote ip was not being acquired from the cell modem"),
                new ReleaseInfo("2.10", "20 feb 2018")
                        .addNote("tolerance for modbus ranges"),
                new ReleaseInfo("2.11", "28 mar 2018")
                        .addNote("report all wasnt working.")
                        .addNote("checking on buffer"),
                new ReleaseInfo("2.12", "28 mar 2018")
                        .addNote("update buffer logic - removed before releasing")
                        .addNote("add battery monitor logic"),
                new ReleaseInfo("3.0", "21 nov 2018")
                        .addNote("Moving some debug logs to temp")
                        .addNote("implementing wind speed and direction logic when gas release has been detected"),
                new ReleaseInfo("4.0", "05 nov 2019")
                        .addNote("handling a new lat lon format")
        };
    }
}
