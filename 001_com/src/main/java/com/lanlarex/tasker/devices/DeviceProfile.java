/*
 * Base for all devices: it reads Name, GUID and the Params object from the device JSON and logs
 * each load to the shared devices log file.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.AssemblyInfo;
import com.dallelor.janoslib.logger.Logger;

import java.util.Json;

public class DeviceProfile
{
	protected final static Logger LOG = Logger.getLogger(AssemblyInfo.getInstance().getName()+"_devices.log");
	
	public final String Name;
	public final String LowercaseName;
	public final String GUID;
	protected final Json _paramsJson;
	
	public DeviceProfile(Json json)
	{
		LOG.info("loading Device from " + json);
		
		Name = json.getString("Name");
		LowercaseName = Name.toLowerCase();
		GUID = json.getString("GUID");
		// Params is kept as raw JSON, and the subclasses read their own fields from it.
		_paramsJson = (Json)json.get("Params");
		LOG.info(String.format("loading device: %s %s", Name, GUID));
	}

	/**
	 * Default answer for devices that offer no send path.
	 */
	public boolean canSend()
	{
		return false;
	}
}
