/*
 * Starts the message pump engine, sets an analog output to 5 V and a temperature probe to 20, then
 * loads a workspace of eleven triggers. Each trigger runs a task that writes what it saw to its
 * own AppData/DTest registry key. Tests cause events (inputs, relays, Modbus tag messages) and
 * poll those keys; a key that stays unwritten means the trigger did not fire. Two more tests load
 * their own workspaces: one whose broken signals, triggers and resets must not stop the rest from
 * loading, and one whose Modbus trigger is stopped before a tag update arrives.
 */
package com.lanlarex.tasker.triggers;

import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.janoslib.messagepump.ApplicationSystemMsg;
import com.dallelor.system.JANOS;
import com.dallelor.xchange.MessagePumpEngine;
import com.lanlarex.tasker.WorkspaceJson;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// Triggers fire on the device stand-in and run their task; each task writes what it saw to AppData/DTest/<key>.
class TriggersTest
{
   @TempDir
   static Path dir;
   static WorkspaceFile workspace;

   /**
    * Builds a SignalList entry that binds a name to one channel and variable of a device.
    */
   static String signal(String name, String device, int channel, String variable)
   {
      return "{'Name':'" + name + "','SelectedDevice':'" + device + "','SelectedDeviceChannel':" + channel
         + ",'SelectedDeviceVariable':'" + variable + "'}";
   }

   /**
    * Builds trigger "d key" with GUID key, which runs the task "d key" that writes(key, ...)
    * creates.
    */
   static String trigger(String key, String type, String params)
   {
      return "{'Name':'d " + key + "','Params':{'Enabled':true,'TaskName':'d " + key + "','Trigger':{'Type':'" + type
         + "','GUID':'" + key + "','Params':{" + params + "}}}}";
   }

   static String writes(String key, String value)
   {
      return task("d " + key, action("Other", "RegistryWrite", "'KeyName':'AppData/DTest/" + key + "','Value':'" + value + "'"));
   }

   /**
    * Polls up to 50 times at 100 ms intervals, about 5 s in all, and returns null if the key is
    * never written.
    */
   static String await(String key) throws InterruptedException
   {
      for (int i = 0; i < 50 && null == JANOS.getRegistryString("AppData/DTest/" + key, null); i++)
         Thread.sleep(100);
      return JANOS.getRegistryString("AppData/DTest/" + key, null);
   }

   @BeforeAll
   static void load() throws Exception
   {
      System.setProperty("jnior.externals", "FD,FE,F9,28,7E,FA");
      TypeFD fd = TypeFD.getByIndex(0);
      fd.setChannelVoltage(1, 5);
      fd.commit();
      // Picks the first external device whose low byte is 0x28, matching the "28" in the externals
      // list, and writes 20 to it as an 8-byte double for the temperature signal.
      long probe = Arrays.stream(JANOS.getExternalDeviceList()).filter(a -> 0x28 == (a & 0xFF)).findFirst().getAsLong();
      JANOS.writeDeviceBlock(probe, ByteBuffer.allocate(8).putDouble(20).array());
      MessagePumpEngine.start();

      // Compared with 5 V and a Value of 5, > and < are false while >=, <= and = are true. So
      // cmp1, cmp3 and cmp4 should fire, and cmp0 and cmp2 should not.
      String[] comparators = {">", ">=", "<", "<=", "="};
      String[] tasks = new String[11], triggers = new String[11];
      for (int i = 0; i < 5; i++)
      {
         tasks[i] = writes("cmp" + i, "hit");
         triggers[i] = trigger("cmp" + i, "ContinuousSignalTrigger",
            "'State':'','Signal':{'Name':'D Level'},'Comparator':'" + comparators[i] + "','Value':5");
      }
      // "door" and "either" both watch DIN 4, one for high and one for either state; "lamp"
      // watches relay 5 going low.
      tasks[5] = writes("door", "{{trigger.signalname}} {{trigger.state}}");
      triggers[5] = trigger("door", "DiscreteSignalTrigger", "'State':'high','Signal':{'Name':'D Door'}");
      tasks[6] = writes("either", "{{trigger.state}}");
      triggers[6] = trigger("either", "DiscreteSignalTrigger", "'State':'either','Signal':{'Name':'D Door'}");
      tasks[7] = writes("lamp", "{{trigger.signalname}} {{trigger.state}}");
      triggers[7] = trigger("lamp", "DiscreteSignalTrigger", "'State':'low','Signal':{'Name':'D Lamp'}");
      tasks[8] = writes("expr", "hit");
      // din[7] is raised in expressionAndModbusTagTriggers by setting physical input index 6.
      triggers[8] = trigger("expr", "ExpressionEvaluationTrigger", "'Value':'din[7].state'");
      // Expands the tag name and value carried by the modbustag.update message.
      tasks[9] = writes("modbus", "{{modbustag.name}}={{modbustag.value}}");
      triggers[9] = trigger("modbus", "ModbusTagUpdateTrigger", "");
      tasks[10] = writes("temp", "hit");
      // The threshold sits just below the Fahrenheit value of the probe's 20 degrees, so this
      // trigger should fire.
      triggers[10] = trigger("temp", "ContinuousSignalTrigger",
         "'State':'','Signal':{'Name':'D Temp'},'Comparator':'>','Value':67.9");
      workspace = WorkspaceJson.load(dir, "dtriggers.json", "'TaskList':" + list(tasks) + ",'SignalList':" + list(signal("D Level", "vout", 2, "Voltage"), signal("D Door", "DIN", 4, "State"),
            signal("D Lamp", "ROUT", 5, "State"), signal("D Temp", "type28", 1, "TempF"))
         + ",'TriggerList':" + list(triggers));
   }

