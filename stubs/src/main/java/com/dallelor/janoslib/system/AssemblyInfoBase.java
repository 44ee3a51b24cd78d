// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.AssemblyInfoBase.
package com.dallelor.janoslib.system;

public abstract class AssemblyInfoBase {
    // set by the program's AssemblyInfo static block
    protected static String NAME;
    protected static String VERSION;
    protected static String BUILD_TIME;
    protected static ReleaseInfo[] RELEASE_NOTES;
    protected static AssemblyInfoBase INSTANCE;

    protected AssemblyInfoBase() {
    }

    public static String getName() {
        return NAME;
    }

    // "13.0./*//*/2945" -> "13.0.2945"
    public static String getVersion() {
        return VERSION.replaceAll("[+/*]", "");
    }
}
