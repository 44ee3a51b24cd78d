// Stand-in for the maker's JANOS library: delivers each new transition of a relay output (-1 = any output).
package com.dallelor.janoslib.iolog;

import com.dallelor.janoslib.internalio.IoType;

public class DigitalOutputsIoLogMonitor extends IoChannelLogMonitor {
    public DigitalOutputsIoLogMonitor(int channel) {
        super(IoType.InternalOutput, channel);
    }
}
