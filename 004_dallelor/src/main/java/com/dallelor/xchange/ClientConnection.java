/*
 * Reads framed messages from one TCP client socket, turns each into a JsonBlock and hands it to
 * the listener. handleConnectionLoop sets the read timeout and calls processAvailableData
 * repeatedly. That method reads one byte: 1 starts a binary packet, and any other byte starts a
 * text line ending in CR LF. Text lines are parsed as JSON and, depending on their command, update
 * a per-source DEVICE_INFO in _devicesBySource before being forwarded. getByte, processAscii and
 * processBinary all read through one shared 512-byte buffer with its position and length, so all
 * reads must run on one thread. sendBinary writes the same binary framing back out under the
 * object lock, and read errors or end of stream close the connection.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.io.FlashBackupLog;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;
import com.dallelor.tcp.MessageReceivedEvent;
import com.dallelor.tcp.TcpConnection;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Json;

public class ClientConnection extends TcpConnection 
{
	/**
	 * One log instance shared by every connection.
	 */
	public static final FlashBackupLog Log = new FlashBackupLog("xc_device.log", 32768);
	
	/// <summary> socket read-timeout, applied to new sockets.
	/// </summary>
	private static int READ_TIMEOUT = 30000;	
	private static Object staticLock = new Object();

	
	/**
	 * State kept for each message source seen on this connection. Statuses maps a status key to
	 * its value string, and the joined form is cached until a status changes.
	 */
	class DEVICE_INFO
	{
		public String Source;
		public String Alias;
		public String IpAddress;
		public String MacroNames;
		public Hashtable Statuses = new Hashtable();
		
		private StringBuffer _statusCacheBuffer = new StringBuffer();
		private String _statusCache = null;
		/**
		 * Rebuilds the cache only after it has been reset to null. Entries are joined as key=value
		 * with ';' between them, so {power=on, vol=5} gives "power=on;vol=5", in Hashtable
		 * enumeration order rather than arrival order. The buffer is reused between rebuilds,
		 * which is why the method locks the instance.
		 */
		public synchronized String getStatusCache()
		{
			if(_statusCache == null)
			{
				Enumeration keys = Statuses.keys();
				_statusCacheBuffer.setLength(0);
				while(keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					if(Statuses.get(key) != null)
					{
						String value = (String)Statuses.get(key);
						if(_statusCacheBuffer.length()>0) { _statusCacheBuffer.append(';'); }
						_statusCacheBuffer.append(key);
						_statusCacheBuffer.append('=');
						_statusCacheBuffer.append(value);
					}
				}
				_statusCache = _statusCacheBuffer.toString();
			}
			return _statusCache;
		}
	}
	
	/**
	 * Name and raw value bytes of one received binary frame.
	 */
	class BINARY_PACKET
	{
		public String Name;
		public byte[] Value;
	}
	
	/**
	 * If the input stream cannot be obtained, the error is logged and _dis stays null, and later
	 * reads then fail with "InputStream is null".
	 */
	public ClientConnection(Socket socket)
	{
		super(socket);			
		try
		{
			_dis = new DataInputStream(socket.getInputStream());
		}
		catch(IOException ex)
		{
			Log.error(ex);
		}
	}
	
	protected String getName() { return "client"; }
		
	/**
	 * Keyed by the source string of incoming text messages; a new entry is added the first time a
	 * source appears.
	 */
	public Hashtable _devicesBySource = new Hashtable();
	/**
	 * The source must already be present, otherwise di is null and the call throws
	 * NullPointerException.
	 */
	public synchronized String getStatusCache(String source)
	{
		DEVICE_INFO di = (DEVICE_INFO)_devicesBySource.get(source);
		return di.getStatusCache();
	}
	
	/**
	 * After this call the next getStatusCache rebuilds and returns an empty string.
	 */
	public synchronized void clearCache(DEVICE_INFO di)
	{
		di.Statuses.clear();
		di._statusCache = null;
	}
	
	/**
	 * Handles exactly one message per call, and the first byte read decides whether it is binary
	 * or text.
	 */
	public void processAvailableData() 
	{
		try
		{
			int readByte = getByte();
			
			if (readByte == 1)
			{				
				// The name is not used. The value bytes are decoded with the default charset and
				// parsed as JSON, and _devicesBySource is not updated on this path.
				BINARY_PACKET bp = processBinary();
				
				if(_listener != null)
				{
					_listener.messageReceived(new MessageReceivedEvent(this, JsonBlock.parseJson(new Json(new String(bp.Value)))));
				}
			}
			else 
			{
					long start = JANOS.uptimeMillis();
					String _ascii = processAscii(readByte);					
					// Elapsed milliseconds spent reading the line, including time blocked waiting
					// for bytes.
					_asciiElapsed = JANOS.uptimeMillis() - start;
					
						// A bare CR LF gives an empty string and is skipped.
						if(_ascii != null && !_ascii.equals(""))
						{
							Json jobj = new Json(_ascii);
							JsonBlock jsonblock = JsonBlock.parseJson(jobj);
							
							// If parseJson returned null, this call throws, and the outer catch
							// closes the connection.
							String source = jsonblock.getSource();
							
							DEVICE_INFO di;
							
							// The first message from a source creates its record with the socket's
							// peer IP address.
							if(!_devicesBySource.containsKey(source))
							{
								di = new DEVICE_INFO();
								di.Source = source;
								di.IpAddress = _socket.getInetAddress().getHostAddress();
								_devicesBySource.put(source, di);
							}
							else
							{
								di = (DEVICE_INFO)_devicesBySource.get(source);
							}
							
							if(jsonblock.getCommand().equalsIgnoreCase("connect"))
							{
								try { di.Alias = jsonblock.getValue(); }
								catch(Exception ex) { AppLog.error("error during command connect: " + _ascii); }
							}
							else if(jsonblock.getCommand().equalsIgnoreCase("macro_names"))
							{
								try { di.MacroNames = jsonblock.getValue(); }
								catch(Exception ex) { AppLog.error("error during command macro_names: " + _ascii); }
							}
							else if(jsonblock.getCommand().equalsIgnoreCase("status"))
							{
								// Sets several keys at once. For example, "power=on; vol = 5" is
								// split on ';' and stores power→on and vol→5, trimmed. Parts with
								// no '=' or with '=' at position 0 are skipped, and keys that are
								// not listed keep their old values.
								try
								{
									String value = jsonblock.getValue();
									String[] parts = StringUtils.split(value, ";");
									for(int i=0;i<parts.length;i++)
									{
										String part = parts[i];
										int equalsPos = part.indexOf("=");
										if(equalsPos>0)
										{
											String key = part.substring(0,equalsPos).trim();
											part = part.substring(equalsPos+1).trim();
											di.Statuses.put(key, part);
										}
										synchronized(di) { di._statusCache = null; }
									}
								}
								catch(Exception ex) { AppLog.error("error during command update: " + _ascii); }
							}
							else if(jsonblock.getCommand().equalsIgnoreCase("update"))
							{
								// Sets one key. For example, " vol = 7 " stores vol→"7", and a
								// value with no '=' changes nothing.
								try
								{
									String value = jsonblock.getValue();
									int equalsPos = value.indexOf("=");
									if(equalsPos>0)
									{
										String key = value.substring(0,equalsPos).trim();
										value = value.substring(equalsPos+1).trim();
										di.Statuses.put(key, value);
									}
									synchronized(di) { di._statusCache = null; }
								}
								catch(Exception ex) { AppLog.error("error during command update: " + _ascii); }
							}
							
							
							// Every parsed text message is forwarded, including the four commands
							// handled above.
							if(_listener != null)
							{
								_listener.messageReceived(new MessageReceivedEvent(this, jsonblock));
							}
						}
			}
		}
		catch (EOFException ex)
		{
			Log.error("Close Client Connection: Remote Client Closed the Connection.");
			close();
		}
		catch (Exception ex)
		{
			Log.error("Close Client Connection: " + ExceptionHandler.getRelevantStackTrace(ex));
			close();
		}
	}

	
	
	private InputStream _dis;
	/**
	 * inbufPos is the next unread index and inbufLen is the number of valid bytes; when the two
	 * are equal the buffer is empty.
	 */
	private byte[] inbuf = new byte[512];
	private int inbufPos;
	private int inbufLen;
	
	/**
	 * Refills the buffer with one blocking read when it is empty, then returns the next byte as 0
	 * to 255.
	 */
	private int getByte() throws IOException
	{
		if (inbufPos == inbufLen)
		{
			if (_dis == null) throw new IOException("InputStream is null");

			long start = JANOS.uptimeMillis();
			try
			{
				inbufLen = _dis.read(inbuf, 0, inbuf.length);
			}
			catch(SocketTimeoutException ex)
			{
				// Logs when the timeout fired before READ_TIMEOUT had actually passed, then
				// rethrows so the caller closes the connection.
				if(JANOS.uptimeMillis()-start < READ_TIMEOUT) { AppLog.error("Incorrect Socket Timeout"); }
				throw ex;
			}
			finally
			{
				// Reset in finally so that each refill starts at index 0, even when the read
				// throws.
				inbufPos = 0;
			}

			if (inbufLen == -1)
			{
				throw new EOFException("Client Disconnected");
			}
		}

		if (inbufPos != inbufLen)
		{
			return inbuf[inbufPos++] & 0xFF;
		}

		// Reached only if read returned zero bytes.
		throw new IOException("no bytes available");
	}

	/**
	 * Names the thread after the peer IP and reports the connection as established. It then loops
	 * until _socket is null or an exception escapes; processAvailableData handles its own read
	 * errors by calling close().
	 */
	protected void handleConnectionLoop()
	{
		Thread.currentThread().setName(getIpAddress() + " handle client");
		if(_listener != null) { _listener.connectionEstablished(new EventObject(this)); }
		
		try
		{
			// A client that sends nothing for 30000 ms makes the read throw
			// SocketTimeoutException, and the connection is then closed.
			this._socket.setSoTimeout(READ_TIMEOUT);
			while (_socket != null)
			{
				if (_dis == null) throw new Exception("InputStream is null");
				this.processAvailableData();
			}
		}
		catch (EOFException ex)
		{
			Log.error("Close Client Connection: Remote Client Closed the Connection.");
		}
		catch (Exception ex)
		{
			Log.error("Close Client Connection: " + ExceptionHandler.getRelevantStackTrace(ex));
		}
	}
	
	/**
	 * _sBytes collects one text line and grows by 64 bytes whenever it is full.
	 */
	int _sBytePos = 0;
	private long _asciiElapsed;
	private long _processAsciiElapsed;
	byte[] _sBytes = new byte[4096];
	private String _terminationString = "\r\n";
	/**
	 * Number of characters of the termination string matched so far.
	 */
	private int _terminationOffset = 0;
	
	private int count = 0;
	/**
	 * readByte is the first byte of the line. Each byte is stored and checked against the next
	 * expected terminator character. For example, bytes a b \r \n bring the offset to 2 and the
	 * loop stops, and the method returns "ab".
	 */
	private String processAscii(int readByte) throws Exception
	{
		String terminationString = _terminationString;
			_sBytePos = 0;

		try
		{
			// collect bytes until the full termination string has been read
			char terminationChar = terminationString.charAt(_terminationOffset);

			while (true)
			{
					if (_sBytes.length == _sBytePos)
					{
						byte[] buf = new byte[_sBytes.length + 64];
						System.arraycopy(_sBytes, 0, buf, 0, _sBytePos);
						_sBytes = buf;
					}
					
					_sBytes[_sBytePos++] = (byte) readByte;
					if (readByte == terminationChar)
					{
						_terminationOffset++;
						if (_terminationOffset == terminationString.length())
						{
							break;
						} else {
							terminationChar = terminationString.charAt(_terminationOffset);
						}
					} else {
						// For the input \r \r \n, the second \r does not match the expected \n,
						// but it equals the first terminator character, so the offset restarts at
						// 1 and the \n still ends the line.
						_terminationOffset = (readByte == terminationString.charAt(0)) ? 1 : 0;
						terminationChar = terminationString.charAt(_terminationOffset);
					}
					
					
					// Bytes already in the buffer are taken directly, and getByte is called only
					// to refill it.
					if (inbufPos == inbufLen) {
						readByte = getByte();
					}
					else
					{
						readByte = inbuf[inbufPos++] & 0xFF;
					}
			}
		}
		catch (IOException ex)
		{
			throw ex;
		}
		// Reset so the next line starts matching from the first terminator character.
		_terminationOffset = 0;
		try
		{
			// Drops the two terminator bytes and decodes the rest with the default charset.
			return new String(_sBytes, 0, _sBytePos - terminationString.length());
		}
		catch (Exception ex)
		{
			System.out.println(
				  Thread.currentThread().getName()
				+ " " + new String(_sBytes,0,_sBytePos)
				+ " " + _sBytePos
				+ " " + _terminationString.length()
				);
			throw ex;
		}
	}
	
	/**
	 * Called after the type byte 1 has been read. Every length is a big-endian 16-bit value: high
	 * byte × 256 plus low byte. For name "json" and value "{}", the bytes are 00 0A, 00 04 j s o
	 * n, 00 02 { }. The total-length field is only consumed here; the name and value lengths
	 * decide how many bytes are read.
	 */
	private BINARY_PACKET processBinary() throws IOException
	{
		int len;
		int lengthOfPacket = getByte()*256;
		lengthOfPacket += getByte();	// total packet length
		
		len = getByte() * 256;
		len += getByte();			// length of name
		byte[] bytes = new byte[len];
		loadByteArray(bytes, len);
		String name = new String(bytes);

		len = getByte()*256;
		len += getByte();			// length of value
		bytes = new byte[len];
		loadByteArray(bytes, len);

		BINARY_PACKET bp = new BINARY_PACKET();
		bp.Name = name;
		bp.Value = bytes;
		
		return bp;
	}
	
	/**
	 * Reads exactly length bytes through getByte, blocking as needed, and a length of 0 reads
	 * nothing.
	 */
	private void loadByteArray(byte[] array, int length) throws IOException
	{
		int pos = 0;
		for(;length>0;length--)
		{
			array[pos++] = (byte)getByte();
		}
	}
	
	/**
	 * Starts empty, so the first send always allocates a buffer and sets byte 0 to 1. Later writes
	 * never touch byte 0, so the type code stays in place when the buffer is reused.
	 */
	private byte[] _outgoingBytes = new byte[0];
	/**
	 * Builds the frame that processBinary reads. The connection lock keeps concurrent senders from
	 * sharing the buffer or interleaving frames. For command "json" and value "{}", length is
	 * 7+4+2 = 13, and the 13 bytes written are 01 00 0A 00 04 json 00 02 {}.
	 */
	public void sendBinary(String command, String commandString)
	{
		synchronized(this)
		{
			try
			{
				int pos;
				int length;

				length = 7 + command.length() + commandString.length();

				if (length > _outgoingBytes.length)
				{
					_outgoingBytes = new byte[length];
					_outgoingBytes[0] = 1;				// type code: 1 = binary
				}

				pos = 1;
				// The remaining 10 bytes of the example cover the two name-length bytes, the name,
				// the two value-length bytes and the value.
				length -= 3;		// exclude the type code and the two length bytes

				_outgoingBytes[pos++] = (byte)(length / 256);
				_outgoingBytes[pos++] = (byte)(length % 256);

				_outgoingBytes[pos++] = (byte)(command.length() / 256);
				_outgoingBytes[pos++] = (byte)(command.length() % 256);
				ArrayUtils.arraycopy(command.getBytes(), 0, _outgoingBytes, pos, command.length());
				pos += command.length();

				_outgoingBytes[pos++] = (byte)(commandString.length() / 256);
				_outgoingBytes[pos++] = (byte)(commandString.length() % 256);
				ArrayUtils.arraycopy(commandString.getBytes(), 0, _outgoingBytes, pos, commandString.length());
				pos += commandString.length();

				_socket.getOutputStream().write(_outgoingBytes, 0 , pos);
				_socket.getOutputStream().flush();
			}
			catch(Exception ex)
			{
				// Send failures are only logged; the connection stays open and the caller is not
				// told.
				Log.error(ExceptionHandler.getRelevantStackTrace(ex));
			}
		}
	}
}
