/*
 * Listens on the TCP port from Config and, for each accepted connection, starts a
 * TaskerAsciiCommandClient on that socket's streams, so every client is served on its own thread.
 * A failure in start() is logged to AppLog and to errors.log, tagged with the application name.
 */
package com.lanlarex.tasker;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.tcp.server.TcpServer;
import com.dallelor.tcp.server.TcpServerEvent;
import com.dallelor.tcp.server.TcpServerListener;
import com.dallelor.janoslib.system.AssemblyInfoBase;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TaskerAsciiCommandServer implements TcpServerListener
{
   private static final QuickDateFormat QUICK_DATE_FORMAT = QuickDateFormat.getDefault();

   private final TcpServer _asciiServer;

   public TaskerAsciiCommandServer()
   {
      _asciiServer = new TcpServer("tasker-ascii-server", Config.getAsciiCommandServerPort());
      _asciiServer.setTcpServerListener(this);
   }

   @Override
   public void clientConnected(TcpServerEvent evt)
   {
      System.out.println(String.format("client connected at %s", QUICK_DATE_FORMAT.format()));
      InputStream inputStream = null;
      OutputStream outputStream = null;
      try
      {
         final Socket socket = evt.getSocket();
         // The remote 'host:port' text identifies this client in the client's log lines and in the
         // source passed to executed tasks.
         final String socketInfo = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();

         System.out.println(String.format("%s connected at %s", socketInfo, QUICK_DATE_FORMAT.format()));
         inputStream = socket.getInputStream();
         outputStream = socket.getOutputStream();

         TaskerAsciiCommandClient asciiCommandClient = new TaskerAsciiCommandClient(socketInfo, inputStream, outputStream);
         asciiCommandClient.start();
      }
      catch(IOException ex)
      {
         AppLog.error(ex);
      }
   }

   public void start()
   {
      try
      {
         _asciiServer.start();
      }
      catch(Exception ex)
      {
         AppLog.error(ex);
         // AssemblyInfo.getInstance() is called before AssemblyInfoBase.getName() supplies the
         // tag.
         AssemblyInfo.getInstance();
         JANOS.logfile("errors.log", String.format("[%s] %s", AssemblyInfoBase.getName(), ex.getMessage()));
      }
   }
}
