// Stand-in for the maker's JANOS library: the LED dimmer module (type F9): 3 output channels, in percent.
package com.dallelor.janoslib.externalio;

import java.io.IOException;

public class TypeF9 extends ExternalModule {
    private static final int CHANNELS = 3;

    private TypeF9(long address) {
        super(address, 0, CHANNELS);
    }

    /** The index-th (0-based) dimmer module present, null when there is none. */
    public static TypeF9 getByIndex(int index) throws IOException {
        long address = findAddress(0xF9, index);
        return 0 == address ? null : new TypeF9(address);
    }

    /** The channels of the mask (bit 0 = channel 1) go to percent at the next commit. */
    public void setChannels(int mask, int percent) {
        fadeChannels(mask, percent, 0);
    }

    public void fadeChannels(int mask, int percent, int millis) {
        for (int i = 0; i < CHANNELS; i++) {
            if (0 != (mask & (1 << i))) {
                setOutput(i, percent, millis);
            }
        }
    }
}
