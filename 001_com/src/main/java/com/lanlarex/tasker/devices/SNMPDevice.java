/*
 * Holds the SNMP target address, port and community name from Params; this class sends nothing
 * itself. A load error is logged and posted instead of thrown, which leaves the fields at their
 * defaults.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.Json;

public class SNMPDevice extends DeviceProfile
{
	private String _ipAddress;
	private int _port;
	private String _communityName;
	
	public SNMPDevice(Json json)
	{
		super(json);
		
		try
		{
			Json paramsJson = (Json) json.get("Params");
			_ipAddress = paramsJson.getString("IpAddress");
			_port = paramsJson.getInt("Port");
			_communityName = paramsJson.getString("CommunityName");
			LOG.info(String.format("SNMP Device: ipAddress: %s, port: %d, community name: %s", _ipAddress, _port, _communityName));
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
	
	public String getCommunityName()
	{
		return _communityName;
	}
}
