/*
 * Holds one 32-bit float as four bytes, either encoded from a float's raw IEEE 754 bits or copied
 * unchanged from the next four bytes of a stream.
 */
package com.lanlarex.tasker.devices.osc;

import com.dallelor.system.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class OSCFloat
    extends OSCObject
{
    public OSCFloat( float value )
    {
        _value = new byte[4];
        ArrayUtils.setInt( _value, 0, Float.floatToIntBits(value) );
    }

    public OSCFloat(ByteArrayInputStream byteArrayInputStream)
            throws IOException
    {
        _value = new byte[4];

        for (int i=0; i < 4; i++)
        {
            _value[i] = (byte)byteArrayInputStream.read();
        }
    }
}
