// Stand-in for the maker's JANOS library: which part of the device's I/O log an IoLogMonitor follows.
package com.dallelor.janoslib.internalio;

public enum IoType {
    InternalInput,
    InternalOutput
}
