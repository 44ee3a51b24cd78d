// Stand-in for the maker's JANOS library class com.dallelor.janoslib.debug.DEBUG.
package com.dallelor.janoslib.debug;

public class DEBUG {
    // debug output on or off (-Djnior.debug=true)
    public static boolean ON = Boolean.getBoolean("jnior.debug");

    public static void println(String s) {
        if (ON)
            System.out.println(s);
    }
}
