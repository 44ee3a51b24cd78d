/*
 * Sends Modbus RTU requests and parses replies for one slave id over a ModbusConnection. write
 * builds slave id, function code and PDU data in a reused buffer, appends a CRC16, and sends the
 * frame through beginWrite and endWrite. read(pdu) gathers incoming bytes until they end in a
 * matching CRC. It then passes the bytes between the function code and the CRC to the PDU, or
 * throws on an exception reply. read() without arguments instead parses an incoming function 03 or
 * 04 request into a new PDU. _baos and _dos are shared by write and read(pdu), so calls must not
 * overlap.
 */
package com.lanlarex.janoslib.protocols.modbus.protocols;

import com.lanlarex.janoslib.protocols.modbus.connections.ModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.functions.ModbusPdu;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadHoldingRegisters;
import com.lanlarex.janoslib.protocols.modbus.functions.ReadInputRegisters;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModbusRTUProtocol extends ModbusProtocol
{
	private final ModbusConnection _modbusConnection;
	private final int _slaveId;
	private InputStream _inputStream = null;
	private DataInputStream _dataInputStream = null;
	private OutputStream _outputStream = null;
	private DataOutputStream _dataOutputStream;
	private final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
	private final DataOutputStream _dos = new DataOutputStream(_baos);

	public ModbusRTUProtocol(final ModbusConnection modbusConnection, final int slaveId)
	{
		_modbusConnection = modbusConnection;
		_slaveId = slaveId;
		try
		{
			// Caches the input stream used by read() and discards any bytes already waiting.
			_inputStream = _modbusConnection.getInputStream();
			_dataInputStream = new DataInputStream(_inputStream);
			_inputStream.skip(_inputStream.available());
		} catch (Exception ex)
		{
			_log.error(ex);
		}
	}

	@Override
	public void write(final ModbusPdu pdu)
	{
		try
		{
			final OutputStream outputStream = _modbusConnection.getOutputStream();
			if (_outputStream != outputStream)
			{
				_outputStream = outputStream;
				_dataOutputStream = new DataOutputStream(outputStream);
			}
			_baos.reset();
			_dos.writeByte(_slaveId);
			_dos.writeByte(pdu.getFunctionCode());
			_dos.write(pdu.getData());
			// CRC over slave id, function code and data
			int crc = JANOS.CRC16(_baos.toByteArray(), 0, _baos.size(), 0xffff);
			crc = ArrayUtils.swapEndian((short) crc);
			_dos.writeShort(crc);
			_modbusConnection.beginWrite();
			final byte[] bytes = _baos.toByteArray();
			final String hex = HexUtils.bytesToHex(bytes, 0, bytes.length);
			_log.info("<--  " + hex);
			_modbusConnection.endWrite(bytes, 0, bytes.length);
		} catch (IOException ex)
		{
			_log.error(ex);
			ex.printStackTrace();
			_modbusConnection.endWrite(-1);
		}
	}

	public ModbusPdu read()
	{
		try
		{
			// Expects the request layout slave id, function code, two big-endian shorts, then CRC.
			// readShort sign-extends, so values above 0x7FFF come out negative.
			final int slaveId = _inputStream.read();
			System.out.println("slaveId: " + slaveId);
			final int function = _inputStream.read();
			System.out.println("function: " + function);
			ModbusPdu pdu = null;
			switch (function)
			{
			case 03:
				final int address = _dataInputStream.readShort();
				System.out.println("address: " + address);
				final int quantity = _dataInputStream.readShort();
				System.out.println("quantity: " + quantity);
				pdu = new ReadHoldingRegisters(address, quantity);
				break;
			case 04:
				final int address04 = _dataInputStream.readShort();
				System.out.println("address: " + address04);
				final int quantity04 = _dataInputStream.readShort();
				System.out.println("quantity: " + quantity04);
				pdu = new ReadInputRegisters(address04, quantity04);
				break;
			// Any other function code throws, and the catch below turns that into a null return.
			default:
				throw new RuntimeException("Unknown PDU function");
			}
			// Consumes the trailing two CRC bytes; the value is only printed.
			final int crc = _dataInputStream.readShort();
			System.out.println("crc: " + Integer.toHexString(crc));
			return pdu;
		} catch (Exception ex)
		{
			_log.error("error reading modbus response", ex);
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public void read(final ModbusPdu pdu) throws Exception
	{
		try
		{
			_inputStream = _modbusConnection.getInputStream();

			final byte[] inbuf = new byte[512];
			_baos.reset();
			int bytesRead;
			// Each pass blocks in read for up to the connection's timeout. The CRC is tried only
			// when no more bytes are waiting and more than 4 bytes have arrived; a reply such as
			// 01 03 02 00 0A plus CRC is 7 bytes.
			final long timeout = JANOS.uptimeMillis() + 5000;
			long totalBytes = 0;
			// read until the input is drained and the collected bytes carry a valid CRC
			while (JANOS.uptimeMillis() < timeout)
			{
				bytesRead = _inputStream.read(inbuf, 0, inbuf.length);
				totalBytes += bytesRead;
				_log.debug("read(pdu): " + bytesRead + "," + totalBytes);
				_baos.write(inbuf, 0, bytesRead);
				if (0 != _inputStream.available() || _baos.size() <= 4)
				{
					continue;
				}
				final byte[] bytes = _baos.toByteArray();
				// The received CRC is compared with the computed one after the same swapEndian
				// used in write.
				final int receivedCrc = ArrayUtils.getShort(bytes, bytes.length - 2);
				int calculatedCrc = JANOS.CRC16(bytes, 0, bytes.length - 2, 0xffff);
				calculatedCrc = ArrayUtils.swapEndian((short) calculatedCrc);
				if (calculatedCrc == receivedCrc)
				{
					break;
				}
			}
			// If 5000 ms pass without a CRC match, the loop still ends, and the check below throws
			// "Bad CRC Check".
			final byte[] inBytes = _baos.toByteArray();
			final String hex = HexUtils.bytesToHex(inBytes, 0, inBytes.length);
			_log.info(" --> " + hex);
			final int slaveId = inBytes[0];

			// verify the CRC before the bytestream is taken as the response
			final int crc = ArrayUtils.getShort(inBytes, inBytes.length - 2);

			int calculatedCrc = JANOS.CRC16(inBytes, 0, inBytes.length - 2, 0xffff);
			calculatedCrc = ArrayUtils.swapEndian((short) calculatedCrc);

			if (calculatedCrc != crc)
			{
				_log.warn("calculatedCrc: " + Integer.toHexString(calculatedCrc) + ", crc: " + Integer.toHexString(crc));
				throw new Exception("Bad CRC Check");
			}

			// evaluate the bytestream
			final int functionCode = inBytes[1];
			// The PDU gets the bytes after the function code, without the CRC. For 7 input bytes
			// that is 7 - 4 = 3 bytes, e.g. 02 00 0A.
			if ((functionCode & 0x80) == 0) // normal operation?
			{
				final byte[] data = new byte[inBytes.length - 4];
				ArrayUtils.arraycopy(inBytes, 2, data, 0, data.length);
				pdu.setResponse(data);
			} else
			{
				// exception response; report the exception code
				final int errorCode = inBytes[2];
				System.out.println("errorCode: " + errorCode);
				throw new Exception("Modbus exception response, code " + errorCode);
			}
		} catch (Exception ex)
		{
			// Logs whatever bytes were collected before the failure, then rethrows to the caller.
			final byte[] inBytes = _baos.toByteArray();
			final String hex = HexUtils.bytesToHex(inBytes, 0, inBytes.length);
			_log.warn("< " + hex);
			_log.error(ex);
			ex.printStackTrace();
			throw ex;
		}
	}
}
