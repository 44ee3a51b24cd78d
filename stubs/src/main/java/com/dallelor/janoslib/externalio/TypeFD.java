// Stand-in for the maker's JANOS library: the 10 V analog module (type FD): 4 inputs and 2 outputs, in volts.
// A field whose name starts with "percent" gives the value as a percentage of 10 V.
package com.dallelor.janoslib.externalio;

import java.io.IOException;

public class TypeFD extends ExternalModule {
    private static final double FULL_SCALE_VOLTS = 10.0;

    private TypeFD(long address) {
        super(address, 4, 2);
    }

    /** The index-th (0-based) 10 V module present, null when there is none. */
    public static TypeFD getByIndex(int index) throws IOException {
        long address = findAddress(0xFD, index);
        return 0 == address ? null : new TypeFD(address);
    }

    public void setChannelVoltage(int channel0, double volts) {
        setOutput(channel0, volts, 0);
    }

    public void setChannelPercentage(int channel0, double percent) {
        setOutput(channel0, percent * FULL_SCALE_VOLTS / 100, 0);
    }

    public void fadeChannelVoltage(int channel0, double volts, int millis) {
        setOutput(channel0, volts, millis);
    }

    public void fadeChannelPercentage(int channel0, double percent, int millis) {
        setOutput(channel0, percent * FULL_SCALE_VOLTS / 100, millis);
    }

    @Override
    protected double toField(String name, double volts) {
        return name.startsWith("percent") ? volts * 100 / FULL_SCALE_VOLTS : volts;
    }
}
