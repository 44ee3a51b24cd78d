/*
 * Starts the control panel's switch monitor with no switch trigger loaded. One press is simulated
 * by writing the switch word at offset 0 of the panel's device block, and the test waits for the
 * monitor to clear it. The monitor thread's CPU time is then sampled over one second to show it is
 * not spinning.
 */
package com.lanlarex.tasker.tasks.actions.controlpanel;

import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

// The control panel's switch monitor with no switch trigger loaded, as TaskerMain starts it.
class ControlPanelMonitorTest
{
   @Test
   void aSwitchPressWithNoListenerLeavesTheMonitorIdle() throws Exception
   {
      System.setProperty("jnior.externals", "FD,FE,F9,28,7E,FA");
      // The panel is the first external device whose low byte is 0xFA.
      long panel = Arrays.stream(JANOS.getExternalDeviceList()).filter(a -> 0xFA == (a & 0xFF)).findFirst().getAsLong();
      ControlPanel.getInstance().enumeratePanels().monitorSwitches();

      byte[] block = JANOS.readDeviceBlock(panel);
      ArrayUtils.setShort(block, 0, (short) 0x1);
      JANOS.writeDeviceBlock(panel, block);
      // Polls up to five seconds for the monitor to write the switch word back to 0.
      for (int i = 0; i < 50 && 0 != ArrayUtils.getShort(JANOS.readDeviceBlock(panel), 0); i++)
         Thread.sleep(100);
      assertEquals(0, ArrayUtils.getShort(JANOS.readDeviceBlock(panel), 0), "the press is acknowledged");
      Thread.sleep(500);

      // The monitor thread is found by a name starting with the ControlPanel class name.
      Thread monitor = Thread.getAllStackTraces().keySet().stream()
         .filter(t -> t.getName().startsWith(ControlPanel.class.getName())).findFirst().get();
      ThreadMXBean threads = ManagementFactory.getThreadMXBean();
      long before = threads.getThreadCpuTime(monitor.getId());
      Thread.sleep(1000);
      // CPU time is in nanoseconds, converted here to milliseconds of CPU used during one second
      // of wall time.
      long busy = (threads.getThreadCpuTime(monitor.getId()) - before) / 1000000;
      assertTrue(busy < 300, "the monitor was busy " + busy + " ms of 1000");
   }
}
