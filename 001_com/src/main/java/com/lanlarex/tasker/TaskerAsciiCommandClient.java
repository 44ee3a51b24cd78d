/*
 * Serves one line-oriented text connection on its own daemon thread. Bytes read from the stream
 * are gathered into lines split on '\n', and each line is trimmed and matched against
 * COMMAND_PATTERN. A matching 'task.execute <name>' runs the named task from
 * TaskCollection.GLOBAL. Replies go out as CRLF-terminated text, flushed after each line. The
 * thread ends when the stream reports end of input or a read fails, after closing the input
 * stream.
 */
package com.lanlarex.tasker;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.AssemblyInfoBase;
import com.dallelor.janoslib.text.QuickDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TaskerAsciiCommandClient implements Runnable
{
   private static final Logger LOG;
   private static final QuickDateFormat QUICK_DATE_FORMAT = QuickDateFormat.getDefault();
   /**
    * Group 1 is a dotted word pair and group 2 the rest of the line to its end: letters, digits,
    * spaces, dots, hyphens, underscores and parentheses. For example, 'task.execute Porch Light
    * (1)' yields 'task.execute' and 'Porch Light (1)'. Because processMessage uses find(), text
    * before the command is allowed.
    */
   private static final Pattern COMMAND_PATTERN = Pattern.compile("(\\w+\\.\\w+) ([\\w \\.\\-_\\(\\)]+)$", Pattern.UNIX_LINES);

   /**
    * AssemblyInfo.getInstance() is called before AssemblyInfoBase.getName() names the log file;
    * the server's error path keeps the same order.
    */
   static
   {
      AssemblyInfo.getInstance();
      LOG = Logger.getLogger(String.format("/%s_AsciiCommandClient.log", AssemblyInfoBase.getName()));
   }

   private final String _clientInfo;
   private final InputStream _inputStream;
   private final OutputStream _outputStream;
   /**
    * Holds text received after the last newline, so a command split across reads is joined before
    * parsing; after each read's loop it contains no newline.
    */
   private final StringBuffer _stringBuffer = new StringBuffer();

   private Thread _thread = null;

   public TaskerAsciiCommandClient(String clientInfo, InputStream inputStream, OutputStream outputStream)
   {
      _clientInfo = clientInfo;
      _inputStream = inputStream;
      _outputStream = outputStream;
   }

   public void start()
   {
      if (null == _thread)
      {
         _thread = new Thread(this);
         _thread.setName(getClass().getName());
         _thread.setDaemon(true);
         _thread.start();
      }
   }

   @Override
   public void run()
   {
      System.out.println(String.format("%s handle connection at %s", _clientInfo, QUICK_DATE_FORMAT.format()));
      byte[] buffer = new byte[1024];
      int numBytesRead = 0;
      try
      {
         while(null != _inputStream)
         {
            numBytesRead = _inputStream.read(buffer);
            System.out.println(String.format("<-- %d bytes read", numBytesRead));
            // End of stream is turned into an exception so the outer catch closes the input and
            // the thread finishes.
            if (-1 == numBytesRead) throw new IOException();

            try
            {
               String asciiData = new String(buffer, 0, numBytesRead);
               System.out.println(String.format("<-- %d bytes: %s", numBytesRead, asciiData));

               _stringBuffer.append(asciiData);
               int newlinePos = -1;
               // Handles every complete line in the buffer: for example, 'a\nb\nc' runs 'a' and
               // 'b' and leaves 'c' buffered.
               while(-1 != (newlinePos = _stringBuffer.indexOf("\n")))
               {
                  final String message = _stringBuffer.substring(0, newlinePos);
                  _stringBuffer.delete(0, newlinePos + 1);
                  processMessage(message);
               }
            }
            catch(Exception ex)
            {
               LOG.error("error processing read bytes", ex);
            }
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         try
         {
            _inputStream.close();
         }
         catch(IOException ex2){}

         LOG.error("error in run()", ex);
      }
   }

   private void processMessage(String message)
   {
      try
      {
         // Trimming strips the '\r' left by CRLF senders; with UNIX_LINES and no '\r' in the
         // character class, the pattern would not match otherwise.
         message = message.trim();
         LOG.info(String.format("%s received: %s", _clientInfo, message));

         final Matcher match = COMMAND_PATTERN.matcher(message);
         boolean found = match.find();
         System.out.println("COMMAND_PATTERN.find(): " + found);
         if (found)
         {
            System.out.println("matcher.groupCount(): " + match.groupCount());
            for(int i=0; i<=match.groupCount(); i++)
            {
               System.out.println("  matcher.group[" + i + "]: " + match.group(i));
            }
            processCommand(match);
         }
         else
         {
            _outputStream.write(String.format("invalid command: %s\r\n", message).getBytes());
         }

         // The flush follows every line, including lines that match but name an unhandled command,
         // which write nothing.
         _outputStream.flush();
      }
      catch(Exception ex)
      {
         LOG.error("error processing read bytes", ex);
      }
   }

   private void processCommand(final Matcher matcher)
   {
      try
      {
         final String command = matcher.group(1);

         System.out.println("command: " + command);
         // Only task.execute is acted on, compared case-insensitively, so 'TASK.EXECUTE x' also
         // runs.
         if (command.equalsIgnoreCase("task.execute"))
         {
            if (2 != matcher.groupCount()) throw new RuntimeException("incorrect number of arguments for " + command);

            String taskName = matcher.group(2);
            System.out.println("functionNameString: " + taskName);

            if (TaskCollection.GLOBAL.containsTaskName(taskName))
            {
               Task task = TaskCollection.GLOBAL.getByTaskName(taskName);
               if (null != task)
               {
                  try
                  {
                     LOG.info(String.format("%s executing %s", _clientInfo, taskName));
                     _outputStream.write(String.format("executing \"%s\"\r\n", taskName).getBytes());
                  }
                  catch(Exception ex){}

                  // The source string passed to execute() tags the run with this connection's
                  // client info.
                  task.execute(String.format("AsciiClient: %s", _clientInfo));
               }
            }
            else
            {
               try
               {
                  LOG.info(String.format("%s task \"%s\" was not found", _clientInfo, taskName));
                  _outputStream.write(String.format("task \"%s\" was not found\r\n", taskName).getBytes());
               }
               catch(Exception ex){}
            }
         }
      }
      catch(Throwable ex)
      {
         LOG.error("error processing command", ex);
      }
   }
}
