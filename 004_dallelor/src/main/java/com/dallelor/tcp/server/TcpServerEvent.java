/*
 * Event whose source is the accepted socket; getSocket casts the source back to a Socket.
 */
package com.dallelor.tcp.server;

import java.net.Socket;
import java.util.EventObject;

public class TcpServerEvent extends EventObject
{
	public TcpServerEvent(Socket socket)
	{
		super(socket);
	}

	public Socket getSocket()
	{
		return (Socket)getSource();
	}
}
