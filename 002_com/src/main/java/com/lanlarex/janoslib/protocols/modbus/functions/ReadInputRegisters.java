// Stand-in for the JANOS library's Modbus function 0x04, read input registers (com.lanlarex.janoslib).
package com.lanlarex.janoslib.protocols.modbus.functions;

public class ReadInputRegisters extends ModbusPdu
{
	public ReadInputRegisters(final int startingAddress, final int quantity)
	{
		super(startingAddress, quantity);
	}

	@Override
	public int getFunctionCode()
	{
		return 0x04;
	}
}
