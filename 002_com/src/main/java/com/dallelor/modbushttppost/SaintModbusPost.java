/*
 * Collects index/value pairs for changed Modbus values and, on buildPost, writes them into one
 * form body. The body holds the time, serial number, slave id, public IP, the pairs inside
 * VL={...} and a check value. getData returns null when no pair was added, which callers use to
 * skip posting.
 */
package com.dallelor.modbushttppost;

import com.dallelor.system.JANOS;

import java.util.Vector;

public class SaintModbusPost
{
    class DataIndexValue
    {
        public int Index;
        public String ValueString;

        public DataIndexValue(int index, String valueString)
        {
            Index = index;
            ValueString = valueString;
        }
    }
    private final StringBuilder _data = new StringBuilder();
    private final Vector<SaintModbusPost.DataIndexValue> _values = new Vector<>();

    /**
     * Pairs keep insertion order, and a repeated index is added again rather than merged.
     */
    void addDataValue(int index, String valueString)
    {
        _values.addElement(new SaintModbusPost.DataIndexValue(index, valueString));
    }

    public boolean hasValues()
    {
        return (0 < _values.size());
    }

    /**
     * Returns null when no values were added, even if buildPost was called.
     */
    public String getData()
    {
        System.out.println("hasValues: "+hasValues());
        if( hasValues() )
        {
            return _data.toString();
        }
        return (null);
    }

    void buildPost()
    {
        if (0 < _values.size())
        {
            final int unixTime = (int) (System.currentTimeMillis()/1000);
            _data.append("TM=");
            _data.append(unixTime);
            _data.append("&SN=");
            _data.append(JANOS.getSerialNumber());
            _data.append("&SI=");
            _data.append(Config.getSlaveId());
            _data.append("&IP=");
            _data.append(Config.getPublicIp());

            // Pairs (23,"1.5") and (27,"0") produce VL={23=1.5, 27=0}.
            _data.append("&VL={");

            for (int i = 0; i < _values.size(); i++)
            {
                DataIndexValue dataIndexValue = _values.elementAt(i);
                if (0 != i)
                {
                    _data.append(", ");
                }
                _data.append(String.valueOf(dataIndexValue.Index));
                _data.append("=");
                _data.append(dataIndexValue.ValueString);
            }
            _data.append("}");

            _data.append("&CX=");
            _data.append(getCX(unixTime));
        }
    }

    /**
     * Same formula as SaintGPSPost: (first digit + third digit) × (Unix seconds mod 1000).
     */
    private int getCX(int unixTime)
    {
        String serialNumber = String.valueOf(JANOS.getSerialNumber());
        int digit1 = serialNumber.charAt(0)-'0';
        int digit3 = serialNumber.charAt(2)-'0';
        return (digit1+digit3)*(unixTime % 1000);
    }
}
