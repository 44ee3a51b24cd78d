package com.lanlarex.tasker.tasks.actions.network;

import com.dallelor.system.MessagePump;
import com.lanlarex.tasker.tasks.Scope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Json;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// Devices from the DeviceList and the Network actions that talk to them, against peers on 127.0.0.1.
class NetworkDevicesTest
{
   static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
   /**
    * Shared by all tests. Port 0 picks free ports, and a backlog of 5 lets the three AV
    * connections queue before they are accepted.
    */
   static ServerSocket tcpPeer, avPeer;
   static DatagramSocket udpPeer;

   @BeforeAll
   static void start(@TempDir Path dir) throws Exception
   {
      tcpPeer = new ServerSocket(0, 5, LOCAL);
      avPeer = new ServerSocket(0, 5, LOCAL);
      udpPeer = new DatagramSocket(0, LOCAL);
      // Keeps receive from blocking more than 5 s when nothing arrives.
      udpPeer.setSoTimeout(5000);
      // Common prefix for devices on the local peers; each use appends its port.
      String at = "'IpAddress':'127.0.0.1','CommType':'','Port':";
      // Actions within a task run in order. In "h8 tcp ask", the fourth TcpSend puts a raw
      // carriage return in the JSON text instead of the \r escape the first two use, and the peer
      // still reads 5 bytes for it. The two sound processors and the projector share avPeer's
      // port.
      load(dir, "h8network.json", "'DeviceList':" + list(
            device("h8-tcp", "EthernetDevice", at + tcpPeer.getLocalPort() + ",'Protocol':'tcp'"),
            device("h8-udp", "EthernetDevice", at + udpPeer.getLocalPort() + ",'Protocol':'udp'"),
            device("h8-osc", "OSCDevice", at + udpPeer.getLocalPort()),
            device("h8-snmp", "SNMPDevice", "'IpAddress':'10.0.0.5','Port':162,'CommunityName':'public'"),
            device("h8-nec", "ProjectorDevice", at + avPeer.getLocalPort() + ",'ProjectorType':'nec-series-1'"),
            device("h8-usl", "SoundProcessorDevice", at + avPeer.getLocalPort() + ",'SoundProcessorType':'usl-jsd100'"),
            device("h8-dolby", "SoundProcessorDevice", at + avPeer.getLocalPort() + ",'SoundProcessorType':'dolby-cp650'"))
         + ",'TaskList':" + list(
            task("h8 tcp ask",
               action("Network", "TcpSend", "'DeviceGUID':'h8-tcp','Message':'ping\\r','WaitForResponse':true,'VariableName':'text','VariableType':'String'"),
               action("Network", "DeviceSend", "'DeviceGUID':'h8-tcp','Message':'ping\\r','WaitForResponse':true,'VariableName':'raw','VariableType':'Bytes'"),
               action("Network", "TcpClose", "'DeviceGUID':'h8-tcp'"),
               action("Network", "TcpSend", "'DeviceGUID':'h8-tcp','Message':'ping\r','WaitForResponse':true,'VariableName':'last','VariableType':'String'")),
            task("h8 udp",
               action("Network", "DeviceSend", "'DeviceGUID':'h8-udp','Message':'dgram {{2*3}}'"),
               action("Network", "OSCSend", "'DeviceGUID':'h8-osc','address':'/mixer/fader','data_array':'\\'ch1\\', 3, 0.5'")),
            task("h8 udp ask",
               action("Network", "DeviceSend", "'DeviceGUID':'h8-udp','Message':'ping','WaitForResponse':true,'VariableName':'reply','VariableType':'String'")),
            task("h8 snmp",
               action("Network", "SNMPTrap", "'DeviceGUID':'h8-snmp','OID':'1.3.6.1.4.1.53','Message':'alarm {{1+1}}'"),
               action("Network", "SNMPSet", "'DeviceGUID':'h8-snmp','OID':'1.3.6.1.4.1.54','Message':'5','Type':'integer'")),
            task("h8 av",
               action("Network", "ProjectorSend", "'DeviceGUID':'h8-nec','DeviceAction':'power-on'"),
               action("Network", "SoundProcessorSend", "'DeviceGUID':'h8-usl','DeviceAction':'system-fader-set','Level':5"),
               action("Network", "SoundProcessorSend", "'DeviceGUID':'h8-usl','DeviceAction':'master-mute'"),
               action("Network", "SoundProcessorSend", "'DeviceGUID':'h8-dolby','DeviceAction':'fader-level','Level':70"),
               action("Network", "SoundProcessorSend", "'DeviceGUID':'h8-dolby','DeviceAction':'format-button','Button':11"))));
   }

   @AfterAll
   static void close() throws Exception
   {
      tcpPeer.close();
      avPeer.close();
      udpPeer.close();
   }

