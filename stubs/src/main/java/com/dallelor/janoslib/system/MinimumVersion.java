// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.MinimumVersion.
package com.dallelor.janoslib.system;

public class MinimumVersion {

    // the stand-in device's JANOS version: -Djnior.version (a current JANOS by default)
    public static boolean atLeast(String version) {
        return compare(System.getProperty("jnior.version", "2.5"), version) >= 0;
    }

    // a JANOS component's version: -Djnior.version.<component>, else that of JANOS
    public static boolean atLeast(String component, String version) {
        String installed = System.getProperty("jnior.version." + component.toLowerCase());
        return null == installed ? atLeast(version) : compare(installed, version) >= 0;
    }

    // numeric parts compared in turn; "1.3-b10" = 1.3 build 10
    static int compare(String a, String b) {
        String[] pa = a.split("[^0-9]+"), pb = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (va != vb)
                return va < vb ? -1 : 1;
        }
        return 0;
    }
}
