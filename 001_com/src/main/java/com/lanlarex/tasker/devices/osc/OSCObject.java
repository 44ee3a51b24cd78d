package com.lanlarex.tasker.devices.osc;

import java.io.ByteArrayInputStream;

public class OSCObject
{
    /**
     * Encoded wire bytes. getBytes returns this array itself.
     */
    protected byte[] _value;

    public OSCObject()
    {
    }

    public OSCObject(byte[] value)
    {
        _value = value;
    }

    /**
     * Subclasses that parse from a stream must provide their own constructor.
     */
    public OSCObject(ByteArrayInputStream byteArrayInputStream)
    {
        throw new RuntimeException("Must Override");
    }

    public byte[] getBytes()
    {
        return _value;
    }
}
