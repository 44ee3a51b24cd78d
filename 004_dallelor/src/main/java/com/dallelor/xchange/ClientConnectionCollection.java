/*
 * Runs a TCP server for client programs and keeps every connection both in a list and in a table
 * keyed by the device source each client reports. JSON blocks arriving from a client register
 * their source against that connection and are forwarded to the message pump as type 5012
 * messages. A closed connection leaves both collections, and a disconnected message is posted for
 * each of its devices. Static methods walk the list to report cached device data, broadcast a
 * macro or blank statuses. acceptClientConnections must run before any client can connect.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.ExceptionUtils;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;
import com.dallelor.system.SystemMsg;
import com.dallelor.tcp.MessageReceivedEvent;
import com.dallelor.tcp.TcpConnectionListener;
import com.dallelor.tcp.server.TcpServer;
import com.dallelor.tcp.server.TcpServerEvent;
import com.dallelor.tcp.server.TcpServerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Json;
import java.util.Vector;

/**
 * Accepts connections from client programs over TCP/IP and caches all of the client information sent across the network
 */
public class ClientConnectionCollection implements TcpServerListener, TcpConnectionListener
{
	//use a singleton instance so that the listener can call an instance method
	private static final ClientConnectionCollection _instance = new ClientConnectionCollection();

	//Hashtable of ClientConnection objects, allows easy lookup by device ID/name
	private static final Hashtable _clientConnectionsByDeviceId = new Hashtable();

	//Vector of all client connections so you can iterate through all of them
	private static final Vector _clientConnections = new Vector();

	/**
	 * Incremented once per established connection and never lowered here, so it numbers
	 * connections since start rather than counting open ones.
	 */
	private static int _connectionCount = 0;

	/**
	 * Uptime in milliseconds when the last client connection was established; it starts at class
	 * load time and is package-visible so other classes in the package can read it.
	 */
	static long LastConnectionTime = JANOS.uptimeMillis();

	/**
	 * Start accepting connections on the specified port
	 */
	public static void acceptClientConnections(int port)
	{
		AppLog.vital("Starting Client Connection Server");
		TcpServer server = new TcpServer("Client Server port", port);
		// The singleton is the listener, so every accepted socket reaches clientConnected on that
		// one instance.
		server.setTcpServerListener(_instance);
		server.start();
	}

	/**
	 * Get a ClientConnection by Device ID
	 */
	public static ClientConnection getClientById(String id)
	{
		// Returns null when no message has yet arrived from that source, or after the connection
		// that reported it closed.
		return (ClientConnection) _clientConnectionsByDeviceId.get(id);
	}

