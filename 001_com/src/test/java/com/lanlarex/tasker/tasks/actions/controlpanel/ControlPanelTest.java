/*
 * Covers control panel actions and switch triggers against a simulated panel device block. The
 * class-level setup enumerates the panel, starts TaskerMain's private initControlPanel by
 * reflection, and loads one workspace shared by both tests. The LED and alarm test inspects the
 * bytes written to the panel. The trigger test presses switches by writing the block and counts
 * task runs as relay transitions in the I/O log since the class was loaded. The order of presses
 * matters, because triggers stay disarmed until their reset switches are pressed.
 */
package com.lanlarex.tasker.tasks.actions.controlpanel;

import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;
import com.lanlarex.tasker.TaskerMain;
import com.lanlarex.tasker.WorkspaceJson;
import com.lanlarex.tasker.tasks.TaskResult;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// The control panel (1-wire FA): LED and alarm actions write its command block; switch presses fire
// the switch triggers, which fire again only after their switch resets.
class ControlPanelTest
{
   @TempDir
   static Path dir;
   static long panel;
   static WorkspaceFile workspace;
   /**
    * Set at class load. runs() ignores relay transitions from before it.
    */
   static long start = System.currentTimeMillis();

   /**
    * Builds one trigger entry with a Trigger and a Reset part. The trigger's GUID is its name, and
    * the reset's GUID is "r" plus the name.
    */
   static String trigger(String name, String task, String type, String params, String reset, String resetParams)
   {
      return "{'Name':'" + name + "','Params':{'Enabled':true,'TaskName':'" + task + "','Trigger':{'Type':'" + type
         + "','GUID':'" + name + "','Params':{" + params + "}},'Reset':{'Type':'" + reset + "','GUID':'r" + name
         + "','Params':{" + resetParams + "}}}}";
   }

   @BeforeAll
   static void load() throws Exception
   {
      System.setProperty("jnior.externals", "FD,FE,F9,28,7E,FA");
      panel = Arrays.stream(JANOS.getExternalDeviceList()).filter(a -> 0xFA == (a & 0xFF)).findFirst().getAsLong();
      ControlPanel.getInstance().enumeratePanels();
      // as TaskerMain.init does
      Method init = TaskerMain.class.getDeclaredMethod("initControlPanel");
      init.setAccessible(true);
      init.invoke(TaskerMain.INSTANCE);
      workspace = WorkspaceJson.load(dir, "dpanel.json", "'TaskList':" + list(
            task("d led", action("ControlPanel", "SetLed", "'Channel':2,'Mode':'on'")),
            task("d led 13", action("ControlPanel", "SetLed", "'Channel':13,'Mode':'on'")),
            task("d alarm", action("ControlPanel", "PlayAlarm", "'AlarmType':'fast','Volume':40,'DurationInSeconds':3")),
            task("d silence", action("ControlPanel", "SilenceAlarm", "")),
            task("d one", action("RelayControl", "ToggleRelay", "'Channel':7"),
               action("Other", "RegistryWrite", "'KeyName':'AppData/DTest/Switch','Value':'{{trigger.controlpanelswitch}}'")),
            task("d two", action("RelayControl", "ToggleRelay", "'Channel':8")))
         + ",'TriggerList':" + list(
            trigger("d single", "d one", "ControlPanelSingleSwitchTrigger", "'Switch':1", "ControlPanelSingleSwitchReset", "'Switch':3"),
            trigger("d multi", "d two", "ControlPanelMultiSwitchTrigger", "'Switch1':1,'Switch2':2",
               "ControlPanelMultiSwitchReset", "'Switch1':3,'Switch2':4")));
   }

   @AfterAll
   static void unload()
   {
      workspace.stop();
   }

   @Test
   void ledAndAlarmActionsWriteThePanel() throws Throwable
   {
      assertEquals(TaskResult.SUCCESS, run("d led", null));
      // LED 2 shows as the value-2 bit of the short at offset 2.
      assertEquals(2, ArrayUtils.getShort(JANOS.readDeviceBlock(panel), 2) & 2, "LED 2 lit");
      // Channel 13 is beyond the single panel's 12 LEDs, so the run throws.
      assertThrows(Exception.class, () -> run("d led 13", null), "one panel has 12 LEDs");

      assertEquals(TaskResult.SUCCESS, run("d alarm", null));
      byte[] command = JANOS.getLastWrittenBlock(panel);
      assertArrayEquals(new byte[] {5, 100, 82, 0}, Arrays.copyOfRange(command, 10, 14));
      assertEquals(125, ArrayUtils.getShort(command, 14));
      assertEquals(250, ArrayUtils.getShort(command, 16));
      // DurationInSeconds 3 appears as the short at offset 18.
      assertEquals(3, ArrayUtils.getShort(command, 18));
      assertEquals(TaskResult.SUCCESS, run("d silence", null));
      // Silencing writes 6 at offset 10, where the alarm wrote 5.
      assertEquals(6, JANOS.getLastWrittenBlock(panel)[10]);
   }

   // the panel reports the pressed switches; the monitor acknowledges them
   static void press(int switches) throws Exception
   {
      // Writes the switch mask, waits up to five seconds for the monitor to acknowledge it by
      // clearing the word, then gives the triggered tasks 700 ms to run.
      byte[] block = JANOS.readDeviceBlock(panel);
      ArrayUtils.setShort(block, 0, (short) switches);
      JANOS.writeDeviceBlock(panel, block);
      for (int i = 0; i < 50 && 0 != ArrayUtils.getShort(JANOS.readDeviceBlock(panel), 0); i++)
         Thread.sleep(100);
      Thread.sleep(700);
   }

   // how often the task toggling this relay ran
   static int runs(int relay)
   {
      // Relay numbers are 1-based and the log channel is 0-based. Each toggle adds one transition
      // after start.
      return (int) Arrays.stream(new Iolog().getOutputTransitions(relay - 1, 2, 100)).filter(t -> t >= start).count();
   }

   @Test
   void switchTriggersAndResets() throws Exception
   {
      // 0x3 presses switches 1 and 2. This fires both the single trigger (switch 1) and the multi
      // trigger (switches 1 and 2), and {{trigger.controlpanelswitch}} records "1".
      press(0x3);
      assertEquals(1, runs(7));
      assertEquals(1, runs(8));
      assertEquals("1", JANOS.getRegistryString("AppData/DTest/Switch", null));
      // The same press again fires neither, because neither trigger has been reset.
      press(0x3);
      assertEquals(1, runs(7), "not again before the reset");
      assertEquals(1, runs(8));
      // 0x4 is switch 3, the single trigger's reset. The following 0x3 fires only the single
      // trigger's task.
      press(0x4);
      press(0x3);
      assertEquals(2, runs(7), "single switch reset");
      assertEquals(1, runs(8));
      // 0xC is switches 3 and 4, the multi trigger's reset pair. The following 0x3 runs the multi
      // trigger's task a second time.
      press(0xC);
      press(0x3);
      assertEquals(2, runs(7));
      assertEquals(2, runs(8), "multi switch reset");
   }
}
