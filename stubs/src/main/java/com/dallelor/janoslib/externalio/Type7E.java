// Stand-in for the maker's JANOS library: the environmental sensor (type 7E). Its block holds the
// temperature in degrees Celsius, then the relative humidity in percent. A field name starting with
// "hum" gives the humidity; one holding an "f" (tempf, fahrenheit) the temperature in Fahrenheit.
package com.dallelor.janoslib.externalio;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Type7E extends ExternalModule {
    private Type7E(long address) {
        super(address, 2, 0);
    }

    /** The field of the channel-th (1-based) environmental sensor present. */
    public static Object get(int channel, String field) {
        try {
            long address = findAddress(0x7E, channel - 1);
            if (0 == address) {
                throw new IllegalStateException("Type7E " + channel + " is not present");
            }
            Type7E sensor = new Type7E(address);
            sensor.read();
            String name = field.toLowerCase();
            if (name.startsWith("hum")) {
                return sensor.get("in_2");
            }
            double celsius = (Double) sensor.get("in_1");
            return name.contains("f") ? celsius * 9 / 5 + 32 : celsius;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
