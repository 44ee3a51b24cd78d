// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.ReleaseInfo.
package com.dallelor.janoslib.system;

public class ReleaseInfo {
    public ReleaseInfo(String version, String date) {
    }

    public ReleaseInfo addNote(String note) {
        return this;
    }
}
