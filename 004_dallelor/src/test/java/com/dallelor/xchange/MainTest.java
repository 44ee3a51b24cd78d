/*
 * Starts XChange's Main once on a daemon thread, with the registry in a temp folder and a free
 * websocket port. It then plays devices on TCP 9100 and browsers using the JDK websocket client.
 * Devices send JSON blocks of source, dest, command and value as CRLF lines or as binary packets.
 * Browsers receive these blocks as text messages, and the commands browsers send are either
 * answered or reach devices as packets. Each browser's first message, from source -1, carries its
 * session id, used as dest to reach only that browser. All tests share one running Main, so each
 * test's devices use their own source names.
 */
package com.dallelor.xchange;

import com.dallelor.system.JANOS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Json;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** XChange as started by Main: devices on TCP 9100, browsers on the websocket port. */
class MainTest
{
	@TempDir
	static Path dir;
	static int wsPort;

	@BeforeAll
	static void start() throws Exception
	{
		// The socket is closed before Main starts, so Main can bind the port.
		try (ServerSocket s = new ServerSocket(0)) { wsPort = s.getLocalPort(); }
		System.setProperty("jnior.registry", dir.resolve("registry.txt").toString());
		// Both properties are set before Main starts, so Main uses this registry and this port.
		System.setProperty("jnior.websocket.port", String.valueOf(wsPort));
		// Main may not return, so it runs on a daemon thread. Ws retries its connection until
		// Main's server answers.
		Thread main = new Thread(() -> Main.main(new String[0]));
		main.setDaemon(true);
		main.start();
	}

	@Test
	void startWritesVersionListensAndSendsSessionId() throws Exception
	{
		Ws ws = new Ws();
		assertEquals("v1.2.0.564", JANOS.getRegistryString("AppData/XChange/Version", ""));
		// The version must also be written through to the registry file.
		assertTrue(Files.readString(dir.resolve("registry.txt")).contains("v1.2.0.564"));
		assertEquals("-1", ws.id.getString("source"));
		assertEquals("id", ws.id.getString("command"));
		assertEquals(ws.sid, ws.id.getString("value"));
		// The session id must be eight fixed hex digits followed by four more.
		assertTrue(ws.sid.matches("7f000001[0-9a-f]{4}"), ws.sid);
		// A device can connect to 9100 as well.
		new Device().close();
	}

	@Test
	void deviceMessagesGoToAllOrToTheirSession() throws Exception
	{
		Ws a = new Ws(), b = new Ws();
		try (Device d = new Device())
		{
			d.send("d3", "", "connect", "Projector");
			assertMsg(a.next("d3"), "connect", "Projector");
			assertMsg(b.next("d3"), "connect", "Projector");
			// dest is given in upper case, so session ids must match without regard to case.
			d.send("d3", a.sid.toUpperCase(), "status", "power=on");
			assertMsg(a.next("d3"), "status", "power=on");
			d.send("d3", "", "update", "input=hdmi");
			assertMsg(b.next("d3"), "update", "input=hdmi");   // b never saw the status
			assertMsg(a.next("d3"), "update", "input=hdmi");
			d.packet("d3", a.sid, "status", "power=off");   // the same blocks in binary "json" packets
			assertMsg(a.next("d3"), "status", "power=off");
			d.packet("d3", "", "update", "input=vga");
			assertMsg(b.next("d3"), "update", "input=vga");
			assertMsg(a.next("d3"), "update", "input=vga");
		}
	}

	@Test
	void aLineEndingInAnExtraCarriageReturnEndsThere() throws Exception
	{
		Ws ws = new Ws();
		try (Device d = new Device())
		{
			// A block ending in an extra CR before CRLF. The next block must still arrive as its
			// own message, in order.
			d.out(block("d6", "", "connect", "Tuner") + "\r\r\n");
			d.send("d6", "", "update", "band=fm");
			assertMsg(ws.next("d6"), "connect", "Tuner");
			assertMsg(ws.next("d6"), "update", "band=fm");
		}
	}

	@Test
	void browserCommandsAreAnsweredOrForwarded() throws Exception
	{
		Ws ws = new Ws();
		try (Device d = new Device(); Device other = new Device())
		{
			d.send("d4", "", "connect", "Amp");
			d.send("d4", "", "macro_names", "on,off");
			d.send("d4", "", "status", "vol=3;mute=0");
			d.send("d4", "", "update", "vol=5");
			other.send("d4b", "", "connect", "Other");
			// Drains d4's four messages; next("d4") skips the other device's connect.
			for (int i = 0; i < 4; i++) ws.next("d4");

			// An empty dest makes get_clients answer with each device's connect, macro names and
			// current status. In that status, vol=5 from the update has replaced vol=3.
			ws.send("", "get_clients", "");
			assertMsg(ws.next("d4"), "connect", "Amp");
			assertMsg(ws.next("d4"), "macro_names", "on,off");
			// The order of the status fields is not fixed, so they are compared as a set.
			assertStatus(ws.next("d4"), "vol=5", "mute=0");

			ws.send("d4", "get_macros", "");
			assertMsg(ws.next("d4"), "macro_names", "on,off");
			ws.send("d4", "get_commands", "");
			assertStatus(ws.next("d4"), "vol=5", "mute=0");

			ws.send("d4", "run_macro", "on");
			assertMsg(d.packet(), "run_macro", "on");
			// dest broadcast sends the macro to every connected device.
			ws.send("broadcast", "run_macro", "off");
			assertMsg(d.packet(), "run_macro", "off");
			assertMsg(other.packet(), "run_macro", "off");
			// A 300-character name is longer than 255, so the packet's u16 length fields need both
			// bytes.
			String longName = "m".repeat(300);
			ws.send("d4", "run_macro", longName);
			assertMsg(d.packet(), "run_macro", longName);
		}
	}

