package com.dallelor.modbushttppost;

import com.dallelor.janoslib.collections.Queue;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Static FIFO of post bodies, mirrored to a flash file with one CRLF-terminated line per entry so
 * unsent posts survive a restart.
 */
public class ModbusPostBuffer
{
	private static final Logger POST_BUFFER_LOG
        = FileLog.getLog(new LogOptions("/temp/" + Application.getAppName() + "_modbusbuffer.log"));
	private static final File ModbusBufferFile = new File("/flash/h2/modbus-buffer.dat");
	private static final int BUFFER_SIZE_LIMIT = 100;
	private static final Queue _queue = new Queue();

	/**
	 * The directory is created before the file is read or later written. Blank lines are skipped.
	 * If reading fails, the queue keeps whatever lines were enqueued before the failure.
	 */
	static
	{
	    // load saved queue items
	    File h2Directory = new File("/flash/h2");
	    if (!h2Directory.exists())
        {
            AppLog.info("create flash/h2 directory");
            h2Directory.mkdir();
        }

	    if (ModbusBufferFile.exists())
        {
            try
            {
                byte [] fileBytes = FileUtils.readAllBytes(ModbusBufferFile.getPath());
                String fileData = new String(fileBytes);
                // Entries must not contain CRLF. One that does would come back as several entries
                // after a restart.
                String [] lines = StringUtils.split(fileData, "\r\n");
                
                for (int i = 0; i < lines.length; i++)
                {
                    String line = lines[i];
                    if (!"".equals(line))
                    {
                        POST_BUFFER_LOG.info("enqueue: " + line);
                        synchronized (_queue)
                        {
                            _queue.enqueue(line);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                AppLog.error("unable to read buffered data file", ex);
            }
        }
	}

	/**
	 * Adds the postData to the ModbusPostBuffer Queue
	 * 
	 * @param postData
	 */
	public static void enqueue(String postData)
	{
	    try
	    {
            POST_BUFFER_LOG.info("enqueue: " + postData);
	        synchronized(_queue)
	        {
	            _queue.enqueue(postData); // enqueue new info

	            // keep buffer at acceptable limit (next out first)
	            if (BUFFER_SIZE_LIMIT < _queue.size())
	            {
	                _queue.dequeue();
	            }

	            // sync buffer to flash
	            dumpToFile();
	            POST_BUFFER_LOG.info(ModbusBufferFile.length() + " bytes of buffered data");
	        }
	    }
	    catch (Exception ex)
	    {
	        AppLog.error("unable to buffer modbus post: " + postData, ex);
	    }
	}

	/**
	 * This method is called to check if there is any buffered post data.
	 * 
	 * @return true if there is data in the buffer to be sent
	 */
	public static boolean isBufferedData()
	{
	    // The size is read outside the lock, so it can be stale by the time the caller peeks.
	    // Callers check for null.
	    boolean isBufferedData = 0 < _queue.size();
	    
	    if (isBufferedData)
        {
	        POST_BUFFER_LOG.info(ModbusBufferFile.length() + " bytes of buffered data");
        }
	    
		return isBufferedData;
	}

	/**
	 * This method is called to get the queued data at the top of the queue without removing it.
	 * 
	 * @return the queued post data
	 */
    public static String peek()
	{
	    try
	    {
    	    synchronized(_queue)
    	    {
                return (String)_queue.peek();
    	    }
	    }
	    catch (Exception ex)
	    {
	        AppLog.error("unable to get queued data", ex);
	    }
	    
	    return null;
	}

    /**
	 * This method is called to remove the queued data at the top of the queue.
	 */
	public static void dequeue()
	{
        try
        {
            synchronized (_queue)
            {
                // peek locks the same monitor again. Java monitors are reentrant, so this does not
                // block.
                POST_BUFFER_LOG.info("dequeue: " + peek());
                _queue.dequeue();

                // sync buffer to flash
                dumpToFile();
            }
        }
        catch (Exception ex)
        {
            AppLog.error("unable to dequeue data", ex);
        }
	}

	/**
	 * Writes the Modbus buffer out to the flash
	 */
	private static void dumpToFile()
    {
	    try
	    {
	        long start = System.currentTimeMillis();
	        
            // sync buffer to flash
            StringBuilder sb = new StringBuilder();
            
            for (int i = 0; i < _queue.size(); i++)
            {
                String data = (String)_queue.elementAt(i);
                sb.append(data);
                sb.append("\r\n");
            }
            
            FileUtils.writeAllBytes(ModbusBufferFile.getPath(), sb.toString().getBytes());
            
            long elapsed = System.currentTimeMillis() - start;
            POST_BUFFER_LOG.info("took " + (elapsed / 1000.0) + " to dump buffer to file");
	    }
	    catch (IOException ex)
	    {
	        AppLog.error("unable to dump queue to file", ex);
	    }
    }
}
