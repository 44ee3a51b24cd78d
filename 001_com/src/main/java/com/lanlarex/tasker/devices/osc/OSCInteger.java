/*
 * Holds one 32-bit integer as four bytes, either written from an int by ArrayUtils.setInt or
 * copied raw from the next four bytes of a stream.
 */
package com.lanlarex.tasker.devices.osc;

import com.dallelor.system.ArrayUtils;

import java.io.ByteArrayInputStream;

public class OSCInteger extends OSCObject
{
    public OSCInteger( int value )
    {
        _value = new byte[4];
        ArrayUtils.setInt( _value, 0, value );
    }

    public OSCInteger(ByteArrayInputStream byteArrayInputStream)
    {
        _value = new byte[4];

        for (int i=0; i < 4; i++)
        {
            _value[i] = (byte)byteArrayInputStream.read();
        }
    }
}
