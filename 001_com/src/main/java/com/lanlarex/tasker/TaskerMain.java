/*
 * Application entry point: init() wires up every service in a fixed order, and run() then loops
 * forever, feeding the watchdog and posting an announce message every 15 seconds. The message pump
 * is started before the command listener is added. Config.init() runs before the workspace, ASCII
 * server, serial client and web server read their settings from Config. finalize() posts a death
 * message on the pump.
 */
package com.lanlarex.tasker;

import com.lanlarex.scripting.ScriptTest;
import com.lanlarex.tasker.schedules.ScheduleMonitor;
import com.lanlarex.tasker.web.handlers.AnnounceRequestHandler;
import com.lanlarex.tasker.web.handlers.ConfigurationUpdatedHandler;
import com.lanlarex.tasker.web.handlers.TaskExecuteHandler;
import com.lanlarex.tasker.web.handlers.TasksGetHandler;
import com.lanlarex.tasker.web.messages.AnnounceMessage;
import com.lanlarex.tasker.web.messages.DeathMessage;
import com.lanlarex.tasker.web.webrequest.GetLoadedTasksRequestHandler;
import com.lanlarex.tasker.web.webrequest.GetTaskDevicesRequestHandler;
import com.lanlarex.tasker.web.webrequest.TaskExecuteRequestHandler;
import com.lanlarex.tasker.workspaces.WorkspaceDirectory;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.messagepump.MessagePumpAppHandler;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.net.http.server.WebHandlerServer;
import com.dallelor.janoslib.system.JanosApplication;
import com.dallelor.system.JANOS;

public class TaskerMain extends JanosApplication
{
   /**
    * Single instance passed to exec() and used by getControlPanel() to reach the panel set in
    * initControlPanel().
    */
   public static final TaskerMain INSTANCE = new TaskerMain();

   private ControlPanel _controlPanel;

   public static void main(String[] args) throws InterruptedException
   {
      exec(INSTANCE, AssemblyInfo.getInstance(), args);
   }

   public static ControlPanel getControlPanel()
   {
      // Null until init() has run initControlPanel().
      return INSTANCE._controlPanel;
   }

   @Override
   public boolean shouldPreventDuplicateInstance()
   {
      return true;
   }

   @Override
   public void init(String[] args)
   {
      // With exactly the one argument -scripttest, ScriptTest runs and the process exits with
      // status 0, even on failure, before any service is started.
      if (1 == args.length && "-scripttest".equalsIgnoreCase(args[0]))
      {
         try
         {
            ScriptTest.main(args);
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }

         System.exit(0);
      }

      MessagePumpEngine.start();

      Config.init();

      AppLog.info("add web page listener");
      // Pump commands are routed by name under this app's id. The pump's 'task.execute' is
      // separate from the ASCII command of the same text handled by TaskerAsciiCommandClient.
      MessagePumpAppHandler appListener = new MessagePumpAppHandler(AssemblyInfo.APP_ID)
         .addCommandListener("announce.request", new AnnounceRequestHandler())
         .addCommandListener("tasks.get", new TasksGetHandler())
         .addCommandListener("task.execute", new TaskExecuteHandler())
         .addCommandListener("config.updated", new ConfigurationUpdatedHandler());
      MessagePumpEngine.addListener(appListener);

      initControlPanel();

      new WorkspaceDirectory(Config.TASKER_WORKSPACE_DIRECTORY);

      new TaskerAsciiCommandServer().start();

      TaskerAsciiCommandSerialClient.init();

      FileSystemMonitor.start();

      ScheduleMonitor.start();

      initWebServer();
   }

   @Override
   public void run() throws InterruptedException
   {
      final AnnounceMessage announceMessage = new AnnounceMessage();
      // One announce goes out at once, then one per pass of the loop after feeding the watchdog.
      MessagePumpEngine.postMessage(announceMessage.build());

      while(true)
      {
         try
         {
            feedWatchdog();
            MessagePumpEngine.postMessage(announceMessage.build());
            // 15 * 1000 ms gives 15 s between announces; an exception is logged and the loop
            // carries on.
            Thread.sleep(15 * 1000);
         }
         catch(Exception ex)
         {
            AppLog.error(ex);
         }
      }
   }

   private void initControlPanel()
   {
      System.out.println("init control panel");
      _controlPanel = ControlPanel.getInstance();
      _controlPanel.monitorSwitches();
   }

   private void initWebServer()
   {
      final int port = Config.getWebServerPort();
      // A port of -1 from Config leaves the web server off.
      if (-1 != port)
      {
         final WebHandlerServer webHandlerServer = new WebHandlerServer();
         webHandlerServer.addWebHandler("/executetask", new TaskExecuteRequestHandler());
         webHandlerServer.addWebHandler("/getloadedtasks", new GetLoadedTasksRequestHandler());
         webHandlerServer.addWebHandler("/gettaskdevices", new GetTaskDevicesRequestHandler());
         webHandlerServer.start(port);
      }
   }

   @Override
   protected void finalize()
   {
      JANOS.syslog("Tasker exiting...");

      final DeathMessage deathMessage = new DeathMessage();
      MessagePumpEngine.postMessage(deathMessage.build());
   }
}
