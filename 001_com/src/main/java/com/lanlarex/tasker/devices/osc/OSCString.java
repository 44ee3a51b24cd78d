/*
 * Holds a string in its null-terminated form, padded to four bytes, built either from a Java
 * string or from a stream. getValue gives back the text before the first null.
 */
package com.lanlarex.tasker.devices.osc;

import com.dallelor.system.ArrayUtils;

import java.io.ByteArrayInputStream;

public class OSCString
    extends OSCObject
{
    /**
     * Builds a null terminated string padded to a multiple of 4 bytes.
     */
    public OSCString( String value )
    {
        int valueLength = value.length() + 1;
        // Rounds the length plus the terminator up to a multiple of 4: "abc" takes 4 bytes, "abcd"
        // takes 8 and the empty string takes 4. The unused bytes stay zero and form the terminator
        // and padding.
        int bytesLength = (((valueLength - 1) / 4) + 1) * 4;
        _value = new byte[bytesLength];
        ArrayUtils.arraycopy( value.getBytes(), 0, _value, 0, value.length() );
    }

    public OSCString(ByteArrayInputStream byteArrayInputStream)
    {
        StringBuilder value = new StringBuilder();
        int bytesRead = 0;

        // For "ab" followed by two nulls, the first null comes in as byte 3 and is passed over,
        // and the second, at byte 4, ends the loop with a 4-byte value.
        do
        {
            int b = byteArrayInputStream.read();

            if (b < 0)
            {
                // the data ended before a terminating null
                _value = value.toString().getBytes();
                return;
            }

            bytesRead++;

            if (0 != b)
            {
                value.append((char)b);

            }
            else
            {
                // the string ends at the first null that completes a 4-byte block
                if (0 == (bytesRead % 4))
                {
                    _value = new byte[bytesRead];

                    System.out.println("_value.length = " + _value.length);

                    ArrayUtils.arraycopy(value.toString().getBytes(), 0, _value, 0, value.length());

                    return;
                }
            }
        }
        while (true);
    }

    public String getValue()
    {
        // Decodes with the platform default charset, then cuts at the first null.
        String value = new String(_value);
        int end = value.indexOf(0);
        return (-1 == end) ? value : value.substring(0, end);
    }
}
