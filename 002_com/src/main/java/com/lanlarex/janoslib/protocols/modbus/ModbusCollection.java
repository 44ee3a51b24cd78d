/*
 * Keeps a process-wide registry of ModbusProtocol instances in a static Hashtable keyed by name.
 * Code that registers a protocol with add can later fetch it with get, or test for it with
 * contains.
 */
package com.lanlarex.janoslib.protocols.modbus;

import com.lanlarex.janoslib.protocols.modbus.protocols.ModbusProtocol;

import java.util.Hashtable;

public class ModbusCollection
{
	private static Hashtable _modbusCollection = new Hashtable();

	public static void add(final String name, final ModbusProtocol modbusProtocol)
	{
		_modbusCollection.put(name, modbusProtocol);
	}

	/**
	 * Returns null when no protocol was registered under the name, so callers that expect a
	 * protocol must check contains first or handle null.
	 */
	public static ModbusProtocol get(final String name)
	{
		synchronized (_modbusCollection)
		{
			if (_modbusCollection.containsKey(name))
			{
				final Object o = _modbusCollection.get(name);
				if (null != o)
				{
					return (ModbusProtocol) o;
				}
				return null;
			}
			return null;
		}
	}

	public static boolean contains(final String name)
	{
		synchronized (_modbusCollection)
		{
			return _modbusCollection.containsKey(name);
		}
	}
}
