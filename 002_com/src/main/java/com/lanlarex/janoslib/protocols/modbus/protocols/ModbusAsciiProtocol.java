/*
 * Sends Modbus ASCII requests and parses their replies for one slave id over a ModbusConnection.
 * write packs the slave id and the PDU into a reused buffer and appends an LRC. It then
 * hex-encodes the result and sends ':' plus the hex plus CR LF through beginWrite and endWrite.
 * read collects bytes up to CR LF, decodes the hex, checks the LRC and the byte count, and hands
 * the data to the PDU. _baos and _dos are shared by write and read, so calls on one instance must
 * not overlap.
 */
package com.lanlarex.janoslib.protocols.modbus.protocols;

import com.lanlarex.janoslib.protocols.modbus.connections.ModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.functions.ModbusPdu;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModbusAsciiProtocol extends ModbusProtocol
{
	private final ModbusConnection _modbusConnection;
	private final int _slaveId;
	private InputStream _inputStream = null;
	private OutputStream _outputStream = null;
	private DataOutputStream _dataOutputStream;
	private final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
	private final DataOutputStream _dos = new DataOutputStream(_baos);

	public ModbusAsciiProtocol(final ModbusConnection modbusConnection, final int slaveId)
	{
		_modbusConnection = modbusConnection;
		_slaveId = slaveId;
	}

	@Override
	public void write(final ModbusPdu pdu)
	{
		try
		{
			final OutputStream outputStream = _modbusConnection.getOutputStream();
			// The wrapper is rebuilt only when the connection returns a different stream object.
			if (_outputStream != outputStream)
			{
				_outputStream = outputStream;
				_dataOutputStream = new DataOutputStream(outputStream);
			}
			_baos.reset();
			_dos.writeByte(_slaveId);
			pdu.pack(_dos);

			// LRC over the slave id and the packed pdu
			final int lrc = getLrc(_baos.toByteArray(), 0, _baos.size());

			// The LRC byte is appended before hex encoding, so it travels as two hex characters
			// like the rest.
			_dos.writeByte(lrc);

			final String hexContents = HexUtils.bytesToHex(_baos.toByteArray(), 0, _baos.size());
			// The buffer is cleared and reused to build the final ASCII frame from hexContents.
			_baos.reset();

			// ASCII frame: ':' then the hex contents, terminated by CR LF
			_dos.writeByte(':');
			_dos.write(hexContents.getBytes());
			_dos.writeByte('\r');
			_dos.writeByte('\n');

			_modbusConnection.beginWrite();
			final byte[] bytes = _baos.toByteArray();
			// The logged text drops the trailing CR LF.
			final String hex = new String(bytes, 0, bytes.length - 2);
			_log.info("<--  " + hex);
			_modbusConnection.endWrite(bytes, 0, bytes.length);
		} catch (IOException ex)
		{
			ex.printStackTrace();
			// On a SerialModbusConnection, endWrite(-1) turns off the receive timeout that
			// beginWrite enabled.
			_modbusConnection.endWrite(-1);
		}
	}

	@Override
	public void read(final ModbusPdu pdu) throws Exception
	{
		try
		{
			_inputStream = _modbusConnection.getInputStream();
			_baos.reset();
			boolean crlfReceived = false;
			// Reads one byte at a time for up to 5000 ms of uptime and stops at the first LF seen
			// after a CR.
			final long timeout = JANOS.uptimeMillis() + 5000;
			while (JANOS.uptimeMillis() < timeout)
			{
				final int b = _inputStream.read();
				_baos.write(b);

				if (!crlfReceived && '\r' == b)
				{
					crlfReceived = true;
				}
				if (crlfReceived && '\n' == b)
				{
					break;
				}
			}
			final byte[] inBytes = _baos.toByteArray();
			final String asciiString = new String(inBytes, 0, inBytes.length - 2);
			_log.info(" --> " + asciiString);

			// Decoding starts after the leading ':', and the CR LF was already cut off above.
			final byte[] bytes = HexUtils.hexToBytes(asciiString, 1, asciiString.length() - 1);

			// The last decoded byte is the received LRC; the LRC is recomputed over every byte
			// before it.
			final int lrc = bytes[bytes.length - 1] & 0xff;

			final int calculatedLrc = getLrc(bytes, 0, bytes.length - 1);

			if (calculatedLrc != lrc)
			{
				System.out.println("calculatedLrc: " + calculatedLrc + ", expected Lrc: " + lrc);
				throw new Exception("Bad LRC Check");
			}

			// The decoded layout is slave id, function code, byte count, data, LRC, so at least 4
			// bytes are needed. For example, 01 03 02 00 0A plus LRC is 6 bytes, and the count of
			// 2 fits within 6 - 4.
			if (bytes.length < 4)
			{
				throw new Exception("Frame too short");
			}
			final int lengthToFollow = bytes[2] & 0xff;
			if (lengthToFollow > bytes.length - 4)
			{
				throw new Exception("Bad byte count");
			}
			// The PDU receives the count byte plus the count data bytes, e.g. 02 00 0A.
			final byte[] data = new byte[lengthToFollow + 1];
			ArrayUtils.arraycopy(bytes, 2, data, 0, lengthToFollow + 1);
			pdu.setResponse(data);
		} catch (Exception ex)
		{
			AppLog.error("error reading modbus ascii pdu", ex);
			throw ex;
		}
	}

	/**
	 * Two's-complement negation of the byte sum, mod 256. For 01 03 00 00 00 01 the sum is 5; 5 ^
	 * 0xff = 0xFA, and +1 gives 0xFB.
	 */
	public int getLrc(final byte[] bytes, final int offset, final int length)
	{
		int lrc = 0;
		for (int i = 0; i < length; i++)
		{
			lrc += bytes[offset + i];
		}
		lrc = (lrc ^ 0xff) + 1 & 0xff;
		return lrc;
	}
}
