/*
 * Sends bytes to a configured host and port over TCP by default, or over UDP, and reads replies
 * back. It opens one socket per protocol when first needed and reuses it on later calls. A failed
 * send or receive closes the socket, so the next call reconnects. Configuration errors in the
 * constructor are logged and posted as an error message instead of thrown, so the object may exist
 * with a null address and port 0.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Json;

public class EthernetDevice extends DeviceProfile implements SendDevice, RecvDevice
{
	private String _ipAddress;
	private int _port;
	/**
	 * Any Protocol value other than "udp", ignoring case, selects TCP in send.
	 */
	private String _protocol="tcp";
	
	private Socket _tcpSocket=null;
	private DatagramSocket _udpSocket=null;
	
	public EthernetDevice(Json json)
	{
		super(json);
		
		try
		{
			Json paramsJson = (Json) json.get("Params");
			_ipAddress=paramsJson.getString("IpAddress");
			_port=paramsJson.getInt("Port");
			LOG.info(String.format("ipAddress: %s, port: %d", _ipAddress, _port));
			
			if(paramsJson.containsKey("Protocol"))
			{
				_protocol = paramsJson.getString("Protocol");
				LOG.info(String.format("protocol: %s", _protocol));
			}
		}
		catch(Throwable ex)
		{
			Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
			LOG.error(throwable);
			
			ErrorMessage message = new ErrorMessage(throwable);
			MessagePumpEngine.postMessage(message.build());
		}
		
		
	}
	
	public String getIpAddress()
	{
		return _ipAddress;
	}
	
	public int getPort()
	{
		return _port;
	}

	@Override
	public void send(byte[] bytes) throws Exception
	{
		if("udp".equalsIgnoreCase(_protocol))
		{
			sendUdp(bytes);
		}
		else
		{
			sendTcp(bytes);
		}
	}
	
	private void sendTcp(byte[] bytes) throws Exception
	{
		String host = getIpAddress();
		int port = getPort();
		// one retry with a fresh connection if the send fails
		for(int retries=1; 0 <= retries; --retries)
		{
			try
			{
				if(null==_tcpSocket)
				{
					LOG.info(String.format("connecting to %s", Name));
					_tcpSocket = new Socket(host, port);
				}
					
				if(null!=_tcpSocket)
				{
					LOG.info(String.format("sending: %s", new String(bytes)));
					_tcpSocket.getOutputStream().write(bytes);
					_tcpSocket.getOutputStream().flush();
				}
				// Returning here after a successful write ends the retry loop before the second
				// attempt.
				return;
			}
			catch(Exception ex)
			{
				AppLog.error(ex);
				close();
				
				if(0==retries)
					throw ex;
			}
		}
	}
	
	private void sendUdp(byte[] bytes) throws Exception
	{
		String host = getIpAddress();
		int port = getPort();
		try
		{
			if(null==_udpSocket)
			{
				LOG.info(String.format("connecting to %s", Name));
				// The datagram socket has no fixed peer: each packet resolves the host name and
				// carries the port itself.
				_udpSocket = new DatagramSocket();
			}
				
			if(null!=_udpSocket)
			{
				LOG.info(String.format("sending: %s", new String(bytes)));
				
				DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port);
				_udpSocket.send(sendPacket);
			}
		}
		catch(Exception ex)
		{
			close();
			throw ex;
		}
	}

	@Override
	public byte[] receive() throws Exception
	{
		try
		{
			// TCP is checked first, so when both sockets are open the reply is read from the TCP
			// stream.
			if(null!=_tcpSocket)
			{
				System.out.println("tcp receive");
				DataInputStream dis = new DataInputStream(_tcpSocket.getInputStream());
				
				// read until a carriage return terminates the response
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				while(true)
				{
					int b=dis.read();
					System.out.println("eth device read: " + (char)b + "(" + b + ")");
					// A carriage return or end of stream ends the read, and the terminator is not
					// kept, so the reply "OK\r" returns two bytes.
					if(0x0D==b || -1==b)
					{
						break;
					}
					byteArrayOutputStream.write(b);
				}
				byte[] newArray = byteArrayOutputStream.toByteArray();
				LOG.info(String.format("%s read %d bytes: %s", Name, newArray.length, HexUtils.bytesToHex(newArray)));
				return newArray;
			}
			else if(null!=_udpSocket)
			{
				System.out.println("udp receive");
				
				// A datagram longer than 1024 bytes is cut to this buffer's size by receive.
				byte[] data = new byte[1024];
				DatagramPacket packet = new DatagramPacket(data, data.length);
				_udpSocket.receive(packet);
				
				// Trims the buffer to the bytes actually received, e.g. a 12-byte packet gives a
				// 12-byte array.
				data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
				if(0<data.length)
				{
					LOG.info(String.format("%s read %d bytes: %s", Name, data.length, HexUtils.bytesToHex(data)));
					return data;
				}
			}
		}
		catch(Exception ex)
		{
			close();
			throw ex;
		}
		// Reached when no socket is open, or when the UDP datagram had no bytes.
		throw new RuntimeException("Error in EthernetDevice.receive.  Should have gotten here");
	}

	public void close() throws Exception
	{
		try
		{
			// Only one socket is closed per call, TCP first; an open UDP socket stays open while a
			// TCP socket exists.
			if(null!=_tcpSocket)
			{
				LOG.info(String.format("closing %s", Name));
				_tcpSocket.close();
				_tcpSocket=null;
			}
			else if(null!=_udpSocket)
			{
				LOG.info(String.format("closing %s", Name));
				_udpSocket.close();
				_udpSocket=null;
			}
		}
		catch(Exception ex)
		{
			AppLog.error(ex);
			// The TCP reference is cleared even when close fails, so the next TCP send opens a new
			// connection.
			_tcpSocket=null;
			throw ex;
		}
	}
}
