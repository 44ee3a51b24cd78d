/*
 * Loads a workspace of three triggers, each with a different kind of reset, and drives their
 * inputs: discrete inputs are flipped low then high, and the analog output is set through a task.
 * Each trigger's task toggles one relay, so the number of output transitions logged for that relay
 * since the class loaded counts how often the trigger fired. A trigger must fire once and fire
 * again only after its reset.
 */
package com.lanlarex.tasker.triggers;

import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;
import com.lanlarex.tasker.WorkspaceJson;
import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// A trigger with a reset fires once, and again only after its reset; each trigger's task toggles its own relay.
class ResetsTest
{
   @TempDir
   static Path dir;
   static WorkspaceFile workspace;
   /**
    * runs filters out any transition older than this, such as those left by earlier classes.
    */
   static final long START = System.currentTimeMillis();

   /**
    * Trigger n is named "d reset n", runs "d toggle n", and gets GUIDs tn and rn for its trigger
    * and its reset.
    */
   static String trigger(int relay, String type, String signal, String params, String reset, String resetParams)
   {
      return "{'Name':'d reset " + relay + "','Params':{'Enabled':true,'TaskName':'d toggle " + relay + "','Trigger':{'Type':'"
         + type + "','GUID':'t" + relay + "','Params':{'Signal':{'Name':'" + signal + "'}," + params + "}},'Reset':{'Type':'"
         + reset + "','GUID':'r" + relay + "','Params':{" + resetParams + "}}}}";
   }

   static String toggles(int relay)
   {
      return task("d toggle " + relay, action("RelayControl", "ToggleRelay", "'Channel':" + relay));
   }

   @BeforeAll
   static void load() throws Exception
   {
      // The externals property is set before the first TypeFD lookup. Channel 0 is then committed
      // at 0 V so that trigger 3 starts below its threshold.
      System.setProperty("jnior.externals", "FD,FE,F9,28,7E,FA");
      TypeFD fd = TypeFD.getByIndex(0);
      fd.setChannelVoltage(0, 0);
      fd.commit();
      // Trigger 1 fires on DIN 8 high and resets on DIN 1 high. Trigger 2 fires on DIN 3 high and
      // resets 1 s later. Trigger 3 fires when output voltage 1 goes above 5 and resets when it
      // drops below 1.
      workspace = WorkspaceJson.load(dir, "dresets.json", "'TaskList':" + list(toggles(1), toggles(2), toggles(3),
            task("d level", action("AnalogControl", "Set10vVoltage", "'Channel':1,'Voltage':'level'")))
         + ",'SignalList':" + list("{'Name':'D In 8','SelectedDevice':'DIN','SelectedDeviceChannel':8,'SelectedDeviceVariable':'State'}",
            "{'Name':'D In 1','SelectedDevice':'DIN','SelectedDeviceChannel':1,'SelectedDeviceVariable':'State'}",
            "{'Name':'D In 3','SelectedDevice':'DIN','SelectedDeviceChannel':3,'SelectedDeviceVariable':'State'}",
            "{'Name':'D Out V','SelectedDevice':'vout','SelectedDeviceChannel':1,'SelectedDeviceVariable':'Voltage'}")
         + ",'TriggerList':" + list(
            trigger(1, "DiscreteSignalTrigger", "D In 8", "'State':'high'", "DiscreteSignalReset", "'State':'high','Signal':{'Name':'D In 1'}"),
            trigger(2, "DiscreteSignalTrigger", "D In 3", "'State':'high'", "DelayedReset", "'DelayTime':1"),
            trigger(3, "ContinuousSignalTrigger", "D Out V", "'State':'','Comparator':'>','Value':5",
               "ContinuousSignalReset", "'State':'','Signal':{'Name':'D Out V'},'Comparator':'<','Value':1")));
   }

   @AfterAll
   static void unload()
   {
      // Stops the triggers and drives indexes 0, 2 and 7 (DIN 1, 3 and 8) back low for the classes
      // that run later.
      workspace.stop();
      for (int input : new int[] {0, 2, 7})
         JANOS.setPhysicalInput(input, false);
   }

   /**
    * Sets voltage output 1 through the "d level" task, then waits 700 ms for the continuous
    * trigger to see the change.
    */
   static void level(double volts) throws Throwable
   {
      Scope scope = new Scope();
      scope.setVariable("level", volts);
      run("d level", scope);
      Thread.sleep(700);
   }

   /**
    * Inputs are 1-based here but 0-based in setPhysicalInput. Going low first makes each call a
    * fresh rising edge, and the 400 ms wait gives the trigger's task time to toggle.
    */
   static void flip(int input) throws InterruptedException
   {
      JANOS.setPhysicalInput(input - 1, false);
      JANOS.setPhysicalInput(input - 1, true);
      Thread.sleep(400);
   }

   static int runs(int relay)
   {
      // Each toggle logs one transition, so the count equals the number of times the task ran.
      return (int) Arrays.stream(new Iolog().getOutputTransitions(relay - 1, 2, 100)).filter(t -> t >= START).count();
   }

   @Test
   void discreteSignalReset() throws Exception
   {
      flip(8);
      // This second rising edge comes while trigger 1 has not been reset, so the count stays at 1.
      flip(8);
      assertEquals(1, runs(1));
      flip(1);
      flip(8);
      assertEquals(2, runs(1));
   }

   @Test
   void delayedReset() throws Exception
   {
      flip(3);
      flip(3);
      assertEquals(1, runs(2), "within the delay");
      // The two flips take about 800 ms, so after 1 more second the 1 s delayed reset has passed
      // and the next edge fires.
      Thread.sleep(1000);
      flip(3);
      assertEquals(2, runs(2));
   }

   @Test
   void continuousSignalReset() throws Throwable
   {
      level(8);
      // 9 V is still above 5, but the trigger has not been reset, so it does not run again. 0 V is
      // below 1 and resets it, and 8 V then fires it a second time.
      level(9);
      assertEquals(1, runs(3));
      level(0);
      level(8);
      assertEquals(2, runs(3));
   }
}
