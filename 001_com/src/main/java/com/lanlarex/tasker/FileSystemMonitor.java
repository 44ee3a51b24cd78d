/*
 * Polls registered files and directories every ten seconds on one daemon thread and notifies each
 * path's listener when its last-modified time differs from the stored one. addPath() stores the
 * current time as the baseline, so only later changes fire. The two static tables are keyed by
 * File and shared between callers and the thread. start() must be called for polling to begin.
 */
package com.lanlarex.tasker;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.text.QuickDateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileSystemMonitor implements Runnable
{
   private final static FileSystemMonitor INSTANCE = new FileSystemMonitor();

   private final static Hashtable<File,Long> LAST_MODIFIED_TIME_BY_FILE = new Hashtable<>();
   private final static Hashtable<File,FileModifiedListener> LISTENER_BY_FILE = new Hashtable<>();

   /**
    * Set once by start(); a non-null value keeps start() from launching a second thread.
    */
   private static Thread monitorThread = null;

   public static void addPath(File path, FileModifiedListener listener)
   {
      AppLog.info("Added " + path.getAbsolutePath() + " to the FileSystemMonitor::" + listener);
      LAST_MODIFIED_TIME_BY_FILE.put(path, path.lastModified());
      LISTENER_BY_FILE.put(path, listener);
   }

   public static void removePath(File path)
   {
      LISTENER_BY_FILE.remove(path);
      LAST_MODIFIED_TIME_BY_FILE.remove(path);
   }

   public static void start()
   {
      if (null == monitorThread)
      {
         monitorThread = new Thread(INSTANCE);
         monitorThread.setName(INSTANCE.getClass().getName());
         monitorThread.setDaemon(true);
         monitorThread.start();
      }
   }

   @Override
   public void run()
   {
      while(true)
      {
         try
         {
            ArrayList<File> files = getFiles();
            for(File file : files)
            {
               // File.lastModified() returns 0 for a path that no longer exists, so a deleted path
               // also differs from its baseline and reaches processPath().
               long lastModifiedTime = LAST_MODIFIED_TIME_BY_FILE.get(file);
               if (file.lastModified() != lastModifiedTime)
               {
                  AppLog.info(file.getPath() + " has been modified at " + QuickDateFormat.getDefault().format(file.lastModified()));
                  processPath(file);
               }
            }

            // forceCheck() interrupts this sleep; the catch below prints the trace and the loop
            // polls again at once.
            Thread.sleep(10000);
         }
         catch(InterruptedException ex)
         {
            ex.printStackTrace();
         }
         catch(Exception ex)
         {
            AppLog.error(ex);
         }
      }
   }

   private void processPath(File file)
   {
      FileModifiedListener listener = LISTENER_BY_FILE.get(file);
      if (null != listener)
      {
         if (file.isFile())
         {
            listener.fileModified(new FileModifiedEvent(this, file));
         }
         else if (file.isDirectory())
         {
            listener.directoryModified(new FileModifiedEvent(this, file));
         }
         else if (!file.exists())
         {
            listener.fileRemoved(new FileModifiedEvent(this, file));
         }
      }

      // A vanished path leaves the time table and is no longer polled, though its listener stays
      // until removePath().
      if (file.exists())
      {
         LAST_MODIFIED_TIME_BY_FILE.put(file, file.lastModified());
      }
      else
      {
         LAST_MODIFIED_TIME_BY_FILE.remove(file);
      }
   }

   // wakes the monitor thread so the files are checked right away
   public static void forceCheck()
   {
      monitorThread.interrupt();
   }

   /**
    * Returns a copy of the keys so the loop works on a snapshot while other threads add or remove
    * paths.
    */
   private ArrayList<File> getFiles()
   {
      ArrayList<File> files = new ArrayList<>();
      Enumeration<File> filesEnum = LAST_MODIFIED_TIME_BY_FILE.keys();

      while (filesEnum.hasMoreElements())
      {
         files.add(filesEnum.nextElement());
      }
      return files;
   }
}
