/*
 * Reports the library version and build time, each derived from a private constant string.
 */
package com.dallelor.janoslib;

public class JanosLib {

    private static final String VERSION = "14.0./*//*/2651";
    private static final String BUILD_TIME = "build-time:11/03/21 09:51 EDT";

    public static String getVersion() {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < VERSION.length(); i++) {
            char c = VERSION.charAt(i);
            if(c != '+' && c != '/' && c != '*') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getBuildTime() {
        // Everything after the first ':' is returned, which drops the "build-time:" prefix; with
        // no colon, indexOf gives -1 and the whole string comes back.
        int colonIndex = BUILD_TIME.indexOf(":");
        return BUILD_TIME.substring(colonIndex + 1);
    }
}
