// Stand-in for the maker's JANOS library class com.dallelor.janoslib.system.ReleaseInfo.
package com.dallelor.janoslib.system;

import java.util.Vector;

public class ReleaseInfo {
    private final String _version;
    private final String _date;
    private final Vector<String> _notes = new Vector<>();

    public ReleaseInfo(String version, String date) {
        _version = version;
        _date = date;
    }

    public ReleaseInfo addNote(String note) {
        _notes.addElement(note);
        return this;
    }

    public String toString() {
        return _version + " (" + _date + ") " + _notes;
    }
}
