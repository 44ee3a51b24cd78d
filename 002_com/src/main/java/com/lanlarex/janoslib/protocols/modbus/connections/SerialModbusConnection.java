/*
 * Opens an AUX or COM serial port for Modbus traffic and sends request frames for the protocol
 * classes. Those classes call beginWrite, which sets a 1000 ms receive timeout, then endWrite with
 * the frame, and finally read the reply from getInputStream. In RS-485 mode the port drivers are
 * enabled only while a frame is sent. The echoed copy of the sent bytes is then read back and
 * compared, so it never reaches the reply parser. Line errors arrive through serialEvent and go to
 * the system log.
 */
package com.lanlarex.janoslib.protocols.modbus.connections;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.SerialPortEvent;
import com.dallelor.comm.SerialPortEventListener;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialModbusConnection extends ModbusConnection implements SerialPortEventListener
{
	private SerialPort _serialPort;
	private boolean _is485 = false;
	private int _lastBytesWritten;
	/**
	 * Scratch buffer that receives the RS-485 echo. It starts at 128 bytes and is replaced by a
	 * larger array when a frame is longer.
	 */
	private byte[] _skipBytes = new byte[128];

	/**
	 * Names other than "aux", "com" or "rs232" (any case) leave _serialPort null, and all of the
	 * port setup below is skipped.
	 */
	public SerialModbusConnection(final String portName, final int baudRate, final int dataBits, final int stopBits, final int parity)
	{
		AppLog.info("Creating MODBUS Connection on " + portName + " port");
		if (portName.equalsIgnoreCase("none"))
		{
			throw new IllegalArgumentException("Serial port not selected");
		}
		if (portName.equalsIgnoreCase("aux"))
		{
			_serialPort = new AUXSerialPort();
		} else if (portName.equalsIgnoreCase("com") || portName.equalsIgnoreCase("rs232"))
		{
			_serialPort = new COMSerialPort();
		}
		if (_serialPort != null)
		{
			// Setup failures are only printed; the object is still constructed.
			try
			{
				_serialPort.open();
				_serialPort.disableReceiveTimeout();
				_serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
				_serialPort.setInputBufferSize(512);
				AppLog.info("Set Serial Input Buffer to " + _serialPort.getInputBufferSize() + " bytes");
				_serialPort.addEventListener(this);
				_serialPort.notifyOnFramingError(true);
				_serialPort.notifyOnOverrunError(true);
				_serialPort.notifyOnOverrunError(true);
				_serialPort.notifyOnParityError(true);
				_serialPort.notifyOnBreakInterrupt(true);
				final InputStream inputStream = _serialPort.getInputStream();
				// Discards whatever was already buffered, so the first reply is not mixed with
				// stale bytes.
				inputStream.skip(inputStream.available());
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void setSerialPortParams(final int baudRate, final int dataBits, final int stopBits, final int parity) throws UnsupportedCommOperationException
	{
		_serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
	}

	/**
	 * Enabling RS-485 casts the port to AUXSerialPort, so it expects a connection created with
	 * "aux". A COM port gives a ClassCastException here.
	 */
	public void setRS485(final boolean is485)
	{
		_is485 = is485;
		if (is485)
		{
			AppLog.info("Setting MODBUS Connection to use RS-485");
			((AUXSerialPort) _serialPort).setRS485(is485);
		}
	}

	public void enableReceiveTimeout(final int timeout) throws UnsupportedCommOperationException
	{
		AppLog.info("Setting MODBUS Connection read timeout to " + timeout);
		// A timeout of -1 switches the receive timeout off; any other value is passed to the port.
		if (-1 == timeout)
		{
			_serialPort.disableReceiveTimeout();
		} else
		{
			_serialPort.enableReceiveTimeout(timeout);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return _serialPort.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return _serialPort.getOutputStream();
	}

	@Override
	public void closeConnection()
	{

	}

	@Override
	public boolean isConnected()
	{
		return true;
	}

	/**
	 * Bounds each blocking read of the coming reply to 1000 ms until endWrite(int) disables the
	 * timeout again.
	 */
	@Override
	public void beginWrite()
	{
		try
		{
			_serialPort.enableReceiveTimeout(1000);
		} catch (UnsupportedCommOperationException ex)
		{
			ex.printStackTrace(System.err);
		}
	}

	@Override
	public void endWrite(final int bytesWritten)
	{
		_serialPort.disableReceiveTimeout();
	}

	/**
	 * Sends bytes 0 to length-1 of the array; both protocol classes pass offset 0.
	 */
	@Override
	public void endWrite(final byte[] bytes, final int offset, final int length)
	{
		try
		{
			if (_is485)
			{
				((AUXSerialPort) _serialPort).enableDrivers(true);
			}
			_lastBytesWritten = length;
			final int bytesAvailableAtStartOfQuery = _serialPort.getInputStream().available();
			// Leftover input is skipped before sending, so the echo check and the reply read start
			// at this frame's bytes.
			if (0 < bytesAvailableAtStartOfQuery)
			{
				AppLog.warn("there are bytes available at the start of the query: " + bytesAvailableAtStartOfQuery);
				_serialPort.getInputStream().skip(bytesAvailableAtStartOfQuery);
			}
			_serialPort.getOutputStream().write(bytes, 0, length);
			_serialPort.getOutputStream().flush();
			if (_is485)
			{
				// on RS-485 the sent bytes are echoed back; wait for the echo and consume it
				final long expire = System.currentTimeMillis() + 1000;
				// Busy-waits up to 1000 ms until at least length bytes are buffered. For an 8-byte
				// RTU request, that means 8 bytes are available.
				while (true)
				{
					if (_serialPort.getInputStream().available() >= length)
					{
						break;
					}
					if (System.currentTimeMillis() > expire)
					{
						AppLog.info("reading sent bytes expired: " + _serialPort.getInputStream().available());
						break;
					}
				}
				((AUXSerialPort) _serialPort).enableDrivers(false);
				// Drivers go off right after the wait so the slave can answer. Exactly length echo
				// bytes are then consumed and compared with what was sent; a mismatch is only
				// logged.
				if (length <= _serialPort.getInputStream().available())
				{
					if (_skipBytes.length < length)
					{
						_skipBytes = new byte[length];
					}
					_serialPort.getInputStream().read(_skipBytes, 0, length);
					if (!ArrayUtils.arrayComp(bytes, 0, _skipBytes, 0, length))
					{
						AppLog.info("sent bytes not echoed");
						AppLog.info("< " + HexUtils.bytesToHex(_skipBytes, 0, length));
					}
				} else
				{
					AppLog.error("sent bytes not echoed");
				}
			}
		} catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void serialEvent(final SerialPortEvent ev)
	{
		switch (ev.getEventType())
		{
		case 64:
			JANOS.syslog("** break condition");
			break;
		case 8:
			JANOS.syslog("** framing error");
			break;
		case 4:
			JANOS.syslog("** overrun error");
			break;
		case 2:
			JANOS.syslog("** parity error");
			break;
		default:
			JANOS.syslog("** unknown event");
			break;
		}
	}
}
