/*
 * Loads a workspace with a signal naming relay 3 and three relay tasks, runs the tasks, and
 * compares the resulting output mask, in which relay n is bit n-1.
 */
package com.lanlarex.tasker.tasks.actions.relayoutputs;

import com.dallelor.system.JANOS;
import com.lanlarex.tasker.WorkspaceJson;
import com.lanlarex.tasker.tasks.TaskResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// RelayControl actions change the device stand-in's relay outputs, by channel number and by signal name.
class RelayControlTest
{
   @TempDir
   static Path dir;

   @BeforeAll
   static void load() throws Exception
   {
      // "D Bell" maps to relay 3, so actions can name it in Channel. Masks are given either as hex
      // strings or as numbers.
      WorkspaceJson.load(dir, "drelays.json",
         "'SignalList':[{'Name':'D Bell','SelectedDevice':'ROUT','SelectedDeviceChannel':3,'SelectedDeviceVariable':'State'}],"
         + "'TaskList':" + list(
            task("d relays",
               action("RelayControl", "SetBlock", "'ChannelMask':'0xff','StateMask':0"),
               action("RelayControl", "SetState", "'Channel':1,'State':'HIGH'"),
               action("RelayControl", "CloseRelay", "'Channel':'D Bell'"),
               action("RelayControl", "SetRelayState", "'Channel':2,'State':'HIGH'"),
               action("RelayControl", "ToggleRelay", "'Channel':4"),
               action("RelayControl", "OpenRelay", "'Channel':1"),
               action("RelayControl", "SetState", "'Channel':2,'State':'LOW'"),
               action("RelayControl", "SetBlock", "'ChannelMask':'0x30','StateMask':'0x10'")),
            task("d pulses",
               action("RelayControl", "PulseRelay", "'Channel':'D Bell','State':'LOW','Duration':0.3"),
               action("RelayControl", "PulseBlock", "'ChannelMask':192,'StateMask':'0xC0','Duration':0.3")),
            task("d meter", action("RelayControl", "RoutResetUsageMeter", "'Channel':4"))));
   }

   @Test
   void relayActionsSetTheOutputs() throws Throwable
   {
      assertEquals(TaskResult.SUCCESS, run("d relays", null));
      // SetBlock clears all eight relays. Relays 1, 3 and 2 then go on, relay 4 is toggled on, and
      // relays 1 and 2 go off, leaving 0x0C. SetBlock 0x30/0x10 then turns relay 5 on and relay 6
      // off, giving 0x1C.
      assertEquals(0x1C, JANOS.getOutputStates());

      assertEquals(TaskResult.SUCCESS, run("d pulses", null));
      // While the 0.3 s pulses last, PulseRelay LOW clears relay 3 (0x1C becomes 0x18) and
      // PulseBlock sets relays 7 and 8 (0xC0), giving 0xD8.
      assertEquals(0xD8, JANOS.getOutputStates());
      // 600 ms is twice the pulse duration, so both pulses have ended.
      Thread.sleep(600);
      assertEquals(0x1C, JANOS.getOutputStates(), "back after the pulses");

      // This meter has been counting since "d relays" and has passed the 600 ms sleep. After
      // RoutResetUsageMeter on channel 4, it must read under 300.
      assertTrue(JANOS.getUsageMeter(8 + 3) >= 600);
      assertEquals(TaskResult.SUCCESS, run("d meter", null));
      assertTrue(JANOS.getUsageMeter(8 + 3) < 300);
   }
}
