/*
 * Maps the "Type" string of a device JSON object to a DeviceProfile subclass. Projector and sound
 * processor types are passed to their own factories, which pick the concrete class.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.devices.projectors.ProjectorFactory;
import com.lanlarex.tasker.devices.soundprocessors.SoundProcessorFactory;

import java.util.Json;

public class DeviceFactory
{
	public static DeviceProfile getDevice(Json json) throws Throwable
	{
		String typeString = json.getString("Type");
		switch(typeString)
		{
			case "EthernetDevice":
				return new EthernetDevice(json);
			case "SNMPDevice":
				return new SNMPDevice(json);
			case "OSCServerDevice":
				return new OSCServerDevice(json);
			case "OSCDevice":
				return new OSCDevice(json);
			case "ProjectorDevice":
				return ProjectorFactory.getDevice(json);
			case "SerialDevice":
				return new SerialDevice(json);
			case "SoundProcessorDevice":
				return SoundProcessorFactory.getDevice(json);
			case "TCPServerDevice":
				return new TCPServerDevice(json);
			case "UDPServerDevice":
				return new UDPServerDevice(json);
			default:
				// Matching is case-sensitive, so "ethernetdevice" lands here and throws.
				// DeviceConfiguration catches this and skips that one entry.
				throw new Exception(String.format("Unknown Device Type: %s in %s", typeString, json.toString()));
		}
	}
}
