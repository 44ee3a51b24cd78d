/*
 * Builds a body of key=value pairs joined by "&". It carries the Unix time, serial number, slave
 * id and public IP, adds latitude and longitude only when both were set, and ends with a check
 * value derived from the serial number and the time.
 */
package com.dallelor.modbushttppost;

import com.dallelor.system.JANOS;

public class SaintGPSPost
{
    private final StringBuilder _data = new StringBuilder();
    private String _latitudeString = null;
    private String _longitudeString = null;

    public void setLatitude(String latitudeString)
    {
        _latitudeString = latitudeString;
    }

    public void setLongitude(String longitudeString)
    {
        _longitudeString = longitudeString;
    }

    public String getData()
    {
        return _data.toString();
    }

    void buildPost()
    {
        // One seconds value feeds both TM and CX, so the check value matches the sent time.
        final int unixTime = (int) (System.currentTimeMillis()/1000);
        _data.append("TM=");
        _data.append(unixTime);
        _data.append("&SN=");
        _data.append(JANOS.getSerialNumber());
        _data.append("&SI=");
        _data.append(Config.getSlaveId());
        _data.append("&IP=");
        _data.append(Config.getPublicIp());
        if( (null != _latitudeString) && (null != _longitudeString) )
        {
            _data.append("&LAT=" + _latitudeString);
            _data.append("&LON=" + _longitudeString);
        }
        _data.append("&CX=");
        _data.append(getCX(unixTime));
    }

    /**
     * Adds the first and third characters of the serial number as digits and multiplies the sum by
     * the last three digits of the Unix time. Serial 12345 with a time ending in 678 gives
     * (1+3)*678 = 2712. The serial needs at least three characters.
     */
    private int getCX(int unixTime)
    {
        String serialNumber = String.valueOf(JANOS.getSerialNumber());
        int digit1 = serialNumber.charAt(0)-'0';
        int digit3 = serialNumber.charAt(2)-'0';
        return (digit1+digit3)*(unixTime % 1000);
    }
}
