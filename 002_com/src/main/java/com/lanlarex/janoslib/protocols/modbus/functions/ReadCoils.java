// Stand-in for the JANOS library's Modbus function 0x01, read coils (com.lanlarex.janoslib).
package com.lanlarex.janoslib.protocols.modbus.functions;

public class ReadCoils extends ModbusPdu
{
	public ReadCoils(final int startingAddress, final int quantity)
	{
		super(startingAddress, quantity);
	}

	@Override
	public int getFunctionCode()
	{
		return 0x01;
	}
}
