// Stand-in for the maker's JANOS library class com.dallelor.janoslib.Version.
package com.dallelor.janoslib;

public class Version {
    private final int _major;
    private final int _minor;

    public Version(int major, int minor) {
        _major = major;
        _minor = minor;
    }

    // "5.2" -> 5.2; a missing minor part is 0
    public static Version parse(String s) {
        String[] parts = s.trim().split("\\.");
        return new Version(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    public int compareTo(Version other) {
        return _major != other._major ? Integer.compare(_major, other._major) : Integer.compare(_minor, other._minor);
    }

    public String toString() {
        return _major + "." + _minor;
    }
}
