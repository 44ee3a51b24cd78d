/*
 * Builds and parses OSC-style messages: an address string, then a type string that starts with a
 * comma and has one letter per argument, then the arguments, each padded to four bytes. Outgoing
 * messages are assembled with the add methods, which append a type letter and an encoded argument
 * together, and getBytes concatenates them. Incoming messages go through the byte-array
 * constructor, which decodes i, f and s arguments into Java values that getValueAt reads back.
 */
package com.lanlarex.tasker.devices.osc;

import com.dallelor.system.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OSCMessage
    extends OSCObject
{
    private final String _address;
    private final StringBuilder _typeString = new StringBuilder(",");
    /**
     * Encoded arguments for getBytes, filled only by the add methods.
     */
    private final ArrayList<OSCObject> _arguments = new ArrayList<>();
    /**
     * Decoded values in type-string order, filled only by the byte-array constructor.
     */
    private final ArrayList<Object> _values = new ArrayList<>();

    public OSCMessage( String address )
    {
        _address = address;
    }

    public OSCMessage( byte[] bytes )
    {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        OSCString addressString = new OSCString(byteArrayInputStream);
        System.out.println("addressString = " + addressString.getValue());

        OSCString typeString = new OSCString(byteArrayInputStream);
        System.out.println("typeString = " + typeString.getValue());

        // The two OSCString reads above only print their values; the address and type string are
        // parsed again from the start of the array using pos.
        int pos = 0;

        while (pos < bytes.length && 0 != bytes[pos]) { pos++; }

        _address = new String(bytes, 0, pos);
        System.out.println("_address = " + _address);

        // skip the null terminator and padding up to the next 4-byte boundary
        pos = ((pos / 4) + 1) * 4;

        // Clears the comma the field starts with, because the parsed type string brings its own.
        _typeString.setLength(0);

        while (pos < bytes.length && 0 != bytes[pos])
        {
            _typeString.append((char)bytes[pos]);
            pos++;
        }

        System.out.println("_typeString = " + _typeString);

        // For the address "/x/y", the null sits at 4 and pos moved to 8. A type string ",i" there
        // ends at 10, and this step moves pos to 12, where the first argument begins.
        pos = ((pos / 4) + 1) * 4;

        // Starts at 1 to skip the comma. A letter other than i, f or s adds no value and leaves
        // pos where it is.
        for (int i=1; i < _typeString.length(); i++)
        {
            char chr = _typeString.charAt(i);

            // Running out of data ends parsing early; the values decoded so far are kept.
            if (pos >= bytes.length)
            {
                return;
            }

            switch (chr)
            {
                case 'i':

                    if (bytes.length - pos < 4)
                    {
                        return;
                    }

                    int intValue = ArrayUtils.getInt(bytes, pos);
                    _values.add(intValue);
                    System.out.println("intValue = " + intValue);
                    pos += 4;
                    break;

                case 'f':

                    if (bytes.length - pos < 4)
                    {
                        return;
                    }

                    int intBits = ArrayUtils.getInt(bytes, pos);
                    float floatValue = Float.intBitsToFloat(intBits);
                    _values.add(floatValue);
                    System.out.println("floatValue = " + floatValue);
                    pos += 4;
                    break;

                case 's':

                    int start = pos;

                    while (pos < bytes.length && 0 != bytes[pos]) { pos++; }

                    String s = new String(bytes, start, pos - start);
                    _values.add(s);
                    System.out.println("s = " + s);

                    // A three-character string at 12 ends at 15 and moves pos to 16. A
                    // four-character one ends at 16 and moves pos to 20.
                    pos = ((pos / 4) + 1) * 4;
                    break;
            }
        }
    }

    public String getAddress()
    {
        return _address;
    }

    public void addInteger( int value )
    {
        _typeString.append("i");
        // The type letter and the argument are appended together, so the letters and the encoded
        // arguments stay in the same order.
        _arguments.add( new OSCInteger(value) );
    }

    public void addFloat( float value )
    {
        _typeString.append("f");
        _arguments.add( new OSCFloat(value) );
    }

    public void addString( String value )
    {
        _typeString.append("s");
        _arguments.add( new OSCString(value) );
    }

    public Object getValueAt(int i)
    {
        // Throws IndexOutOfBoundsException past the decoded values, including on any message built
        // with the add methods.
        return _values.get(i);
    }

    @Override
    public byte[] getBytes()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write( new OSCString(_address).getBytes() );
            baos.write( new OSCString(_typeString.toString()).getBytes() );

            for( OSCObject arg : _arguments )
            {
                // Each argument class pads itself to a multiple of four bytes, so writing them
                // back to back keeps every argument aligned.
                baos.write( arg.getBytes() );
            }

            return baos.toByteArray();
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
            // Returns an empty array instead of throwing when a write fails.
            return new byte[0];
        }
    }
}
