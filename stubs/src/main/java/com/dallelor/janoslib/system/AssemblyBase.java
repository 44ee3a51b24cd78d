// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.AssemblyBase.
package com.dallelor.janoslib.system;

public class AssemblyBase {
    // set by the program's AssemblyInfo static block
    protected static String NAME;
    protected static String UUID;
    protected static String VERSION;
    protected static String BUILD_TIME;
    protected static ReleaseInfo[] RELEASE_NOTES;

    // "6.2./*//*/64" -> "6.2.64"
    public static String getVersion() {
        return VERSION.replaceAll("[+/*]", "");
    }

    static String getBuildTime() {
        return null == BUILD_TIME ? "" : BUILD_TIME.substring(BUILD_TIME.indexOf(':') + 1);
    }
}
