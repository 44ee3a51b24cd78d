/*
 * Checks that a line without "=" in the middle of a device command file is skipped, while the
 * lines before and after it still become globals.
 */
package com.lanlarex.tasker;

import com.lanlarex.tasker.tasks.Scope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

// A device command file sets a global $$<name> variable for each "name = value" line.
class DeviceCommandsTest
{
   @Test
   void aLineWithoutAnEqualsSignLeavesTheOtherCommands(@TempDir Path dir) throws Exception
   {
      Path file = dir.resolve("projector.txt");
      Files.writeString(file, "h9on = PWR ON\nProjector commands\nh9off = PWR OFF\n");
      DeviceCommands.load(file.toString());
      // Spaces around the "=" are dropped, so "h9on = PWR ON" stores "PWR ON" under $$h9on.
      assertEquals("PWR ON", Scope.getGlobal().getVariable("$$h9on"));
      assertEquals("PWR OFF", Scope.getGlobal().getVariable("$$h9off"));
   }
}
