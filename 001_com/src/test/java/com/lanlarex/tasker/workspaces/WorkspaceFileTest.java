/*
 * Checks WorkspaceFile loading against JSON files written into a JUnit temporary folder. It
 * asserts on the renamed file, on the global task collection, and on the file's contents and
 * modification time after a load and a reload.
 */
package com.lanlarex.tasker.workspaces;

import com.lanlarex.tasker.tasks.TaskCollection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

// A workspace file is loaded under its name with spaces made underscores, and an upgraded one is written back once.
class WorkspaceFileTest
{
   /**
    * One enabled task in single-quoted JSON. Each test turns the quotes into double quotes before
    * writing, so the task loads under the name h9 ran.
    */
   static final String TASK = "{'Name':'h9 ran','Enabled':true,'Action':{'Type':'Other','Method':'RegistryWrite','Params':{'KeyName':'h9','Value':'1'}}}";

   @Test
   void aNameWithASpaceIsRenamedAndLoaded(@TempDir Path dir) throws Exception
   {
      File file = dir.resolve("h9 spaced.json").toFile();
      Files.writeString(file.toPath(), ("{'Version':'13.0','TaskList':[" + TASK + "]}").replace('\'', '"'));
      WorkspaceFile workspace = new WorkspaceFile(file);
      assertTrue(workspace.load());
      // getFile reports the renamed file, so the workspace follows the rename rather than the path
      // it was built with.
      assertEquals("h9_spaced.json", workspace.getFile().getName());
      assertNotNull(TaskCollection.GLOBAL.getByTaskName("h9 ran"));
   }

   @Test
   void anUpgradedWorkspaceIsWrittenOnlyOnce(@TempDir Path dir) throws Exception
   {
      String signal = "{'Name':'H9 In','SelectedDevice':'DIN','SelectedDeviceChannel':8,'SelectedDeviceVariable':'State'}";
      File file = dir.resolve("h9old.json").toFile();
      // A version 5.0 body with a separate SignalList and a TriggerList whose trigger and reset
      // embed the same signal; loading it must rewrite the file in the newer shape.
      Files.writeString(file.toPath(), ("{'Version':'5.0','TaskList':[" + TASK + "],'SignalList':[" + signal + "],'TriggerList':[{'Name':'h9 old',"
         + "'Params':{'Enabled':true,'TaskName':'h9 ran','Trigger':{'State':'high','Signal':" + signal + "},'Reset':{'State':'low','Signal':" + signal + "}}}]}")
         .replace('\'', '"'));
      WorkspaceFile workspace = new WorkspaceFile(file);
      assertTrue(workspace.load());
      assertTrue(Files.readString(file.toPath()).contains("\"DiscreteSignalTrigger\""));
      // Pins the modification time to a fixed value, so any write during reload would move it away
      // from 1_000_000_000_000 and fail the next assertion.
      assertTrue(file.setLastModified(1_000_000_000_000L));
      workspace.reload();
      assertEquals(1_000_000_000_000L, file.lastModified(), "a reload does not write the file again");
      workspace.stop();
   }
}
