package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.workspaces.WorkspaceFile;

import java.util.Json;

public class DeviceConfiguration
{
	private final WorkspaceFile _workspaceConfigurationFile;
	private final DeviceCollection _deviceCollection;
	
	public DeviceConfiguration(WorkspaceFile workspaceConfigurationFile)
	{
		_deviceCollection = new DeviceCollection();
		_workspaceConfigurationFile = workspaceConfigurationFile;
	}
	
	public DeviceCollection getDeviceCollection()
	{
		return _deviceCollection;
	}
	
	public void loadConfiguration(Json[] deviceListJsonArray) throws Throwable
	{
		if(null==deviceListJsonArray || 0==deviceListJsonArray.length)
			return;
		
		_workspaceConfigurationFile.stopAllServers();
		
		_deviceCollection.clear();
		
		for(Json deviceJson : deviceListJsonArray)
		{
			DeviceProfile device = DeviceFactory.getDevice(deviceJson);
			_deviceCollection.put(device);
			
			if(device instanceof ServerDevice)
			{
				_workspaceConfigurationFile.addServerDevice((ServerDevice)device);
			}
		}
		
		_workspaceConfigurationFile.startAllServers();
	}
}
