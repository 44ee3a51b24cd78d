package com.dallelor.tcp.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a TCP port and hands every accepted socket to the listener, on the accept thread.
 */
public class TcpServer implements Runnable
{
	private String _name;
	private int _port;
	private TcpServerListener _listener;
	private ServerSocket _serverSocket;

	public TcpServer(String name, int port)
	{
		_name = name;
		_port = port;
	}

	public void setTcpServerListener(TcpServerListener listener)
	{
		_listener = listener;
	}

	/**
	 * Binds the port, then accepts on a daemon thread.
	 */
	public void start()
	{
		try
		{
			_serverSocket = new ServerSocket(_port);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(_name + ": cannot listen on port " + _port, ex);
		}
		Thread thread = new Thread(this, _name);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException
	{
		_serverSocket.close();
	}

	public void run()
	{
		ServerSocket serverSocket = _serverSocket;
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				if (_listener != null)
					_listener.clientConnected(new TcpServerEvent(socket));
			}
			catch (IOException ex)
			{
				if (!serverSocket.isClosed())
					System.err.println(_name + ": " + ex.getMessage());
			}
		}
	}
}
