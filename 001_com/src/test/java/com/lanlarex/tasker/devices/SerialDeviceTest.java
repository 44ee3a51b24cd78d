package com.lanlarex.tasker.devices;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// SerialSend and a SerialDevice write to the AUX port (jnior.aux: one end of a socat pseudo-terminal pair).
class SerialDeviceTest
{
   @Test
   void serialSendAndSerialDeviceWriteToAux(@TempDir Path dir) throws Throwable
   {
      Path aux = dir.resolve("aux"), peer = dir.resolve("peer");
      Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + aux, "pty,raw,echo=0,link=" + peer).start();
      try
      {
         for (int i = 0; i < 50 && !(Files.exists(aux) && Files.exists(peer)); i++)
            Thread.sleep(100);
         load(dir, "h8serialsend.json", "'TaskList':" + list(
            task("h8 serial send", action("Network", "SerialSend", "'SerialPort':'AUX','Message':'one\\n'"))));
         // a port that cannot be opened fails the action, and the next run opens it again
         System.setProperty("jnior.aux", dir.resolve("none/aux").toString());
         assertThrows(Exception.class, () -> run("h8 serial send", null));
         System.setProperty("jnior.aux", aux.toString());
         load(dir, "h8serial.json", "'DeviceList':" + list(device("h8-serial", "SerialDevice", "'Port':'aux'"))
            + ",'TaskList':" + list(task("h8 serial device", action("Network", "DeviceSend", "'DeviceGUID':'h8-serial','Message':'two\\n'"))));
         try (FileInputStream in = new FileInputStream(peer.toFile()))
         {
            run("h8 serial send", null);
            run("h8 serial device", null);
            byte[] received = new byte[8];
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new DataInputStream(in).readFully(received));
            assertEquals("one\ntwo\n", new String(received));
         }
      }
      finally
      {
         socat.destroy();
         socat.onExit().join();   // socat removes its links before the temp folder is deleted
      }
   }
}
