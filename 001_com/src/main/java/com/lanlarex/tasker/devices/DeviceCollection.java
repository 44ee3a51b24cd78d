/*
 * Keeps device profiles keyed by lowercased GUID. Every instance other than GLOBAL copies its puts
 * and removals into GLOBAL, so GLOBAL holds the devices of all collections. Lookups lowercase the
 * incoming GUID the same way, so "ABC" and "abc" find the same entry.
 */
package com.lanlarex.tasker.devices;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class DeviceCollection
{
	/**
	 * Shared registry. Its own put and clear return at once, so it changes only through other
	 * instances.
	 */
	public final static DeviceCollection GLOBAL = new DeviceCollection();
	
	private final Hashtable<String, DeviceProfile> _collection;
	
	public DeviceCollection()
	{
		_collection = new Hashtable<String, DeviceProfile>();
	}
	
	public Hashtable<String, DeviceProfile> getDevices()
	{
		// A shallow copy lets callers iterate it while other threads keep putting into the live
		// table.
		return (Hashtable<String, DeviceProfile>) _collection.clone();
	}
	
	public DeviceProfile[] getDevicesArray()
	{
		Hashtable<String, DeviceProfile> devices = getDevices();
		ArrayList<DeviceProfile> devicesArrayList = new ArrayList<>();
		
		for(Enumeration<DeviceProfile> deviceEnumeration = devices.elements(); deviceEnumeration.hasMoreElements();)
		{
			devicesArrayList.add(deviceEnumeration.nextElement());
		}
		return devicesArrayList.toArray(new DeviceProfile[0]);
	}
	
	public void clear()
	{
		if(this == GLOBAL)
			return;
		
		for(Enumeration<String> e = _collection.keys(); e.hasMoreElements();)
		{
			String deviceGUID = e.nextElement();
			_collection.remove(deviceGUID);
			// The GUID also leaves GLOBAL, even if another collection has since put a device with
			// the same GUID.
			DeviceCollection.GLOBAL._collection.remove(deviceGUID);
		}
	}
	
		
	public void put(DeviceProfile device)
	{
		if(this == GLOBAL)
			return;
		
		synchronized(_collection)
		{ 
			// A later put with the same GUID, in any case, replaces the earlier profile both here
			// and in GLOBAL.
			_collection.put(device.GUID.toLowerCase(), device);
			DeviceCollection.GLOBAL._collection.put(device.GUID.toLowerCase(), device);
		}
	}
	
	public boolean containsDeviceGUID(String deviceGUID)
	{
		synchronized(_collection)
		{
			deviceGUID=deviceGUID.toLowerCase();
			return _collection.containsKey(deviceGUID);
		}
	}
	
	public DeviceProfile getByDeviceGUID(String deviceGUID)
	{
		synchronized(_collection)
		{
			deviceGUID=deviceGUID.toLowerCase();
			if(!_collection.containsKey(deviceGUID))
			{
				// A missing GUID throws rather than returning null, so callers that cannot be sure
				// should test with containsDeviceGUID first.
				throw new RuntimeException(String.format("%s device is not found", deviceGUID));
			}
			return _collection.get(deviceGUID);
		}
	}
}
