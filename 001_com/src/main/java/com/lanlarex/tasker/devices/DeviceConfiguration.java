/*
 * Rebuilds a workspace's devices from a JSON array. It stops the servers, clears the collection,
 * builds each entry with DeviceFactory, stores it and registers any server device with the
 * workspace file. It then starts all servers again. The collection it owns also feeds
 * DeviceCollection.GLOBAL through put and clear.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.xchange.MessagePumpEngine;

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
		// A null or empty array returns before anything is stopped, so the current devices and
		// running servers stay as they are.
		if(null==deviceListJsonArray || 0==deviceListJsonArray.length)
			return;
		
		// Servers are stopped before the old devices are dropped, and they are started only after
		// every entry has been tried.
		_workspaceConfigurationFile.stopAllServers();
		
		_deviceCollection.clear();
		
		for(Json deviceJson : deviceListJsonArray)
		{
			try
			{
				DeviceProfile device = DeviceFactory.getDevice(deviceJson);
				_deviceCollection.put(device);
				
				if(device instanceof ServerDevice)
				{
					_workspaceConfigurationFile.addServerDevice((ServerDevice)device);
				}
			}
			catch(Throwable ex)
			{
				// a device that fails to load is left out, the others still load and their servers start
				DeviceProfile.LOG.error(ex);
				MessagePumpEngine.postMessage(new ErrorMessage(ex).build());
			}
		}
		
		_workspaceConfigurationFile.startAllServers();
	}
}
