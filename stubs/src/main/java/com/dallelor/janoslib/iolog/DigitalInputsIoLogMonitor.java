// Stand-in for the maker's JANOS library: delivers each new transition of a digital input (-1 = any input).
package com.dallelor.janoslib.iolog;

import com.dallelor.janoslib.internalio.IoType;

public class DigitalInputsIoLogMonitor extends IoChannelLogMonitor {
    public DigitalInputsIoLogMonitor(int channel) {
        super(IoType.InternalInput, channel);
    }
}
