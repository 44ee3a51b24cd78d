/*
 * Receives UDP packets through an inner UDPServerDevice built from the same JSON. It parses each
 * packet as an OSC message and, when the address is "/task/execute", runs the task named by the
 * first argument from TaskCollection.GLOBAL. It extends DeviceProfile, not ServerDevice, so
 * DeviceConfiguration does not add it to the workspace's start and stop list.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.devices.osc.OSCMessage;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.net.udp.UdpConnectionListener;
import com.dallelor.janoslib.net.udp.UdpServerEvent;
import com.dallelor.janoslib.utils.HexUtils;

import java.util.Json;

public class EthernetServerDevice extends DeviceProfile implements UdpConnectionListener
{
	private String _protocol;
	private int _port;
	private UDPServerDevice _udpServerDevice=null;
	
	public EthernetServerDevice(Json json)
	{
		super(json);
		
		try
		{
			Json paramsJson = (Json) json.get("Params");
			_protocol = paramsJson.getString("Protocol");
			_port = paramsJson.getInt("Port");
			LOG.info(String.format("Ethernet Server Device: procotol: %s, port: %d", _protocol, _port));
			
			// The inner server gets the whole device JSON, so it reads its settings from the same
			// Params. This object is set as its listener.
			_udpServerDevice = new UDPServerDevice(json);
			_udpServerDevice.setListener(this);
		}
		catch(Throwable ex)
		{
			Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
			LOG.error(throwable);
			
			ErrorMessage message = new ErrorMessage(throwable);
			MessagePumpEngine.postMessage(message.build());
		}
	}
	
	public int getPort()
	{
		return _port;
	}
	
	@Override
	public void processMessage(UdpServerEvent udpServerEvent)
	{
		try
		{
			byte[] messageBytes = udpServerEvent.getPacket().getData();
			System.out.println("received OSC" + HexUtils.hexDump(messageBytes));
			
			
			OSCMessage receivedMessage = new OSCMessage(messageBytes);
			LOG.info(receivedMessage.getAddress());
			
			// The address comparison ignores case, so "/Task/Execute" matches too.
			if("/task/execute".equalsIgnoreCase(receivedMessage.getAddress()))
			{
				// A non-string first argument throws ClassCastException, which the outer catch
				// prints.
				String taskName = (String)receivedMessage.getValueAt(0);
				LOG.info("execute task: " + taskName);
				Task task = TaskCollection.GLOBAL.getByTaskName(taskName);
				
				// A null lookup result means the message is dropped without notice.
				if(null!=task)
				{
					try
					{
						// "OSC Server" is passed to the task as the source of the call.
						task.execute("OSC Server");
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
}