	@Test
	void disconnectIsAnnouncedAndBadLineClosesDevice() throws Exception
	{
		Ws ws = new Ws();
		// Not in a try, because the test closes it partway through.
		Device d = new Device();
		d.send("d5", "", "connect", "Gone");
		ws.next("d5");
		d.close();
		Json gone = ws.next("d5");
		assertMsg(gone, "disconnected", "");
		// The disconnect is addressed to -1.
		assertEquals("-1", gone.getString("dest"));

		try (Device bad = new Device())
		{
			bad.send("d5b", "", "connect", "Bad");
			ws.next("d5b");
			bad.out("this is not json\r\n");
			// -1 means the server closed this device after the line that was not JSON.
			assertEquals(-1, bad.in.read());
			assertMsg(ws.next("d5b"), "disconnected", "");
		}
	}

	static void assertMsg(Json json, String command, String value)
	{
		assertEquals(command, json.getString("command"));
		assertEquals(value, json.getString("value"));
	}

	static void assertStatus(Json json, String... statuses)
	{
		assertEquals("status", json.getString("command"));
		// The value is split on ';' and compared as a set, so field order does not matter.
		assertEquals(Set.of(statuses), Set.of(json.getString("value").split(";")));
	}

	static Json block(String source, String dest, String command, String value)
	{
		Json json = new Json();
		json.put("source", source);
		json.put("dest", dest);
		json.put("command", command);
		json.put("value", value);
		return json;
	}

	/** A device on TCP 9100: CRLF JSON lines out, 0x01 "json" packets in and out. */
	static class Device implements AutoCloseable
	{
		/**
		 * Field initializers run before the constructor body, so the connection is made before the
		 * timeout is set.
		 */
		final Socket socket = new Socket("127.0.0.1", 9100);
		final DataInputStream in = new DataInputStream(socket.getInputStream());

		Device() throws IOException
		{
			socket.setSoTimeout(5000);
		}

		void send(String source, String dest, String command, String value) throws IOException
		{
			out(block(source, dest, command, value) + "\r\n");
		}

		/** 0x01, u16 total length, then "json" and the block, each after its u16 length */
		void packet(String source, String dest, String command, String value) throws IOException
		{
			byte[] json = block(source, dest, command, value).toString().getBytes();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write(1);
			// The total counts both u16 length fields and both bodies: 2 + 4 + 2 + json length, so
			// a 100-byte block gives 108.
			out.writeShort(8 + json.length);
			out.writeShort(4);
			out.writeBytes("json");
			out.writeShort(json.length);
			out.write(json);
		}

		void out(String text) throws IOException
		{
			socket.getOutputStream().write(text.getBytes());
		}

		Json packet() throws IOException
		{
			// read() returns -1 at end of stream, so a closed socket fails here.
			assertEquals(1, in.read());
			int length = in.readUnsignedShort();
			byte[] name = new byte[in.readUnsignedShort()];
			in.readFully(name);
			assertEquals("json", new String(name));
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			// The total is two u16 length fields plus both bodies, the same layout packet(...)
			// writes.
			assertEquals(length, 4 + name.length + value.length);
			return new Json(new String(value));
		}

		public void close() throws IOException
		{
			socket.close();
		}
	}

	/** A browser: the JDK's websocket client; the first message names its session id. */
	static class Ws implements WebSocket.Listener
	{
		/**
		 * Messages arrive on the client's thread; the queue hands them to the test thread.
		 */
		final BlockingQueue<Json> received = new LinkedBlockingQueue<>();
		/**
		 * A message can arrive in several parts; they are joined until the part marked last.
		 */
		final StringBuilder part = new StringBuilder();
		final WebSocket socket;
		final Json id;
		final String sid;

		Ws() throws Exception
		{
			WebSocket s = null;
			// Up to 51 tries, 200 ms apart, because Main may not be listening yet. The fifty-first
			// failure is rethrown.
			for (int i = 0; s == null; i++)
			{
				try
				{
					s = HttpClient.newHttpClient().newWebSocketBuilder()
							.buildAsync(URI.create("ws://127.0.0.1:" + wsPort + "/"), this).get(5, TimeUnit.SECONDS);
				}
				catch (Exception ex)
				{
					if (i == 50) throw ex;
					Thread.sleep(200);
				}
			}
			socket = s;
			// The first message comes from -1, and its dest holds this browser's session id.
			id = next("-1");
			sid = id.getString("dest");
		}

		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
		{
			part.append(data);
			if (last)
			{
				received.add(new Json(part.toString()));
				part.setLength(0);
			}
			// Asks for the next message; without this call no further message would be delivered.
			webSocket.request(1);
			return null;
		}

		/** The next message from that source (others' broadcasts are skipped). */
		Json next(String source) throws InterruptedException
		{
			while (true)
			{
				// Waits up to 5 seconds per message; a timeout gives null, which fails the
				// assertion below.
				Json json = received.poll(5, TimeUnit.SECONDS);
				assertNotNull(json, "no message from " + source);
				if (source.equals(json.getString("source")))
					return json;
			}
		}

		void send(String dest, String command, String value)
		{
			// join() waits until the text is sent, so a test's next step comes after it.
			socket.sendText(block(sid, dest, command, value).toString(), true).join();
		}
	}
}
