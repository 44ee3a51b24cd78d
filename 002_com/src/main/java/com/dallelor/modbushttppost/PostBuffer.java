/*
 * Keeps pending post strings in a queue capped at 100 entries and mirrors it to a flash file, one
 * entry per CR LF line. Class initialisation restores the entries from that file. enqueue and
 * dequeue each rewrite the whole file while holding the queue lock. peek lets a sender read the
 * head entry before removing it with dequeue.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.collections.Queue;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.File;
import java.io.IOException;

public class PostBuffer {
	private static final File ModbusBufferFile = new File("/flash/h2/modbus-buffer.dat");
	private static final int BUFFER_SIZE_LIMIT = 100;
	private static final Queue _queue = new Queue();
		
	// Load the data to the queue if it exists
	static {
		
		//Check if the h2 directory exists
		File h2Directory = new File("/flash/h2");
		if(!h2Directory.exists()){
			AppLog.info("create flash/h2 directory");
			h2Directory.mkdir();
		}
		if (ModbusBufferFile.exists()) {
			try {
				byte[] bytes = FileUtils.readAllBytes(ModbusBufferFile.getPath());
				String str = new String(bytes);
				// Entries are split on CR LF, so a posted string that contains CR LF comes back as
				// several entries; empty pieces are skipped.
				String[] lines = StringUtils.split(str, "\r\n");
				for(int i = 0; i < lines.length; i++){
					String line = lines[i];
					if(!"".equals(line)){
						System.out.println("enqueue: " + line);
						synchronized (_queue) {
							_queue.addElement(line);
						}
					}
				}
			} catch (Exception ex) {
				AppLog.error("unable to read buffered data file", ex);
			}
		}
		
	}

	public static void enqueue(String postData) {
		try  {
			System.out.println("enqueue: " + postData);
			synchronized (_queue) {
				_queue.addElement(postData);
	
				// throw out extra data if we're at the limit
				if (BUFFER_SIZE_LIMIT < _queue.size()) {
					_queue.dequeue();
				}
				
				dumpToFile();
			}
		} catch (Exception ex) {
			AppLog.error("unable to buffer modbus post: " + postData, ex);
		}
	}
	
	public static boolean isBufferedData() {
		return 0 < _queue.size();
	}
	
	public static String peek() {
		try {
			synchronized (_queue) {
				return (String)_queue.peek();
			}
		} catch (Exception ex) {
			AppLog.error("unable to get queued data", ex);
			return null;
		}
	}
	
	public static void dequeue() {
		try {
			synchronized (_queue) {
				// peek takes the same lock again; Java monitors are reentrant, so this does not
				// block.
				System.out.println("dequeue: " + peek());
				_queue.dequeue();
				dumpToFile();
			}
		} catch (Exception ex) {
			AppLog.error("unable to dequeue data", ex);
		}
	}
   
   /**
    * Writes every queued entry, each followed by CR LF, replacing the file's contents. Both
    * callers hold the queue lock, so the entries cannot change during the loop.
    */
   private static void dumpToFile(){
      try{
         long start = System.currentTimeMillis();
          StringBuilder sb = new StringBuilder();
    	  for(int i = 0; i < _queue.size();i++){
    		  String data = (String)_queue.elementAt(i);
    		  sb.append(data);
    		  sb.append("\r\n");
    	  }
    	  FileUtils.writeAllBytes(ModbusBufferFile.getPath(), sb.toString().getBytes());
         long end = System.currentTimeMillis();
         long elapsed = end-start;
         System.out.println("took " + ((double)elapsed)/1000 + " to dump buffer to file");
      }
      catch(IOException e){
         AppLog.error("unable to dump queue to file", e);
      }
   }
}
