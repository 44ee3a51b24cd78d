/*
 * Loads one workspace into the class's shared TempDir and runs a task that chains every Other
 * action plus a Sleep. It then checks the effects each one left: scope variables, the task
 * description, a registry value, a user alert on the message pump, syslog lines for console
 * commands, and the state of three files. A second test runs a long sleeping task on its own
 * thread and cancels it by name from another task.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.dallelor.system.JANOS;
import com.dallelor.system.MessagePump;
import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.tasks.TaskResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// The Other actions (and Timing's Sleep) run from one workspace task.
class OtherActionsTest
{
   @TempDir
   static Path dir;
   static Path a, b, c;

   @BeforeAll
   static void start() throws Exception
   {
      a = dir.resolve("a.txt");
      b = dir.resolve("b.txt");
      c = dir.resolve("c.txt");
      Files.writeString(a, "body");
      // ExecScript sets x to 42, and ExecTask then runs "h8 other sub" in the same scope, so y = x
      // + 1 is 43 when RegistryWrite and UserAlert expand {{y}}. FilePrepend's text arrives as
      // backslash-n and is written as a newline. The file steps then prepend to a, copy a to b,
      // move b to c and delete a, leaving only c.
      load(dir, "h8other.json", "'TaskList':" + list(
         task("h8 other",
            action("Other", "Comment", "'Comment':'task_description:Shows the other actions'"),
            action("Other", "ExecScript", "'Script':'x = 6 * 7'"),
            action("Other", "ExecTask", "'TaskName':'h8 other sub'"),
            action("Other", "RegistryWrite", "'KeyName':'AppData/H8/Answer','Value':'{{y}}'"),
            action("Other", "UserAlert", "'Message':'answer {{y}}'"),
            action("Other", "CommandLine", "'Command':'echo hi'"),
            action("Other", "Reboot", ""),
            action("Other", "FilePrepend", "'Filename':'" + a + "','Text':'head\\\\n'"),
            action("Other", "FileCopy", "'SourceFilename':'" + a + "','DestinationFilename':'" + b + "'"),
            action("Other", "FileMove", "'SourceFilename':'" + b + "','DestinationFilename':'" + c + "'"),
            action("Other", "FileDelete", "'Filename':'" + a + "'"),
            action("Timing", "Sleep", "'Duration':0.3")),
         task("h8 other sub", action("Other", "ExecScript", "'Script':'y = x + 1'")),
         task("h8 long", action("Timing", "Sleep", "'Duration':30")),
         task("h8 cancel", action("Other", "CancelTask", "'TaskName':'h8 long'"))));
   }

   @Test
   void otherActionsDoTheirWork() throws Throwable
   {
      MessagePump pump = new MessagePump();
      pump.open();
      Scope scope = new Scope();
      long start = System.currentTimeMillis();
      // syslog() collects what is logged while the task runs, so the CommandLine and Reboot
      // commands can be checked as text.
      String syslog = syslog(() -> assertEquals(TaskResult.SUCCESS, run("h8 other", scope)));
      assertTrue(syslog.contains("console command (not run by the stand-in): echo hi"), syslog);
      assertTrue(syslog.contains("console command (not run by the stand-in): reboot -f"), syslog);
      // This is only a lower bound: the 0.3 s Sleep makes the whole task take at least 300 ms.
      assertTrue(System.currentTimeMillis() - start >= 300, "slept");
      assertEquals("43", String.valueOf(scope.getVariable("y")));
      // The Comment action's "task_description:" prefix sets the task's Description to the rest of
      // the text.
      assertEquals("Shows the other actions", TaskCollection.GLOBAL.getByTaskName("h8 other").Description);
      assertEquals("43", JANOS.getRegistryString("AppData/H8/Answer", null));
      assertEquals("answer 43", awaitMessage(pump, 2010, "user.alert").getString("UserAlertMessage"));
      pump.close();
      assertEquals("head\nbody", Files.readString(c));
      assertFalse(Files.exists(a) || Files.exists(b));
   }

   @Test
   void cancelTaskStopsTheRunningTask() throws Throwable
   {
      TaskResult[] result = new TaskResult[1];
      Thread running = new Thread(() -> {
         try
         {
            result[0] = run("h8 long", null);
         }
         catch (Throwable ex)
         {
            fail(ex);
         }
      });
      running.start();
      // Gives the thread time to start the 30 s sleep before it is cancelled.
      Thread.sleep(500);
      run("h8 cancel", null);
      running.join(3000);
      // If run threw, fail() ends only the worker thread; result[0] stays null and this assertion
      // fails instead.
      assertEquals(TaskResult.CANCELLED, result[0]);
   }
}
