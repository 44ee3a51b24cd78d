// Stand-in for the maker's JANOS library: the 4-20 mA module (type FE): 4 inputs and 2 outputs, in milliamps.
// A field whose name starts with "percent" gives the value as a percentage of the 4-20 mA span.
package com.dallelor.janoslib.externalio;

import java.io.IOException;

public class TypeFE extends ExternalModule {
    private static final double LOW_MILLIAMPS = 4.0, SPAN_MILLIAMPS = 16.0;

    private TypeFE(long address) {
        super(address, 4, 2);
    }

    /** The index-th (0-based) 4-20 mA module present, null when there is none. */
    public static TypeFE getByIndex(int index) throws IOException {
        long address = findAddress(0xFE, index);
        return 0 == address ? null : new TypeFE(address);
    }

    public void setChannelAmps(int channel0, double milliamps) {
        setOutput(channel0, milliamps, 0);
    }

    public void setChannelPercentage(int channel0, double percent) {
        setOutput(channel0, LOW_MILLIAMPS + SPAN_MILLIAMPS * percent / 100, 0);
    }

    @Override
    protected double toField(String name, double milliamps) {
        return name.startsWith("percent") ? (milliamps - LOW_MILLIAMPS) * 100 / SPAN_MILLIAMPS : milliamps;
    }
}
