/*
 * Runs DinControl actions against the simulated inputs and checks input states, registry settings,
 * counters, the usage meter and the I/O log. The second test pulses an input that is already
 * inverted. Input 5's physical state and two registry inversion keys are shared simulated state,
 * so @AfterAll puts them back.
 */
package com.lanlarex.tasker.tasks.actions.digitalinputs;

import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;
import com.lanlarex.tasker.WorkspaceJson;
import com.lanlarex.tasker.tasks.TaskResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// DinControl actions: inversion (SoftInvert, DinSoftPulse) flips what the input reads; counters, meters, conditioning.
class DinControlTest
{
   @TempDir
   static Path dir;

   @Test
   void inputActionsChangeTheInputs() throws Throwable
   {
      WorkspaceJson.load(dir, "dinputs.json", "'TaskList':" + list(
         task("d inputs",
            action("DinControl", "SoftInvert", "'Channel':2,'Inverted':'true'"),
            action("DinControl", "SetCounter", "'Channel':1,'Value':42"),
            action("DinControl", "DinSetState", "'Channel':3,'ConditioningState':'latching'"),
            action("DinControl", "DinSoftPulse", "'Channel':6,'Duration':0.3"),
            action("DinControl", "ResetUsageMeter", "'Channel':5"),
            action("DinControl", "ClearLatch", "'Channel':5"))));
      // Index 4 is input 5, counting from 0. It stays on for 300 ms so its usage meter is at least
      // 300 before ResetUsageMeter, which the later check below 200 then detects.
      JANOS.setPhysicalInput(4, true);
      Thread.sleep(300);
      assertTrue(JANOS.getUsageMeter(4) >= 300);
      long start = System.currentTimeMillis();

      assertEquals(TaskResult.SUCCESS, run("d inputs", null));
      // 0x32 keeps the bits of inputs 2, 5 and 6. 0x12 means inputs 2 and 5 read on and input 6
      // reads off again.
      assertEquals(0x12, JANOS.getInputStates() & 0x32, "input 2 inverted, 5 on, 6 back after the pulse");
      assertEquals("true", JANOS.getRegistryString("io/inputs/din2/inversion", null));
      // Input channel 1's counter is at index 0.
      assertEquals(42, JANOS.getInputCounter(0));
      assertTrue(JANOS.getUsageMeter(4) < 200);
      assertEquals("latching", JANOS.getRegistryString("io/inputs/din3/conditioning", null));
      Iolog log = new Iolog();
      // Index 5 is input 6. Its last rise and fall must be at least 300 ms apart, matching
      // Duration 0.3.
      long rose = log.getInputTransitions(5, 1, 1)[0], fell = log.getInputTransitions(5, 0, 1)[0];
      assertTrue(rose >= start && fell - rose >= 300, "input 6 pulsed for the duration");
   }

   @Test
   void aSoftPulseOnAnInvertedInputInvertsItBack() throws Throwable
   {
      // The inversion is set before the task runs. After the pulse it must still read "true", and
      // the pulse shows as a falling transition.
      JANOS.setRegistryString("io/inputs/din7/inversion", "true");
      WorkspaceJson.load(dir, "dpulse.json", "'TaskList':" + list(
         task("d pulse inverted", action("DinControl", "DinSoftPulse", "'Channel':7,'Duration':0.2"))));
      long start = System.currentTimeMillis();
      assertEquals(TaskResult.SUCCESS, run("d pulse inverted", null));
      assertEquals("true", JANOS.getRegistryString("io/inputs/din7/inversion", null));
      assertTrue(new Iolog().getInputTransitions(6, 0, 1)[0] >= start, "input 7 pulsed low");
   }

   @AfterAll
   static void restore()
   {
      JANOS.setRegistryString("io/inputs/din2/inversion", "false");
      JANOS.setRegistryString("io/inputs/din7/inversion", "false");
      JANOS.setPhysicalInput(4, false);
   }
}