	/**
	 * Get the connect, macro and status messages for every device of every connected client
	 */
	public static ArrayList<Json[]> getClients() throws IOException
	{
		ArrayList<Json[]> jsonArrayList = new ArrayList<Json[]>();
		Enumeration e = _clientConnections.elements();
		while (e.hasMoreElements()) {
			ClientConnection cc = (ClientConnection) e.nextElement();
			// A connection may report several devices; each device yields its own three-message
			// array.
			Enumeration e2 = cc._devicesBySource.elements();
			while (e2.hasMoreElements()) {
				// The try sits inside the device loop, so a failure while building one device's
				// messages is printed and only that device is skipped.
				try {
					ClientConnection.DEVICE_INFO di = (ClientConnection.DEVICE_INFO) e2.nextElement();
					// Fixed order: connect with the alias (empty if none), macro_names, then the
					// cached status.
					Json[] jsonCommands = new Json[3];
					//connect msg
					jsonCommands[0] = new JsonBlock(di.Source, null, "connect", di.Alias != null ? di.Alias : "").getJson();
					//macro msg
					jsonCommands[1] = new JsonBlock(di.Source, null, "macro_names", di.MacroNames).getJson();
					//status msg
					jsonCommands[2] = new JsonBlock(di.Source, null, "status", di.getStatusCache()).getJson();

					jsonArrayList.add(jsonCommands);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return jsonArrayList;
	}

	/**
	 * Sends the same run_macro block, with no source or destination, to each listed connection in
	 * turn; an IOException from one connection ends the loop, so the connections after it are not
	 * sent the macro.
	 */
	public static void sendGlobalMacro(String macroName) throws IOException
	{
		Enumeration e = _clientConnections.elements();
		while (e.hasMoreElements()) {
			ClientConnection cc = (ClientConnection) e.nextElement();
			Json macroExecute = new JsonBlock(null, null, "run_macro", macroName).getJson();
			cc.sendBinary("json", macroExecute.toString());
		}
	}

	/**
	 * Builds up to two blanking status messages per device and then clears that device's cache;
	 * the messages are returned for the caller to post rather than sent to the clients.
	 */
	public static ArrayList<Json> clearClients(String columnNamesString) throws IOException
	{
		ArrayList<Json> jsonArrayList = new ArrayList<Json>();
		Enumeration e = _clientConnections.elements();
		while (e.hasMoreElements()) {
			ClientConnection cc = (ClientConnection) e.nextElement();
			Enumeration e2 = cc._devicesBySource.elements();
			while (e2.hasMoreElements()) {
				try {
					ClientConnection.DEVICE_INFO di = (ClientConnection.DEVICE_INFO) e2.nextElement();
					StringBuilder statuses = new StringBuilder();

					// Every cached status key whose value is non-null is blanked, so keys power
					// and input yield power=;input=.
					Enumeration e3 = di.Statuses.keys();
					while(e3.hasMoreElements()){
						final String key = (String)e3.nextElement();
						if(di.Statuses.get(key) != null) {
							String value = "";

							if(statuses.length() > 0){
								statuses.append(';');
							}
							statuses.append(key);
							statuses.append('=');

							statuses.append(value);
						}
					}
					// A device with no non-null cached statuses gets no first message.
					if(statuses.length()>0){
						Json clearCommand = new JsonBlock(di.Source, null, "status", statuses.toString()).getJson();
						jsonArrayList.add(clearCommand);
					}

					System.out.println("columnNamesString: " + columnNamesString);
					// Column names come from the comma-separated argument, so "volume,mute" gives
					// volume=;mute= for every device, whether or not it cached those keys.
					String[] columnNames = StringUtils.split(columnNamesString, ",");
					statuses = new StringBuilder();
					for(String columnName : columnNames)
					{
						System.out.println("columnName: " + columnName);
						String value = "";

						if(statuses.length() > 0){
							statuses.append(';');
						}
						statuses.append(columnName);
						statuses.append('=');

						statuses.append(value);
					}
					if(statuses.length()>0){
						Json clearCommand = new JsonBlock(di.Source, null, "status", statuses.toString()).getJson();
						jsonArrayList.add(clearCommand);
					}

					// Runs only after the cached keys were read for the first message, once per
					// device.
					cc.clearCache(di);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return jsonArrayList;
	}

	/**************************************************************************
	 * Implementation for TcpServerListener
	 *************************************************************************/
	public void clientConnected(TcpServerEvent evt)
	{
		ClientConnection connection = new ClientConnection(evt.getSocket());
		// The listener is attached before init, so any event init raises already reaches this
		// collection.
		connection.setListener(this);
		connection.init();
		// The connection is listed only after init returns; if init throws, it never enters the
		// list.
		_clientConnections.addElement(connection);
	}

	/**************************************************************************
	 * Implementation for TcpConnectionListener
	 *************************************************************************/
	public void connectionEstablished(EventObject evt)
	{
		try {
			ClientConnection connection = (ClientConnection) evt.getSource();
			// Pre-increment makes the first connection log as #1.
			connection.Log.vital(connection.getIpAddress() + " Client Connected #" + (++_connectionCount));
			LastConnectionTime = JANOS.uptimeMillis();
		}
		catch (Exception ex) {
			AppLog.error(ExceptionUtils.getStackTrace(ex));
		}
	}

	public void connectionClosed(EventObject evt)
	{
		try {
			ClientConnection connection = (ClientConnection) evt.getSource();
			connection.Log.vital(connection.getIpAddress() + " Client Disconnected");
			// Removed from the list first, so later queries stop seeing it even if posting below
			// fails.
			_clientConnections.removeElement(connection);

			// One disconnected message per device the connection reported; freeing each source key
			// makes getClientById return null for it.
			Enumeration e = connection._devicesBySource.elements();
			while (e.hasMoreElements()) {
				ClientConnection.DEVICE_INFO di = (ClientConnection.DEVICE_INFO) e.nextElement();

				JsonBlock jsonblock = new JsonBlock(di.Source, null, "disconnected", "");

				SystemMsg systemMsg = new SystemMsg();
				systemMsg.msg = jsonblock.toString().getBytes();
				// Same type that client messages are posted with, so MessagePumpHandler receives
				// it too.
				systemMsg.type = 5012;
				MessagePumpEngine.postMessage(systemMsg);

				_clientConnectionsByDeviceId.remove(di.Source);
			}

		} catch (Exception ex) {
			AppLog.error(ExceptionUtils.getStackTrace(ex));
		}
	}

	public void messageReceived(MessageReceivedEvent evt)
	{
		handleClientMessage(evt);
	}

	/**************************************************************************
	 * Private Methods
	 *************************************************************************/
	private void handleClientMessage(MessageReceivedEvent evt)
	{
		try {
			ClientConnection connection = (ClientConnection) evt.getSource();

			// The message must be a JsonBlock; any other type throws ClassCastException, which the
			// catch logs.
			JsonBlock jsonblock = (JsonBlock) evt.getMessage();
			connection.Log.info(jsonblock.toString());

			// Only the first connection to report a source is recorded; a later connection
			// reporting the same source does not replace it until the first one closes.
			if(!_clientConnectionsByDeviceId.containsKey(jsonblock.getSource())) {
				_clientConnectionsByDeviceId.put(jsonblock.getSource(), connection);
			}

			Json json = jsonblock.getJson();

			SystemMsg systemMsg = new SystemMsg();
			systemMsg.msg = json.toString().getBytes();
			systemMsg.type = 5012;
			// Posted to the shared pump, where MessagePumpHandler picks it up.
			MessagePumpEngine.postMessage(systemMsg);
		}
		catch (Exception ex) {
			AppLog.error(ExceptionUtils.getStackTrace(ex));
			ex.printStackTrace();
		}
	}

}
