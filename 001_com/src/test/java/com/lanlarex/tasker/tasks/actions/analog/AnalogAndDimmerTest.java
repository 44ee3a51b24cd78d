/*
 * Runs analog and dimmer actions against simulated 1-wire modules and reads the resulting outputs
 * back through the scripting objects. The external device list is set by the jnior.externals
 * property before the workspace loads. Both tasks are defined once in @BeforeAll and each test
 * runs one of them, waiting out its fades before checking final values.
 */
package com.lanlarex.tasker.tasks.actions.analog;

import com.dallelor.janoslib.externalio.TypeF9;
import com.dallelor.system.JANOS;
import com.lanlarex.scripting.exceptions.DeviceNotPresentException;
import com.lanlarex.scripting.objects.FourTwentyInputObject;
import com.lanlarex.scripting.objects.FourTwentyOutputObject;
import com.lanlarex.scripting.objects.TenVoltOutputObject;
import com.lanlarex.tasker.WorkspaceJson;
import com.lanlarex.tasker.tasks.TaskResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// AnalogControl and DimmerControl actions set the 1-wire modules' outputs (one of each type is present).
class AnalogAndDimmerTest
{
   @TempDir
   static Path dir;

   @BeforeAll
   static void load() throws Exception
   {
      // Must be set before anything enumerates the external devices.
      System.setProperty("jnior.externals", "FD,FE,F9,28,7E,FA");
      WorkspaceJson.load(dir, "danalog.json", "'TaskList':" + list(
         task("d analog",
            action("AnalogControl", "Set10vVoltage", "'Channel':1,'Voltage':'2.5 * 2'"),
            action("AnalogControl", "Set10vPercent", "'Channel':2,'Percent':'25'"),
            action("AnalogControl", "Set10vPercent", "'Channel':3,'Percent':'25'"),
            action("AnalogControl", "Set420maPercent", "'Channel':1,'Percent':'50'"),
            action("AnalogControl", "Set420maAmps", "'Channel':2,'Amps':'20'"),
            action("AnalogControl", "Fade10vPercentage", "'Channel':2,'Percent':'80','Duration':0.2"),
            action("AnalogControl", "Fade10vVoltage", "'Channel':1,'Voltage':'10','Duration':1")),
         task("d dimmer",
            action("DimmerControl", "SetLEDRGB", "'ModuleIndex':1,'Red':10,'Green':20,'Blue':30"),
            action("DimmerControl", "SetLEDChannel", "'Channel':3,'Percent':90"),
            action("DimmerControl", "FadeLEDChannel", "'Channel':1,'Percent':50,'Duration':0.2"),
            action("DimmerControl", "FadeLEDRGB", "'ModuleIndex':2,'Red':1,'Green':2,'Blue':3,'Duration':0.2"))));
   }

   @Test
   void analogOutputsAndAnAbsentModule() throws Throwable
   {
      assertEquals(TaskResult.SUCCESS, run("d analog", null));
      // Read straight after the run, while the 1-second fade of channel 1 toward 10 V is still
      // under way.
      assertTrue((Double) TenVoltOutputObject.read(1, "Voltage") < 10, "fading");
      // 50 percent of the 4–20 mA span is 4 + 0.5 × 16 = 12 mA.
      assertEquals(12.0, FourTwentyOutputObject.read(1, "Milliamps"));
      // An Amps value of 20 is the top of the 4–20 range and reads back as 100 percent.
      assertEquals(100.0, FourTwentyOutputObject.read(2, "Percent"));
      // 1.3 seconds outlasts both the 1-second and the 0.2-second fades.
      Thread.sleep(1300);
      assertEquals(10.0, TenVoltOutputObject.read(1, "Voltage"));
      assertEquals(80.0, TenVoltOutputObject.read(2, "Percent"));
      // Channel 3 has no module, so reading it throws. The task's Set10vPercent on channel 3 still
      // let the task return SUCCESS.
      assertThrows(DeviceNotPresentException.class, () -> TenVoltOutputObject.read(3, "Voltage"));

      // the inputs read what the module's block holds
      long fe = JANOS.getExternalDeviceList()[1];
      byte[] block = JANOS.readDeviceBlock(fe);
      ByteBuffer.wrap(block).putDouble(8, 7.5);
      JANOS.writeDeviceBlock(fe, block);
      assertEquals(7.5, FourTwentyInputObject.read(2, "Milliamps"));
   }

   @Test
   void dimmerChannels() throws Throwable
   {
      assertEquals(TaskResult.SUCCESS, run("d dimmer", null));
      // 0.4 seconds outlasts the 0.2-second dimmer fades.
      Thread.sleep(400);
      TypeF9 dimmer = TypeF9.getByIndex(0);
      dimmer.read();
      // Each channel's final value comes from the last action that touched it. SetLEDRGB set
      // 10/20/30, SetLEDChannel then put channel 3 at 90, and the fade took channel 1 to 50,
      // leaving only green's 20.
      assertEquals(50.0, dimmer.get("channel_1"));
      assertEquals(20.0, dimmer.get("channel_2"));
      assertEquals(90.0, dimmer.get("channel_3"));
   }
}