   @AfterAll
   static void unload()
   {
      workspace.stop();
      // Indexes 3 and 6 are DIN 4 and DIN 7, the inputs these tests raise.
      JANOS.setPhysicalInput(3, false);
      JANOS.setPhysicalInput(6, false);
   }

   @Test
   void discreteSignalTriggers() throws Exception
   {
      // Index 3 is DIN 4, so both door triggers fire on this rising edge with state true.
      JANOS.setPhysicalInput(3, true);
      assertEquals("D Door true", await("door"));
      assertEquals("true", await("either"));
      // Relay index 4 is relay 5. Closing and then opening it gives the falling edge that "lamp"
      // waits for.
      JANOS.setOutputRelay(4, true);
      JANOS.setOutputRelay(4, false);
      assertEquals("D Lamp false", await("lamp"));
   }

   @Test
   void continuousSignalTriggerComparators() throws Exception
   {
      assertEquals("hit", await("cmp1"));
      assertEquals("hit", await("cmp3"));
      assertEquals("hit", await("cmp4"));
      // The awaits above give these triggers the same time to fire, so null here means they did
      // not.
      assertNull(JANOS.getRegistryString("AppData/DTest/cmp0", null));
      assertNull(JANOS.getRegistryString("AppData/DTest/cmp2", null));
      assertEquals("hit", await("temp"), "20 C is 68 F");
   }

   /**
    * Overload used by the broken-trigger test; it wraps any Params without adding a Type or GUID
    * of its own.
    */
   static String trigger(String name, String params)
   {
      return "{'Name':'" + name + "','Params':{" + params + "}}";
   }

   static String type(String type, String signal, String params)
   {
      // params is appended after the Signal entry, so it must start with a comma.
      return "{'Type':'" + type + "','GUID':'g','Params':{'Signal':{'Name':'" + signal + "'}" + params + "}}";
   }

