package com.dallelor.tcp.server;

/**
 * Devices implements this to wrap each accepted socket in a ClientConnection.
 */
public interface TcpServerListener
{
	/**
	 * When a client connects, send a TcpServerEvent initialized with the client socket.
	 */
	void clientConnected(TcpServerEvent evt);
}
