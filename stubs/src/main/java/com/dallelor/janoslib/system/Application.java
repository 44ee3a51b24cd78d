// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.Application.
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.JanosLib;
import com.dallelor.janoslib.logger.AppLog;

public class Application {
    private static String _name;

    public static void init(AssemblyBase assemblyInfo) {
        setAppInfo(assemblyInfo);
        logBanner();
    }

    // the NAME from the AssemblyInfo static block names the program and its log files
    public static void setAppInfo(AssemblyBase assemblyInfo) {
        setName(AssemblyBase.NAME);
    }

    static void setName(String name) {
        _name = name;
        AppLog.setName(name);
    }

    public static String getAppName() {
        if (null == _name && null == AssemblyBase.NAME && null == AssemblyInfoBase.NAME) {
            // before init: the AssemblyInfo beside the started main class names the program
            String main = System.getProperty("sun.java.command", "").split(" ")[0];
            try {
                Class.forName(main.substring(0, main.lastIndexOf('.') + 1) + "AssemblyInfo");
            } catch (Throwable ex) {
                // not started through a main class with an AssemblyInfo beside it
            }
        }
        if (null != _name)
            return _name;
        return null != AssemblyBase.NAME ? AssemblyBase.NAME : AssemblyInfoBase.NAME;
    }

    public static String getRegistryRoot() {
        return "AppData/" + getAppName() + "/";
    }

    public static void logBanner() {
        AppLog.vital(String.format("%s v%s, built %s, JanosLib v%s", getAppName(), AssemblyBase.getVersion(),
                AssemblyBase.getBuildTime(), JanosLib.getVersion()));
    }

    // the device restarts a program whose watchdog is not fed; a plain JVM has no such supervisor
    public static void enableApplicationWatchdog(int timeout) {
        AppLog.info("application watchdog enabled: " + timeout);
    }

    public static void exit(int status) {
        System.exit(status);
    }
}
