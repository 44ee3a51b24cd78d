// Stand-in for the JANOS library's Modbus function 0x03, read holding registers (com.lanlarex.janoslib).
package com.lanlarex.janoslib.protocols.modbus.functions;

public class ReadHoldingRegisters extends ModbusPdu
{
	public ReadHoldingRegisters(final int startingAddress, final int quantity)
	{
		super(startingAddress, quantity);
	}

	@Override
	public int getFunctionCode()
	{
		return 0x03;
	}
}
