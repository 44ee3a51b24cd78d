/*
 * Describes one block of Modbus registers configured by a registry key, and keeps for each slot
 * the latest decoded reading and the last reading reported as changed. createFromRegistryKey
 * parses the key's fields in order: quantity, data type name, starting address, value index and an
 * optional tolerance. It sizes both arrays to the quantity. loadValueArray then decodes a response
 * byte array into Values according to the data type. hasValueChanged compares one slot of Values
 * with SavedValues and copies the new reading across only when it counts as a change, so callers
 * load values first and compare afterwards.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.debug.DEBUG;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

public class ModbusMapRange
{
    /**
     * Each range writes to its own file log under /temp, named after the application and the range
     * name.
     */
    private final Logger _log;
	public long LastReadingTimestamp;
	/**
	 * Holds boxed Byte, Short, Integer, Long, Float or Double objects; the array's element type is
	 * fixed by the data type chosen in createFromRegistryKey.
	 */
	public Number[] Values = null;
	/**
	 * Keeps the last value reported as changed for each index; a null slot means nothing has been
	 * reported yet, so the next comparison always counts as a change.
	 */
	public Object[] SavedValues = null;
	private final String _name;
	private int _quantity;
	private int _startingAddress;
	private String _dataTypeString;
	private int _dataType;
	private int _valueIndex;
	/**
	 * Stays 0 unless the key has a fifth field; a tolerance of 0 makes any difference count as a
	 * change.
	 */
	private double _tolerance;

	public ModbusMapRange(String name)
	{
		_name = name;
		_log = FileLog.getLog(
		        new LogOptions("/temp/" + Application.getAppName() + "_modbusmaprange_" + name + ".log"));
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Returns null when the key has fewer than four fields, when the quantity field starts with
	 * "q", or when the type name is unknown; a non-numeric quantity, address or index throws
	 * NumberFormatException from parseInt instead.
	 */
	public static ModbusMapRange createFromRegistryKey(String rangeName, String keyName)
    {
		ModbusMapRange modbusMapRegion = null;

		String [] keyValue = JANOS.getRegistryKey(keyName);
		DEBUG.println("keyValue.length: " + keyValue.length);

		if (4 > keyValue.length)
        {
            AppLog.warn(keyName + " has incorrect format: " + JANOS.getRegistryString(keyName, ""));
            return null;
        }

		//  skip entries whose quantity starts with 'q'
		if (keyValue[0].startsWith("q"))
		{
		    return null;
		}

		// initialize region
		modbusMapRegion = new ModbusMapRange(rangeName);

		// read quantity
		modbusMapRegion._quantity = Integer.parseInt(keyValue[0]);
		// Every slot starts as null, so the first comparison for each index reports a change.
		modbusMapRegion.SavedValues = new Object[modbusMapRegion._quantity];

		// read data type
		modbusMapRegion._dataTypeString = keyValue[1];
		// Type names are matched ignoring case, so "Float" and "FLOAT" both select the float
		// decoding.
		if ("byte".equalsIgnoreCase(modbusMapRegion._dataTypeString))
		{
			modbusMapRegion._dataType = DataTypes.Byte;
			modbusMapRegion.Values = new Byte[modbusMapRegion._quantity];
		}
		else if ("short".equalsIgnoreCase(modbusMapRegion._dataTypeString))
		{
			modbusMapRegion._dataType = DataTypes.Short;
			modbusMapRegion.Values = new Short[modbusMapRegion._quantity];
		}
		else if ("int".equalsIgnoreCase(modbusMapRegion._dataTypeString))
		{
			modbusMapRegion._dataType = DataTypes.Int;
			modbusMapRegion.Values = new Integer[modbusMapRegion._quantity];
		}
		else if ("long".equalsIgnoreCase(modbusMapRegion._dataTypeString))
		{
			modbusMapRegion._dataType = DataTypes.Long;
			modbusMapRegion.Values = new Long[modbusMapRegion._quantity];
		}
        else if ("float".equalsIgnoreCase(modbusMapRegion._dataTypeString))
        {
            modbusMapRegion._dataType = DataTypes.Float;
            modbusMapRegion.Values = new Float[modbusMapRegion._quantity];
        }
		else if ("double".equalsIgnoreCase(modbusMapRegion._dataTypeString))
        {
		    modbusMapRegion._dataType = DataTypes.Double;
		    modbusMapRegion.Values = new Double[modbusMapRegion._quantity];
        }
		else
		{
			AppLog.warn(keyName + " has unknown data type");
			return null;
		}

		// starting address
		modbusMapRegion._startingAddress = Integer.parseInt(keyValue[2]);
		
		// value index
		modbusMapRegion._valueIndex = Integer.parseInt(keyValue[3]);

		//  tolerance
		if (5 <= keyValue.length)
		{
		    // A non-numeric fifth field throws NumberFormatException here rather than leaving the
		    // tolerance at 0.
		    modbusMapRegion._tolerance = Double.valueOf(keyValue[4]);
		}

		return modbusMapRegion;
	}

	public int getStartingAddress()
	{
		return _startingAddress;
	}

	public int getQuantity()
	{
		return _quantity;
	}

	public int getDataType()
	{
		return _dataType;
	}

	public int getValueIndex()
	{
		return _valueIndex;
	}
	
	public double getTolerance()
	{
	    return _tolerance;
	}

	/**
	 * After this, the next hasValueChanged call for each index reports a change, because every
	 * saved slot is null again.
	 */
	public void clearSavedValues()
	{
		for (int i = 0; i < SavedValues.length; i++)
		{
			SavedValues[i] = null;
		}
	}

	@Override
	public String toString()
	{
		// For example, this gives "tank: Read 10 float(s) starting at 100".
		return _name + ": Read " + _quantity + " " + _dataTypeString + "(s) starting at " + _startingAddress;
	}

	/**
	 * Loads the passed in bytes into the Values array. This will convert
	 * the array of bytes based on the configured data type.
	 * I.E. Each short should have two bytes, each integer has four,
	 * etc.
	 * 
	 * @param bytes
	 */
	@SuppressWarnings("boxing")
	public void loadValueArray(byte[] bytes)
	{
		// start index to start reading values from bytes
		int i = 1; // load with values after the "BYTE COUNT"

		// Index 0 of bytes is skipped as the byte count. For shorts with quantity 3 and a 7-byte
		// array, values are read at 1, 3 and 5. The loop stops early once i passes the array end,
		// and later Values slots keep whatever they held before.
		for (int j = 0; j < _quantity && i < bytes.length; j++)
		{
			switch (getDataType())
			{
			case DataTypes.Byte:
				Values[j] = bytes[i];
				i += 1;
				break;

			case DataTypes.Short:
				Values[j] = ArrayUtils.getShort(bytes, i);
				i += 2;
				break;

			case DataTypes.Int:
				Values[j] = ArrayUtils.getInt(bytes, i);
				i += 4;
				break;

			case DataTypes.Long:
			{
				Values[j] = ArrayUtils.getLong(bytes, i);
				i += 8;
				break;
			}
            // Register words are swapped: bytes i..i+1 hold the low word and i+2..i+3 hold the
            // high word, which is shifted up 16 bits before the low word is added.
            case DataTypes.Float:
            {
                // the high word follows the low word
                int intBits = ArrayUtils.getShort(bytes, i + 2);
                intBits <<= 16;
                // The mask is needed because getShort returns a signed value; a low word of 0x8000
                // would come back as -32768 and, without the mask, would subtract from the high
                // half instead of filling the low bits.
                intBits += ArrayUtils.getShort(bytes, i) & 0xFFFF;
              
                Values[j] = Float.intBitsToFloat(intBits);
                i += 4;
                break;
            }
            case DataTypes.Double:
            {
                // Unlike the float case, the eight bytes are read as one long in the order
                // ArrayUtils.getLong uses, with no word swap.
                long longBits = ArrayUtils.getLong(bytes, i);
                Values[j] = Double.longBitsToDouble(longBits);
                i += 8;
                break;
            }
			// An unknown data type decodes nothing and leaves Values as it was.
			default:
			    break;
			}
		}
	}

	/**
	 * Uses the tolerance read from the registry key.
	 */
	public boolean hasValueChanged(int index)
	{
	    return hasValueChanged(index, _tolerance);
	}
	
	/**
	 * Compares the value at the index to the saved value, if they differ by
	 * more than the tolerance it logs it and replaces the saved value
	 * with the new one.
	 * 
	 * @param index
	 * @param tolerance
	 * @return true if the value has changed
	 */
	public boolean hasValueChanged(int index, double tolerance)
	{
	    // A NaN reading returns false before SavedValues is touched, so it is neither reported nor
	    // stored over the last good value.
	    Number newValue = Values[index];
	    
	    if (newValue instanceof Float)
	    {
	        Float floatNewValue = (Float)newValue;
	        if (Float.isNaN(floatNewValue))
	        {
	            return false;
	        }
	    }

        if (newValue instanceof Double)
        {
            Double doubleNewValue = (Double)newValue;
            if (Double.isNaN(doubleNewValue))
            {
                return false;
            }
        }

        boolean hasChanged = false;

		Number savedValue = (Number) SavedValues[index];
		if (null == savedValue)
		{
		    hasChanged = true;
		}
		
		// Values and SavedValues hold the same boxed type, so equals compares the numbers. With
		// tolerance 0.5 and saved 10.0: a reading of 10.4 differs by 0.4, which is logged and
		// returns false with 10.0 kept; a later 10.6 differs by 0.6 and counts as a change.
		if (!hasChanged && !newValue.equals(savedValue))
		{
		    if (0 != tolerance)
		    {
		        if (tolerance < Math.abs(newValue.doubleValue()-savedValue.doubleValue()))
		        {
		            hasChanged = true;
		        }
		        else
		        {
		            _log.info("Values[" + index + "] has changed from " + SavedValues[index] + " to " + Values[index] +
		                    " but is still within the tolerance of " + _tolerance);
		        }
		    }
		    else
	        {
                hasChanged = true;
            }
		}
		
		if (hasChanged)
        {
		    _log.info("Values[" + index + "] has changed from " + SavedValues[index] + " to " + Values[index]);
		    // Because the saved value moves only on a reported change, slow drift is always
		    // measured against the last reported value.
		    SavedValues[index] = Values[index];
        }

		return hasChanged;
	}
}