   @Test
   void tcpSendStoresTheReplyAsStringAndBytesAndTcpCloseCloses() throws Throwable
   {
      // The peer's asserts run on its own thread. peer.get at the end rethrows any failure there
      // as an ExecutionException, so a wrong message still fails the test.
      FutureTask<Integer> peer = new FutureTask<>(() -> {
         int afterClose;
         try (Socket socket = tcpPeer.accept())
         {
            socket.setSoTimeout(5000);
            // The String and Bytes results are expected without the trailing "\r", as the asserts
            // on "pong" and "PONG" below show.
            assertEquals("ping\r", new String(socket.getInputStream().readNBytes(5)));
            socket.getOutputStream().write("pong\r".getBytes());
            assertEquals("ping\r", new String(socket.getInputStream().readNBytes(5)));
            socket.getOutputStream().write("PONG\r".getBytes());
            // After TcpClose the client side is closed, so this read returns -1, and the test
            // asserts that value through peer.get.
            afterClose = socket.getInputStream().read();
         }
         // the next send connects again; a reply cut short by the peer closing ends the read
         try (Socket socket = tcpPeer.accept())
         {
            socket.getInputStream().readNBytes(5);
            // "bye" has no terminator, so only the peer closing the socket can end the client's
            // read, which leaves "bye" in last.
            socket.getOutputStream().write("bye".getBytes());
         }
         return afterClose;
      });
      new Thread(peer).start();
      Scope scope = new Scope();
      // The preemptive timeout ends the task if a read waits forever for a reply.
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run("h8 tcp ask", scope));
      assertEquals("pong", scope.getVariable("text"));
      assertArrayEquals("PONG".getBytes(), (byte[]) scope.getVariable("raw"));
      assertEquals("bye", scope.getVariable("last"));
      assertEquals(-1, peer.get(5, TimeUnit.SECONDS));
   }

   @Test
   void udpSendAndOscSendSendDatagrams() throws Throwable
   {
      run("h8 udp", null);
      assertEquals("dgram 6", new String(receive()));
      // "/mixer/fader" ",sif" "ch1" 3 0.5f, each part padded to 4 bytes
      ByteArrayOutputStream osc = new ByteArrayOutputStream();
      // "/mixer/fader" is 12 bytes. OSC strings need a terminating zero and padding to a multiple
      // of 4, so its 13 bytes round up to 16, ",sif" (5 with the zero) rounds up to 8, and "ch1"
      // (4 with the zero) stays at 4.
      osc.write(Arrays.copyOf("/mixer/fader".getBytes(), 16));
      osc.write(Arrays.copyOf(",sif".getBytes(), 8));
      osc.write(Arrays.copyOf("ch1".getBytes(), 4));
      // The int 3 and the float 0.5 follow as 4 big-endian bytes each, which is ByteBuffer's
      // default order.
      osc.write(ByteBuffer.allocate(8).putInt(3).putFloat(0.5f).array());
      assertArrayEquals(osc.toByteArray(), receive());
   }

   @Test
   void udpDeviceSendStoresOnlyTheBytesOfTheReply() throws Throwable
   {
      FutureTask<Void> peer = new FutureTask<>(() -> {
         DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
         udpPeer.receive(packet);
         // Replies to the packet's source address, which is the socket DeviceSend sent from.
         udpPeer.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));
         return null;
      });
      new Thread(peer).start();
      Scope scope = new Scope();
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run("h8 udp ask", scope));
      peer.get(5, TimeUnit.SECONDS);
      // Only the 4 bytes received become the variable, not a full receive buffer.
      assertEquals("pong", scope.getVariable("reply"));
   }

   @Test
   void snmpTrapAndSetPostTheirSystemMessages() throws Throwable
   {
      MessagePump pump = new MessagePump();
      pump.open();
      run("h8 snmp", null);
      // The trap message carries the device's community name, the expanded "alarm 2", and type
      // string. The set message below has no community name and uses the Type given in its action.
      Json trap = awaitMessage(pump, 3001, null);
      assertEquals("{\"host\":\"10.0.0.5\",\"port\":162,\"oid\":\"1.3.6.1.4.1.53\",\"community-name\":\"public\",\"value\":\"alarm 2\",\"type\":\"string\"}", trap.toString());
      Json set = awaitMessage(pump, 3002, null);
      assertEquals("{\"host\":\"10.0.0.5\",\"port\":162,\"oid\":\"1.3.6.1.4.1.54\",\"value\":\"5\",\"type\":\"integer\"}", set.toString());
      pump.close();
   }

   @Test
   void projectorAndSoundProcessorsSendTheirCommandBytes() throws Throwable
   {
      run("h8 av", null);
      // Each device opens its own connection to avPeer. The accepts assume the devices connect in
      // action order: NEC, then USL, then Dolby.
      try (Socket nec = avPeer.accept(); Socket usl = avPeer.accept(); Socket dolby = avPeer.accept())
      {
         assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 2}, read(nec, 6));
         // Level 5 is sent as 500. Each read count equals the expected text's length: 39 is 21
         // bytes for the fader line plus 18 for the mute line, and 34 is 16 plus 18 for the two
         // Dolby lines.
         assertEquals("jsd100.sys.fader\t500\rjsd100.sys.mute\t1\r", new String(read(usl, 39)));
         assertEquals("fader_level=70\r\nformat_button=11\r\n", new String(read(dolby, 34)));
      }
   }

   static byte[] receive() throws Exception
   {
      // A datagram longer than 1024 bytes would be cut to fit; copyOf with getLength returns only
      // the bytes received.
      DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
      udpPeer.receive(packet);
      return Arrays.copyOf(packet.getData(), packet.getLength());
   }

   static byte[] read(Socket socket, int count) throws Exception
   {
      // readNBytes blocks until count bytes arrive or the stream ends, so the 5 s timeout bounds a
      // peer that sends too little.
      socket.setSoTimeout(5000);
      return socket.getInputStream().readNBytes(count);
   }
}
