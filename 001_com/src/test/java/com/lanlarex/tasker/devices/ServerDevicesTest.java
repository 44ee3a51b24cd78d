/*
 * Exercises the workspace's server devices with real loopback traffic. Free ports are found by
 * binding sockets to port 0 and closing them. A workspace is then loaded that declares TCP, UDP
 * and OSC server devices on those ports, along with tasks and triggers that append lines to log
 * files. Connections and datagrams are sent, and each test waits until the expected lines appear.
 * The second test shows that a device entry of an unknown type does not stop the entry after it
 * from listening. Both tests end with stopAllServers so the ports are released.
 */
package com.lanlarex.tasker.devices;

import com.lanlarex.tasker.devices.osc.OSCMessage;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Server devices: a TCP connect fires TCPReceiveTrigger, a datagram UDPReceiveTrigger, UDP and OSC servers receive, OSC /task/execute runs a task.
class ServerDevicesTest
{
   @Test
   void serverDevicesReceiveAndRunTasks(@TempDir Path dir) throws Throwable
   {
      int tcp, udp, osc, udpIn;
      // Port 0 lets the OS choose free ports. The sockets are closed before the workspace loads so
      // the devices can bind the same numbers.
      try (ServerSocket a = new ServerSocket(0); DatagramSocket b = new DatagramSocket(0); DatagramSocket c = new DatagramSocket(0);
           DatagramSocket d = new DatagramSocket(0))
      {
         tcp = a.getLocalPort();
         udp = b.getLocalPort();
         osc = c.getLocalPort();
         udpIn = d.getLocalPort();
      }
      Path ran = dir.resolve("ran.txt"), received = dir.resolve("received.txt");
      WorkspaceFile workspace = load(dir, "h8servers.json", "'DeviceList':" + list(
            device("h8-tcpsrv", "TCPServerDevice", "'Port':" + tcp),
            device("h8-udpsrv", "UDPServerDevice", "'Port':" + udp),
            device("h8-oscsrv", "OSCServerDevice", "'Protocol':'udp','Port':" + osc),
            device("h8-udpin", "UDPServerDevice", "'Port':" + udpIn))
         + ",'TaskList':" + list(
            task("h8 on connect", action("Logger", "LogEntry", "'FileName':'" + ran + "','Text':'connected'")),
            task("h8 by osc", action("Logger", "LogEntry", "'FileName':'" + ran + "','Text':'osc'")),
            task("h8 on datagram", action("Logger", "LogEntry", "'FileName':'" + received + "','Text':'{{task.caller}}'")))
         + ",'TriggerList':[{'Name':'h8 connect','Params':{'Enabled':true,'TaskName':'h8 on connect',"
         + "'Trigger':{'Type':'TCPReceiveTrigger','GUID':'h8-trg','Params':{'DeviceGUID':'h8-tcpsrv'}}}},"
         + "{'Name':'h8 datagram','Params':{'Enabled':true,'TaskName':'h8 on datagram',"
         + "'Trigger':{'Type':'UDPReceiveTrigger','GUID':'h8-trg2','Params':{'DeviceGUID':'h8-udpin'}}}}]");

      // Connecting and closing at once is all the TCP trigger is given; awaitLines then waits for
      // its task's "connected" line.
      new Socket("127.0.0.1", tcp).close();
      awaitLines(ran, "connected");

      PrintStream out = System.out;
      ByteArrayOutputStream seen = new ByteArrayOutputStream();
      // The UDP server device's only visible effect here is printing the datagram, so System.out
      // is swapped for an autoflushing buffer. The finally block puts it back even if a send
      // throws.
      System.setOut(new PrintStream(seen, true));
      try (DatagramSocket client = new DatagramSocket())
      {
         // The length 9 is the byte count of "udp hello".
         client.send(new DatagramPacket("udp hello".getBytes(), 9, InetAddress.getLoopbackAddress(), udp));
         // Polls up to 50 × 100 ms, five seconds in all.
         for (int i = 0; i < 50 && !seen.toString().contains("udp hello"); i++)
            Thread.sleep(100);
         System.setOut(out);
         assertTrue(seen.toString().contains("udp hello"), "the UDP server device printed the datagram");

         OSCMessage message = new OSCMessage("/task/execute");
         message.addString("h8 by osc");
         byte[] bytes = message.getBytes();
         client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), osc));
         for (int i = 0; i < 2; i++)
         {
            client.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), udpIn));
            Thread.sleep(200);
         }
      }
      finally
      {
         System.setOut(out);
      }
      awaitLines(ran, "connected", "osc");
      awaitLines(received, "Trigger: h8 datagram", "Trigger: h8 datagram");
      workspace.stopAllServers();
   }

   @Test
   void aDeviceThatFailsToLoadLeavesTheOthersServing(@TempDir Path dir) throws Throwable
   {
      int tcp;
      try (ServerSocket a = new ServerSocket(0))
      {
         tcp = a.getLocalPort();
      }
      // NoSuchDevice has no device type behind it and gets empty params. It is listed first so the
      // valid TCP device after it must still load.
      WorkspaceFile workspace = load(dir, "h8baddevice.json", "'DeviceList':" + list(device("h8-bad", "NoSuchDevice", ""),
         device("h8-tcpsrv2", "TCPServerDevice", "'Port':" + tcp)) + ",'TaskList':[]");
      // The Socket constructor throws, failing the test, unless the second device is listening.
      new Socket("127.0.0.1", tcp).close();
      workspace.stopAllServers();
   }
}
