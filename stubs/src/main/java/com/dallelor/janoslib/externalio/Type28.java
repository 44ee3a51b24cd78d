// Stand-in for the maker's JANOS library: the temperature probe (type 28). Its block holds the
// temperature in degrees Celsius; a field name holding an "f" (tempf, fahrenheit) gives Fahrenheit.
package com.dallelor.janoslib.externalio;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Type28 extends ExternalModule {
    private Type28(long address) {
        super(address, 1, 0);
    }

    /** The field of the channel-th (1-based) temperature probe present. */
    public static Object get(int channel, String field) {
        try {
            long address = findAddress(0x28, channel - 1);
            if (0 == address) {
                throw new IllegalStateException("Type28 " + channel + " is not present");
            }
            Type28 probe = new Type28(address);
            probe.read();
            double celsius = (Double) probe.get("in_1");
            return field.toLowerCase().contains("f") ? celsius * 9 / 5 + 32 : celsius;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
