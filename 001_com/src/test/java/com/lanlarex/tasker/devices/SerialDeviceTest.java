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

// SerialSend and a SerialDevice write to the AUX port, SerialSend also to COM (jnior.aux, jnior.com: one end of a socat pseudo-terminal pair each).
class SerialDeviceTest
{
   @Test
   void serialSendAndSerialDeviceWriteToAux(@TempDir Path dir) throws Throwable
   {
      Path aux = dir.resolve("aux"), peer = dir.resolve("peer"), com = dir.resolve("com"), comPeer = dir.resolve("compeer");
      // Each socat pair gives Tasker one end (aux, com) and gives the test the other end (peer,
      // compeer) to read from.
      Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + aux, "pty,raw,echo=0,link=" + peer).start();
      Process comSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + com, "pty,raw,echo=0,link=" + comPeer).start();
      try
      {
         // Waits up to 5 s for the links to appear.
         for (int i = 0; i < 50 && !(Files.exists(aux) && Files.exists(peer) && Files.exists(comPeer)); i++)
            Thread.sleep(100);
         // Set before the workspace loads and before any send to COM.
         System.setProperty("jnior.com", com.toString());
         load(dir, "h8serialsend.json", "'TaskList':" + list(
            task("h8 serial send", action("Network", "SerialSend", "'SerialPort':'AUX','Message':'one\\n'")),
            task("h8 serial com", action("Network", "SerialSend", "'SerialPort':'COM','Message':'three\\n'"))));
         // a port that cannot be opened fails the action, and the next run opens it again
         System.setProperty("jnior.aux", dir.resolve("none/aux").toString());
         assertThrows(Exception.class, () -> run("h8 serial send", null));
         // Pointing back at the real link: the same task then succeeds, so a failed open is not
         // kept.
         System.setProperty("jnior.aux", aux.toString());
         load(dir, "h8serial.json", "'DeviceList':" + list(device("h8-serial", "SerialDevice", "'Port':'aux'"))
            + ",'TaskList':" + list(task("h8 serial device", action("Network", "DeviceSend", "'DeviceGUID':'h8-serial','Message':'two\\n'"))));
         // readFully blocks until all 8 bytes arrive, "one\n" and "two\n" in run order. The
         // timeout stops a missing byte from hanging the test.
         try (FileInputStream in = new FileInputStream(peer.toFile()))
         {
            // The SerialSend action and the SerialDevice both write to the same AUX port.
            run("h8 serial send", null);
            run("h8 serial device", null);
            byte[] received = new byte[8];
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new DataInputStream(in).readFully(received));
            assertEquals("one\ntwo\n", new String(received));
         }
         // a send to COM goes to the COM port, not to the AUX port the first send opened
         try (FileInputStream in = new FileInputStream(comPeer.toFile()))
         {
            run("h8 serial com", null);
            // "three\n" is 6 bytes.
            byte[] received = new byte[6];
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new DataInputStream(in).readFully(received));
            assertEquals("three\n", new String(received));
         }
      }
      finally
      {
         // Runs even when a check fails, so no socat process is left running.
         for (Process p : new Process[] {socat, comSocat})
         {
            p.destroy();
            p.onExit().join();   // socat removes its links before the temp folder is deleted
         }
      }
   }
}
