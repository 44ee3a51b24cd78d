/*
 * Writes to and reads from one of two serial ports, "aux" or "com", picked by the Port parameter.
 * Each port object is static: the first SerialDevice that names it creates and opens it, and later
 * devices reuse it, so devices on one port share one stream. An unknown port name is reported as a
 * load error and leaves _serialPort null.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.utils.HexUtils;

import java.io.DataInputStream;
import java.util.Json;

public class SerialDevice extends DeviceProfile implements SendDevice, RecvDevice
{
	private static AUXSerialPort AuxSerialPort;
	private static COMSerialPort ComSerialPort;
	
	private String _port;
	private SerialPort _serialPort;
	
	public SerialDevice(Json json)
	{
		super(json);
		
		try
		{
			Json paramsJson = (Json) json.get("Params");
			_port = paramsJson.getString("Port");
			LOG.info(String.format("Serial Device: port: %s", _port));
			
			// The port name is compared ignoring case, so "AUX" and "aux" select the same shared
			// port.
			if("aux".equalsIgnoreCase(_port))
			{
				// The port is opened only once, by whichever SerialDevice is built first for it.
				if(null==AuxSerialPort)
				{
					AuxSerialPort=new AUXSerialPort();
					AuxSerialPort.open();
				}
				_serialPort=AuxSerialPort;
			}
			else if("com".equalsIgnoreCase(_port))
			{
				if(null==ComSerialPort)
				{
					ComSerialPort=new COMSerialPort();
					ComSerialPort.open();
				}
				_serialPort=ComSerialPort;
			}
			else
			{
				throw new RuntimeException("unknown serial port type: " + _port);
			}
		}
		catch(Throwable ex)
		{
			Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
			LOG.error(throwable);
			
			ErrorMessage message = new ErrorMessage(throwable);
			MessagePumpEngine.postMessage(message.build());
		}
	}
	
	public String getPort()
	{
		return _port;
	}

	@Override
	public void send(byte[] bytes) throws Exception
	{
		try
		{
			LOG.info(String.format("sending '%s' to %s", new String(bytes), _serialPort.toString()));
			_serialPort.getOutputStream().write(bytes);
			_serialPort.getOutputStream().flush();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			close();
			throw ex;
		}
	}

	@Override
	public byte[] receive() throws Exception
	{
		try
		{
			DataInputStream dis = new DataInputStream(_serialPort.getInputStream());
			// The array is sized by what available reports right now, so a reply that has not yet
			// arrived yields an empty array instead of blocking.
			byte[] newArray = new byte[dis.available()];
			// bytesRead can be less than the array length, in which case the trailing bytes stay
			// zero.
			int bytesRead = dis.read(newArray);
			LOG.info(String.format("%s read %d bytes: %s", Name, bytesRead, HexUtils.bytesToHex(newArray)));
			
			return newArray;
		}
		catch(Exception ex)
		{
			close();
			throw ex;
		}
	}

	public void close() throws Exception
	{
		
	}
}
