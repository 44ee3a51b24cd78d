// Stand-in for the JANOS library's Modbus function 0x02, read discrete inputs (com.lanlarex.janoslib).
package com.lanlarex.janoslib.protocols.modbus.functions;

public class ReadDiscreteInputs extends ModbusPdu
{
	public ReadDiscreteInputs(final int startingAddress, final int quantity)
	{
		super(startingAddress, quantity);
	}

	@Override
	public int getFunctionCode()
	{
		return 0x02;
	}
}
