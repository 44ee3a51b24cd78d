/*
 * Base for devices that run a listener, which DeviceConfiguration stops before a reload and starts
 * after it.
 */
package com.lanlarex.tasker.devices;

import java.util.Json;

public abstract class ServerDevice extends DeviceProfile
{
	public ServerDevice(Json json)
	{
		super(json);
	}
	
	public abstract void start();
	public abstract void stop();
}
