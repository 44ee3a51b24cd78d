/*
 * Builds ModbusMapRange objects from registry strings and feeds them raw response bytes. It checks
 * float decoding, the change tolerance, and that malformed entries are refused.
 */
package com.dallelor.modbushttppost;

import com.dallelor.system.JANOS;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ModbusMapRangeTest {
    // floats come low word first; a change within the tolerance is not a change
    @Test
    void floatsAreWordSwappedAndChangesWithinTheToleranceAreNotPosted() {
        // Two floats starting at 400001, first index 1, tolerance 0.5.
        JANOS.setRegistryString("AppData/ModbusRtuSaintApi/ModbusRanges/Wind", "2,float,400001,1,0.5");
        ModbusMapRange range = ModbusMapRange.createFromRegistryKey("Wind", "AppData/ModbusRtuSaintApi/ModbusRanges/Wind");
        // After the byte count 8, each float takes two words, low word first: 0000 then 3fc0 gives
        // 0x3fc00000 = 1.5.
        range.loadValueArray(new byte[] {8, 0, 0, 0x3f, (byte) 0xc0, 0, 0, 0x40, 0x20}); // 1.5, 2.5
        assertEquals(1.5f, range.Values[0]);
        assertEquals(2.5f, range.Values[1]);
        assertTrue(range.hasValueChanged(0));
        // 0x3fe00000 is 1.75, which is 0.25 from 1.5.
        range.loadValueArray(new byte[] {8, 0, 0, 0x3f, (byte) 0xe0, 0, 0, 0x40, 0x20}); // 1.75: within 0.5
        assertFalse(range.hasValueChanged(0));
        range.loadValueArray(new byte[] {8, 0, 0, 0x40, 0x20, 0, 0, 0x40, 0x20}); // 2.5: beyond
        assertTrue(range.hasValueChanged(0));
    }

    @Test
    void aRangeWithTooFewPartsOrAnUnknownTypeIsRefused() {
        // Three parts with no index gives null, and so does an unknown type name.
        JANOS.setRegistryString("AppData/ModbusRtuSaintApi/ModbusRanges/Bad", "2,short,400001");
        assertNull(ModbusMapRange.createFromRegistryKey("Bad", "AppData/ModbusRtuSaintApi/ModbusRanges/Bad"));
        JANOS.setRegistryString("AppData/ModbusRtuSaintApi/ModbusRanges/Bad", "2,word,400001,1");
        assertNull(ModbusMapRange.createFromRegistryKey("Bad", "AppData/ModbusRtuSaintApi/ModbusRanges/Bad"));
    }
}
