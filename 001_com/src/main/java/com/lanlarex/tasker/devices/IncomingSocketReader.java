/*
 * Drains an input stream on its own thread, reading up to 1024 bytes at a time. It prints only the
 * count of each read and discards the data. The thread ends at end of stream, or on an
 * IOException, which is logged with the reader's name.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.AssemblyInfo;
import com.dallelor.janoslib.logger.Logger;

import java.io.IOException;
import java.io.InputStream;

public class IncomingSocketReader implements Runnable
{
	public static final Logger LOG = Logger.getLogger(AssemblyInfo.getInstance().getName() + "_devices.log");
	
	private final String _name;
	private final InputStream _inputStream;
	private Thread _thread = null;
	
	public IncomingSocketReader(String name, InputStream inputStream)
	{
		_name = name;
		_inputStream = inputStream;
	}
	
	public void start()
	{
		_thread = new Thread(this);
		// The thread name joins the class name and the given name, so each reader can be told
		// apart in thread dumps.
		_thread.setName(IncomingSocketReader.class.getName() + ":" + _name);
		_thread.start();
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[1024];
		
		try
		{
			while(true)
			{
				int bytesRead = _inputStream.read(buffer);
				if(-1==bytesRead)
					return;
				System.out.println(String.format("%d bytes read from %s incoming socket reader", bytesRead, _name));
			}
		}
		catch(IOException ex)
		{
			LOG.error(String.format("error reading from %s", _name), ex);
		}
	}
}
