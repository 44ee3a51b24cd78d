// Stand-in for the maker's JANOS library: one transition of one I/O channel, taken from the device's I/O log.
package com.dallelor.janoslib.iolog;

public class IoChannelEvent {
    public final int Channel;           // 1-based
    public final boolean State;         // the state after the transition
    public final long TransitionTime;   // milliseconds since the epoch

    public IoChannelEvent(int channel, boolean state, long transitionTime) {
        Channel = channel;
        State = state;
        TransitionTime = transitionTime;
    }
}
