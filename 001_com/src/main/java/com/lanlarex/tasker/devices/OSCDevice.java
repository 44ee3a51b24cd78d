/*
 * Holds the IP address and port of an OSC target read from Params; it opens no connection itself.
 * A missing or malformed field is logged and posted as an error rather than thrown, which leaves
 * the address null and the port 0.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class OSCDevice extends DeviceProfile
{
	private String _ipAddress;
	private int _port;
	
	public OSCDevice(Json json)
	{
		super(json);
		
		try
		{
			Json paramsJson = (Json) json.get("Params");
			_ipAddress=paramsJson.getString("IpAddress");
			_port=paramsJson.getInt("Port");
			LOG.info(String.format("OSC Device: ipAddress: %s, port: %d", _ipAddress, _port));
		}
		catch(Throwable ex)
		{
			Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
			LOG.error(throwable);
			
			ErrorMessage message = new ErrorMessage(throwable);
			MessagePumpEngine.postMessage(message.build());
		}
	}
	
	public String getIpAddress()
	{
		return _ipAddress;
	}
	
	public int getPort()
	{
		return _port;
	}
}
