/*
 * Links device TCP clients to websocket clients through a single listener instance.
 * acceptClientConnections starts a TcpServer, and each accepted socket becomes a ClientConnection
 * whose events come back to this object. Incoming blocks go to one websocket session when they
 * carry a dest and are sent with no target client otherwise. On disconnect, each device of that
 * connection is announced as "disconnected" and its routing entry is dropped. getClients replays
 * stored device state to one websocket client, and sendToAll pushes a block to every device
 * connection in binary framing.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.messaging.websocket.WebsocketClientInformation;
import com.dallelor.janoslib.messaging.websocket.WebsocketServer;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;
import com.dallelor.tcp.MessageReceivedEvent;
import com.dallelor.tcp.TcpConnectionListener;
import com.dallelor.tcp.server.TcpServer;
import com.dallelor.tcp.server.TcpServerEvent;
import com.dallelor.tcp.server.TcpServerListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

public class Devices implements TcpServerListener, TcpConnectionListener
{
	private static Devices _instance = new Devices();
	
	/**
	 * Maps a source to the first connection that delivered a message from it.
	 */
	private static Hashtable _clientConnectionsByDeviceId = new Hashtable();
	private static Vector _clientConnections = new Vector();
	/**
	 * Incremented only when a connection is established and used in the log line.
	 */
	private static int _connectionCount = 0;
	
	/**
	 * Uptime in milliseconds of the most recent established connection; it starts at class load
	 * time.
	 */
	static long LastConnectionTime = JANOS.uptimeMillis();
	
	/**
	 * Starts a TCP Server to accept connections from framework Devices
	 */
	public static void acceptClientConnections(int port)
	{
		AppLog.vital("Starting Client Connection Server");
		TcpServer server = new TcpServer("Client Server port", port);
		server.setTcpServerListener(_instance);
		server.start();
	}

	
	/**
	 * Server Listener
	 */
	public void clientConnected(TcpServerEvent evt)
	{
		// The listener is attached before init() is called, and the connection is added to the
		// list after init returns.
		ClientConnection connection = new ClientConnection(evt.getSocket());
		connection.setListener(this);
		connection.init();		
		_clientConnections.addElement(connection);
	}

	public void connectionEstablished(EventObject evt) 
	{
		try
		{
			ClientConnection connection = (ClientConnection)evt.getSource();
			ClientConnection.Log.vital(connection.getIpAddress() + " Client Connected #" + (++_connectionCount));
			LastConnectionTime = JANOS.uptimeMillis();
		}
		catch (Exception ex)
		{
			AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
		}		
	}
	
	public void connectionClosed(EventObject evt) 
	{
		try
		{
			ClientConnection connection = (ClientConnection)evt.getSource();
			ClientConnection.Log.vital(connection.getIpAddress() + " Client Disconnected");
			_clientConnections.removeElement(connection);
	
			// Each device is announced with dest null, which JsonBlock stores as "-1", and sent
			// with a null client, in the same way undirected messages are sent.
			Enumeration e = connection._devicesBySource.elements();
			while(e.hasMoreElements())
			{
	    		ClientConnection.DEVICE_INFO di = (ClientConnection.DEVICE_INFO)e.nextElement();
		    	JsonBlock jsonblock = new JsonBlock(di.Source, null, "disconnected", "");
				WebsocketServer ws = WebsocketHandler.getWebsocketServer();
				ws.sendToWebsocket(null, jsonblock.getJson(), WebsocketHandler.getAppId());
				
		    	// Drops the source's routing entry so that getClientById no longer finds it.
		    	_clientConnectionsByDeviceId.remove(di.Source);
			}
		}
		catch (Exception ex)
		{
			AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
		}
	}

	/// <summary>
    /// Handle messages from the client devices.
    /// </summary>
	public void messageReceived(MessageReceivedEvent evt)
	{
		handleClientMessage(evt);
	}
	
	private void handleClientMessage(MessageReceivedEvent evt)
	{
		JsonBlock jsonblock;
		
		try
		{
			ClientConnection connection = (ClientConnection)evt.getSource();
			jsonblock = (JsonBlock)evt.getMessage();
			
			ClientConnection.Log.info(jsonblock.toString());
			
			// An existing mapping is kept, so a later connection for the same source does not
			// replace it until a disconnect removes it.
			if(!_clientConnectionsByDeviceId.containsKey(jsonblock.getSource()))
			{
				_clientConnectionsByDeviceId.put(jsonblock.getSource(), connection);
			}

			if(jsonblock.getDest()!=null && !jsonblock.getDest().equals(""))
			{
				// Lowercased so it matches the lowercase hex session ids that getClients builds.
				String dest = jsonblock.getDest().toLowerCase();
				
				WebsocketClientInformation clientInfo = WebsocketHandler.getClientInfoBySessionId(dest);
				WebsocketServer ws = WebsocketHandler.getWebsocketServer();
				ws.sendToWebsocket(clientInfo, jsonblock.getJson(), WebsocketHandler.getAppId());
			}
			else
			{
				WebsocketServer ws = WebsocketHandler.getWebsocketServer();
				ws.sendToWebsocket(null, jsonblock.getJson(), WebsocketHandler.getAppId());
			}
		}
		catch (Exception ex)
		{
			AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
		}
	}
	
	/**
	 * Returns null for a source that has no entry.
	 */
	public static ClientConnection getClientById(String id) { return (ClientConnection)_clientConnectionsByDeviceId.get(id); }

	
	/**
	 * The session id is the lowercase hex of the sender bytes. For each known device, three
	 * messages are sent: connect with the alias (empty if none is set), then macro_names, then the
	 * status cache. A failure for one device is printed and the loop moves on to the next.
	 */
	public static void getClients(WebsocketClientInformation clientInfo) throws IOException
	{
		String sessionId = StringUtils.bytesToHex(clientInfo.getSender()).toLowerCase();
	
		Enumeration clients = _clientConnections.elements();
		while(clients.hasMoreElements())
		{
			ClientConnection cc = (ClientConnection)clients.nextElement();
			Enumeration devices = cc._devicesBySource.elements();
			while(devices.hasMoreElements())
			{
				try
				{
		    		ClientConnection.DEVICE_INFO di = (ClientConnection.DEVICE_INFO)devices.nextElement();
		    		WebsocketServer ws = WebsocketHandler.getWebsocketServer();
		    		ws.sendToWebsocket(clientInfo, new JsonBlock(di.Source, null, "connect", (di.Alias!=null) ? di.Alias : "").getJson(), WebsocketHandler.getAppId());
		    		ws.sendToWebsocket(clientInfo, new JsonBlock(di.Source, sessionId, "macro_names", di.MacroNames).getJson(), WebsocketHandler.getAppId());
		    		ws.sendToWebsocket(clientInfo, new JsonBlock(di.Source, sessionId, "status", di.getStatusCache()).getJson(), WebsocketHandler.getAppId());
				}
				catch(Exception ex){ ex.printStackTrace(); }
			}
		}
	}
	
	public static void sendToAll(JsonBlock jsonblock)
	{
		if (_clientConnections.size() > 0)
		{
			Enumeration clients = _clientConnections.elements();
			while(clients.hasMoreElements())
			{
				ClientConnection clientConnection = (ClientConnection)clients.nextElement();
				if(clientConnection != null)
				{
					// The Json is sent as its string form under the command name "json".
					clientConnection.sendBinary("json", jsonblock.getJson().toString());
				}
			}
		}
	}
}
