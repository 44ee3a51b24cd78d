// Stand-in for the JANOS library's Modbus connection base class (com.lanlarex.janoslib).
package com.lanlarex.janoslib.protocols.modbus.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every member is abstract, so each subclass supplies the streams, the close and connected checks,
 * and the write bracketing.
 */
public abstract class ModbusConnection
{
	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void closeConnection();

	public abstract boolean isConnected();

	public abstract void beginWrite();

	/**
	 * One endWrite overload takes only a byte count; the other takes the bytes with an offset and
	 * length.
	 */
	public abstract void endWrite(int bytesWritten);

	public abstract void endWrite(byte[] bytes, int offset, int length);
}
