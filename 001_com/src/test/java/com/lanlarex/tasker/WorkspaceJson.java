package com.lanlarex.tasker;

import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.tasks.TaskResult;
import com.lanlarex.tasker.workspaces.WorkspaceFile;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Json;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

// Test helper: writes a workspace file, loads it as WorkspaceDirectory does, runs tasks by name.
public class WorkspaceJson
{
   // body: the workspace's lists, e.g. "'TaskList':" + list(...); single quotes stand for double quotes
   public static WorkspaceFile load(Path dir, String name, String body) throws Exception
   {
      return load(dir, name, false, body);
   }

   public static WorkspaceFile load(Path dir, String name, boolean onBoot, String body) throws Exception
   {
      File file = dir.resolve(name).toFile();
      // Every workspace is wrapped with Version 13.0. Single quotes become double quotes, so body
      // must not contain a literal single quote.
      Files.writeString(file.toPath(), ("{'Version':'13.0'," + body + "}").replace('\'', '"'));
      WorkspaceFile workspace = new WorkspaceFile(file);
      // setOnBoot is set before load. A workspace that fails to load fails the test here.
      workspace.setOnBoot(onBoot);
      assertTrue(workspace.load());
      return workspace;
   }

   public static String list(String... items)
   {
      return "[" + String.join(",", items) + "]";
   }

   // {"Name":name,"Enabled":true,"Action":Function of the actions}
   public static String task(String name, String... actions)
   {
      // The actions run inside one Control/Function action, in the order given.
      return "{'Name':'" + name + "','Enabled':true,'Action':{'Type':'Control','Method':'Function','Params':{'Actions':["
         + String.join(",", actions) + "]}}}";
   }

   public static String action(String type, String method, String params)
   {
      return "{'Type':'" + type + "','Method':'" + method + "','Params':{" + params + "}}";
   }

   // the GUID is also the device name
   public static String device(String guid, String type, String params)
   {
      return "{'Name':'" + guid + "','GUID':'" + guid + "','Type':'" + type + "','Params':{" + params + "}}";
   }

   // the JSON body of the next message of this type (and "Message" name, unless null) that the pump receives
   public static Json awaitMessage(MessagePump pump, int type, String name)
   {
      // Times out after 5 s. A message of another type or name is taken off the pump and dropped,
      // so a later wait never sees it.
      return assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
         while (true)
         {
            SystemMsg msg = pump.getMessage();
            // The bytes are decoded with the default charset.
            Json json = type == msg.type ? new Json(new String(msg.msg)) : null;
            if (null != json && (null == name || name.equals(json.getString("Message"))))
               return json;
         }
      });
   }

   // waits until the file holds these lines
   public static void awaitLines(Path file, String... lines) throws Exception
   {
      // Waits up to 5 s; the final assertEquals shows the lines actually there.
      for (int i = 0; i < 50 && !(Files.exists(file) && Files.readAllLines(file).equals(List.of(lines))); i++)
         Thread.sleep(100);
      assertEquals(List.of(lines), Files.readAllLines(file));
   }

   public interface Body
   {
      void run() throws Throwable;
   }

   // what the body printed to System.err, where the device stand-in's syslog goes
   public static String syslog(Body body) throws Throwable
   {
      // Restored in finally even if body throws. Anything other threads print to System.err in the
      // meantime also lands in the buffer.
      PrintStream err = System.err;
      ByteArrayOutputStream seen = new ByteArrayOutputStream();
      System.setErr(new PrintStream(seen, true));
      try
      {
         body.run();
      }
      finally
      {
         System.setErr(err);
      }
      return seen.toString();
   }

   public static TaskResult run(String taskName, Scope scope) throws Throwable
   {
      // "test" is the caller name the task sees. scope may be null, as SerialDeviceTest passes.
      return TaskCollection.GLOBAL.getByTaskName(taskName).execute("test", scope);
   }

}
