package com.dallelor.tcp;

import java.io.IOException;
import java.net.Socket;
import java.util.EventObject;

/**
 * One TCP connection read by its own thread. The subclass reads in handleConnectionLoop().
 */
public abstract class TcpConnection
{
	protected Socket _socket;
	protected TcpConnectionListener _listener;
	private String _ipAddress;
	private boolean _closed = false;

	/**
	 * Only stores the socket: the subclass's fields are set after this returns.
	 */
	public TcpConnection(Socket socket)
	{
		_socket = socket;
		_ipAddress = socket.getInetAddress().getHostAddress();
	}

	public void setListener(TcpConnectionListener listener)
	{
		_listener = listener;
	}

	/**
	 * Starts the connection thread: handleConnectionLoop(), then close().
	 */
	public void init()
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				handleConnectionLoop();
				close();
			}
		}, getName());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The peer's address, still known after close().
	 */
	public String getIpAddress()
	{
		return _ipAddress;
	}

	/**
	 * Closes the socket and tells the listener, once.
	 */
	public void close()
	{
		Socket socket;
		synchronized (this)
		{
			if (_closed)
				return;
			_closed = true;
			socket = _socket;
			_socket = null;
		}

		try { socket.close(); }
		catch (IOException ex) { }

		if (_listener != null)
			_listener.connectionClosed(new EventObject(this));
	}

	protected abstract String getName();

	protected abstract void handleConnectionLoop();

	public abstract void processAvailableData();
}
