// Stand-in for the JNIOR device's (JANOS runtime) I/O log entry.
package com.dallelor.system;

public class IoEvent {
    public long timestamp;  // milliseconds since the epoch
    public int flags;
    public int mask;        // channels that changed, bit 0 = channel 1
    public int states;      // all channel states after the change

    public IoEvent() {
    }
}