   @Test
   void badSignalsAndResetsAreLeftOutAndTheOtherTriggersLoad(@TempDir Path own) throws Throwable
   {
      Path fired = own.resolve("fired.txt");
      // Every trigger built with task runs "m task". level fires while output 2 is above 1, which
      // holds because load() set that output to 5 V.
      String task = "'Enabled':true,'TaskName':'m task'", level = ",'State':'','Comparator':'>','Value':1";
      String seen = syslog(() -> {
         // One signal has no Name, and several triggers refer to "M Missing", which is never
         // defined, or to the unknown type NoSuchTrigger. "m door" and "m noflag" are the valid
         // triggers whose tasks are checked.
         WorkspaceFile missing = WorkspaceJson.load(own, "mtriggers.json", "'TaskList':" + list(writes("mdoor", "hit"),
               task("m task", action("Other", "RegistryWrite", "'KeyName':'AppData/DTest/mtask','Value':'x'")),
               task("m logs", action("Logger", "LogEntry", "'FileName':'" + fired + "','Text':'fired'")))
            + ",'SignalList':" + list("{'SelectedDevice':'DIN','SelectedDeviceChannel':5,'SelectedDeviceVariable':'State'}",
               signal("M Door", "DIN", 5, "State"), signal("M Level", "vout", 2, "Voltage"))
            + ",'TriggerList':" + list(
               trigger("m reset", task + ",'Trigger':" + type("DiscreteSignalTrigger", "M Door", ",'State':'low'")
                  + ",'Reset':" + type("DiscreteSignalReset", "M Missing", ",'State':'high'")),
               trigger("m bad", task + ",'Trigger':{'Type':'NoSuchTrigger'},'Reset':{'Type':'DelayedReset','Params':{'DelayTime':1}}"),
               trigger("m level", task + ",'Trigger':" + type("ContinuousSignalTrigger", "M Level", level)
                  + ",'Reset':" + type("ContinuousSignalReset", "M Missing", ",'State':'','Comparator':'<','Value':1")),
               trigger("m gone", task + ",'Trigger':" + type("ContinuousSignalTrigger", "M Missing", level)),
               trigger("m noflag", "'TaskName':'m logs','Trigger':" + type("ContinuousSignalTrigger", "M Level", level)),
               trigger("m door", "'Enabled':true,'TaskName':'d mdoor','Trigger':" + type("DiscreteSignalTrigger", "M Door", ",'State':'high'"))));
         // Index 4 is DIN 5, the input "M Door" watches.
         JANOS.setPhysicalInput(4, true);
         assertEquals("hit", await("mdoor"));
         // Keeps the workspace running for 1.5 s so the level trigger can fire before the
         // workspace is stopped.
         Thread.sleep(1500);
         missing.stop();
         JANOS.setPhysicalInput(4, false);
      });
      // The broken entries must be left out without any "error checking" line showing up in the
      // syslog while the triggers run.
      assertFalse(seen.contains("error checking"), seen);
      awaitLines(fired, "fired");   // without an Enabled key the trigger still gets its default 10 s reset
   }

   @Test
   void anUnloadedModbusTagTriggerNoLongerFires(@TempDir Path own) throws Exception
   {
      // The workspace is stopped right after loading, so its Modbus trigger must no longer react
      // when the message is posted.
      WorkspaceJson.load(own, "mmodbus.json", "'TaskList':" + list(writes("mgone", "hit"))
         + ",'TriggerList':" + list(trigger("mgone", "ModbusTagUpdateTrigger", ""))).stop();
      // Posts the same message as the live test below but with another tag; after a 1 s wait the
      // key must still be unwritten.
      ApplicationSystemMsg message = new ApplicationSystemMsg(2049, "modbustag.update");
      message.put("TagName", "Level");
      message.put("Value", "1");
      message.put("UpdateTime", 1L);
      message.postMessage();
      Thread.sleep(1000);
      assertNull(JANOS.getRegistryString("AppData/DTest/mgone", null));
   }

   @Test
   void expressionAndModbusTagTriggers() throws Exception
   {
      JANOS.setPhysicalInput(6, true);
      assertEquals("hit", await("expr"));
      // Posts the message that a ModbusTagUpdateTrigger reacts to, carrying the tag name, value
      // and update time.
      ApplicationSystemMsg message = new ApplicationSystemMsg(2049, "modbustag.update");
      message.put("TagName", "Flow");
      message.put("Value", "12.5");
      message.put("UpdateTime", 1234L);
      message.postMessage();
      assertEquals("Flow=12.5", await("modbus"));
   }
}
