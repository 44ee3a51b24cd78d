// Stand-in for the JANOS library's Modbus PDU (com.lanlarex.janoslib): function code, request data, response.
package com.lanlarex.janoslib.protocols.modbus.functions;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ModbusPdu
{
	private final byte[] _data;
	private byte[] _response = new byte[0];

	// a read request: starting address and quantity, each 2 bytes big-endian
	protected ModbusPdu(final int startingAddress, final int quantity)
	{
		_data = new byte[] { (byte) (startingAddress >> 8), (byte) startingAddress, (byte) (quantity >> 8), (byte) quantity };
	}

	public abstract int getFunctionCode();

	public byte[] getData()
	{
		return _data;
	}

	public void pack(final DataOutputStream dos) throws IOException
	{
		dos.writeByte(getFunctionCode());
		dos.write(_data);
	}

	// the response after the function code: the byte count, then the values
	public void setResponse(final byte[] response)
	{
		_response = response;
	}

	public byte[] getResponse()
	{
		return _response;
	}
}
