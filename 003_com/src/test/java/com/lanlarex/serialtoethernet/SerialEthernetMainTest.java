/*
 * Runs SerialEthernetMain end to end. The registry file sits in a temp folder, and the serial
 * ports are named through the jnior.aux and jnior.com properties and point at socat
 * pseudo-terminals. TCP sockets stay on loopback. Each test sets keys under
 * AppData/SerialToEthernet, starts init() on a daemon thread, and waits for a given log line dated
 * at or after its start. It then moves bytes between the pty peer and a socket. Keys are cleared
 * before each test, and the socat processes run until all tests end.
 */
package com.lanlarex.serialtoethernet;

import static org.junit.jupiter.api.Assertions.*;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.system.Application;
import com.dallelor.system.JANOS;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// The serial ports are socat pseudo-terminals: the program opens one end, the test talks at the other.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SerialEthernetMainTest {
    /**
     * R is the folder the program reads. OLD is the folder whose keys the program is expected to
     * move into R and then empty.
     */
    static final String R = "AppData/SerialToEthernet/", OLD = "AppData/TCP_to_Serial/";
    @TempDir static Path dir;
    /**
     * Every socat started, so end() can stop them all; the list size also numbers each new pair of
     * links.
     */
    static final List<Process> SOCAT = new ArrayList<>();
    /**
     * The same path the program logs to, built from LogOptions and the app name.
     */
    static String log;

    @BeforeAll
    static void init() {
        // Set before Application.init, so the registry file lives in the temp folder that a later
        // test reads back.
        System.setProperty("jnior.registry", dir.resolve("registry").toString());
        Application.init(new AssemblyInfo());
        log = new LogOptions(Application.getAppName() + ".log").getFilePath();
    }

    @AfterAll
    static void end() {
        // destroy only signals each process; the next line waits for them to exit.
        SOCAT.forEach(Process::destroy);
        SOCAT.forEach(p -> p.onExit().join());   // socat removes its links before the temp folder is deleted
        // Cleared so these properties do not reach other test classes in the same JVM.
        for (String property : new String[] { "jnior.registry", "jnior.aux", "jnior.com" })
            System.clearProperty(property);
    }

    @BeforeEach
    void clearKeys() {
        // Every key of both folders is set to null, so one test's settings do not carry into the
        // next.
        for (String folder : new String[] { R, OLD })
            for (String key : JANOS.getRegistryList(folder))
                JANOS.setRegistryString(folder + key, null);
    }

    // a pseudo-terminal pair; the program's port property names one end, the other end is returned
    static Path pty(String property) throws Exception {
        // SOCAT.size() is read before the add below, giving pty0, pty1 and so on, one new pair per
        // call.
        Path end = dir.resolve("pty" + SOCAT.size()), peer = dir.resolve("pty" + SOCAT.size() + "-peer");
        // raw with echo=0 passes bytes unchanged and does not echo them back to the writer.
        SOCAT.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + peer).start());
        // socat makes its links only after it has started, so this polls until both exist.
        while (!Files.exists(end) || !Files.exists(peer))
            Thread.sleep(20);
        // A later pty() call with the same property points the program at the newer end.
        System.setProperty(property, end.toString());
        return peer;
    }

    // sets the keys, starts the program's init on a daemon thread, waits for the log line
    static Thread start(String logLine, String... keysAndValues) throws Exception {
        // Arguments come as key, value pairs.
        for (int i = 0; i < keysAndValues.length; i += 2)
            JANOS.setRegistryString(keysAndValues[i], keysAndValues[i + 1]);
        // Taken before init starts, so log lines left by earlier tests do not count.
        long since = System.currentTimeMillis();
        Thread thread = new Thread(() -> {
            try {
                new SerialEthernetMain().init();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        // No limit here: the class @Timeout of 30 seconds ends a test whose line never appears.
        while (!logged(logLine, since))
            Thread.sleep(100);
        return thread;
    }

    // a "DATE, text" line of the program's log holding text, dated since then or later
    static boolean logged(String text, long since) throws Exception {
        try {
            // A line matches if it holds the text and the date before its first comma is at or
            // after since.
            for (String line : Files.readAllLines(Paths.get(log)))
                if (line.contains(text) && FileLog.LogDateFormat.parse(line.substring(0, line.indexOf(','))).getTime() >= since)
                    return true;
        } catch (IOException ex) {
            // not there yet, or being split into its .bak half
        }
        return false;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed before returning, so the
        // program can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Socket connect(int port) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        // A 5 second read timeout makes a missing reply fail the test instead of hanging it.
        s.setSoTimeout(5000);
        return s;
    }

    static String read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully blocks until n bytes arrive, and throws EOFException if the stream ends first.
        new DataInputStream(in).readFully(b); // (a pty cannot seek, as FileInputStream.readNBytes does)
        return new String(b);
    }

    @Test
    void serialBytesReachTheTcpClient() throws Exception {
        // Only TcpPort is set, so the program serves on that port and uses the aux port for
        // serial.
        Path peer = pty("jnior.aux");
        int port = freePort();
        start("Listen for serial data", R + "TcpPort", "" + port);
        try (Socket client = connect(port); OutputStream serial = new FileOutputStream(peer.toFile());
                InputStream serialIn = new FileInputStream(peer.toFile())) {
            client.getOutputStream().write("hi".getBytes()); // the bridge now holds this client
            // The client's first bytes must reach serial before serial data can go back to it.
            assertEquals("hi", read(serialIn, 2));
            serial.write("hello\r\n".getBytes());
            assertEquals("hello\r\n", read(client.getInputStream(), 7));
        }
    }

    @Test
    void clientBytesReachSerialWithRtsAroundEachWrite() throws Exception {
        Path peer = pty("jnior.aux");
        int port = freePort();
        start("Listen for serial data", R + "TcpPort", "" + port, R + "UseRTSLine", "true");
        // Cleared after start, so it holds only this test's port calls.
        AUXSerialPort.HISTORY.clear();
        try (Socket client = connect(port); InputStream serialIn = new FileInputStream(peer.toFile())) {
            client.getOutputStream().write("abc".getBytes());
            assertEquals("abc", read(serialIn, 3));
            // The program records the history on its own thread after the bytes reach serial, so
            // this waits for all three entries.
            while (AUXSerialPort.HISTORY.size() < 3)
                Thread.sleep(10);
            // RTS is raised, the 3 bytes are written, then RTS is dropped.
            assertEquals(List.of("rts on", "write 3", "rts off"), AUXSerialPort.HISTORY);
        }
    }

    @Test
    void maintainConnectionFalseClosesAfterEachChunk() throws Exception {
        Path peer = pty("jnior.aux");
        int port = freePort();
        start("Listen for serial data", R + "TcpPort", "" + port, R + "MaintainConnection", "false");
        try (Socket client = connect(port); OutputStream serial = new FileOutputStream(peer.toFile());
                InputStream serialIn = new FileInputStream(peer.toFile())) {
            client.getOutputStream().write("hi".getBytes());
            assertEquals("hi", read(serialIn, 2));
            serial.write("x".getBytes());
            assertEquals("x", read(client.getInputStream(), 1));
            // -1 means the program closed the socket after forwarding that one chunk.
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    void hostAddressSendsSerialBytesToTheHostAndBack() throws Exception {
        Path peer = pty("jnior.aux");
        // With HostAddress set, the program connects out to this loopback server instead of
        // listening.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                OutputStream serial = new FileOutputStream(peer.toFile()); InputStream serialIn = new FileInputStream(peer.toFile())) {
            // Started inside the try, so the host is already listening when the program connects.
            start("Listen for serial data", R + "HostAddress", "127.0.0.1", R + "TcpPort", "" + host.getLocalPort());
            // Written before accept(); the pty holds the bytes until the program reads them.
            serial.write("data".getBytes());
            try (Socket s = host.accept()) {
                assertEquals("data", read(s.getInputStream(), 4));
                s.getOutputStream().write("back".getBytes());
                assertEquals("back", read(serialIn, 4));
            }
        }
    }

    @Test
    void rs232UsesTheComPort() throws Exception {
        // SerialPort rs232 makes the program use the port named by jnior.com.
        Path peer = pty("jnior.com");
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                OutputStream serial = new FileOutputStream(peer.toFile())) {
            start("Listen for serial data", R + "SerialPort", "rs232", R + "HostAddress", "127.0.0.1",
                    R + "TcpPort", "" + host.getLocalPort());
            serial.write("com".getBytes());
            try (Socket s = host.accept()) {
                assertEquals("com", read(s.getInputStream(), 3));
            }
        }
    }

    @Test
    void anUnknownPortNameIsLoggedAndTheProgramGoesOn() throws Exception {
        // The log line shows the bad name was reported, and the thread is checked to be still
        // running after that.
        Thread program = start("** Error getting serial port", R + "SerialPort", "xyz", R + "TcpPort", "" + freePort());
        assertTrue(program.isAlive());
    }

    @Test
    void startWritesTheDefaultsAndMovesTheOldKeysAndLogs() throws Exception {
        pty("jnior.aux");
        int port = freePort();
        // The old log files the program is expected to take over as its own log and .bak.
        Path oldLog = Paths.get("/tcp_to_serial.log"), oldBak = Paths.get("/tcp_to_serial.log.bak");
        Files.writeString(oldLog, "old log\n");
        Files.writeString(oldBak, "old bak\n");
        // Only old keys are set, so every other value read back below must be a default the
        // program wrote.
        start("Listen for serial data", OLD + "Port", "" + port, OLD + "SerialPort", "aux");
        assertFalse(Files.exists(oldLog) || Files.exists(oldBak));
        // startsWith, because the program appends its own lines after the moved text.
        assertTrue(Files.readString(Paths.get(log)).startsWith("old log\n"));
        assertEquals("old bak\n", Files.readString(Paths.get(log + ".bak")));
        // connect succeeds only if the program listens on the port taken from the old Port key.
        connect(port).close(); // listening on the old Port setting
        assertEquals(0, JANOS.getRegistryList(OLD).length);
        assertEquals("aux", JANOS.getRegistryString(R + "SerialPort", null));
        assertEquals("" + port, JANOS.getRegistryString(R + "TcpPort", null));
        assertEquals("true", JANOS.getRegistryString(R + "MaintainConnection", null));
        assertEquals("false", JANOS.getRegistryString(R + "UseRTSLine", null));
        assertEquals("none", JANOS.getRegistryString(R + "HostAddress", null));
        // The registry file stores each key as "key = value".
        assertTrue(Files.readString(dir.resolve("registry")).contains(R + "TcpPort = " + port));
        JANOS.setRegistryString(R + "TcpPort", "" + (port + 1)); // a later change of the port holds
        // Config.getTcpServerPort must give the new value, not the one read at start.
        assertEquals(port + 1, Config.getTcpServerPort());
    }

    @Test
    void appLogLinesReachTheProgramsLog() throws Exception {
        // nanoTime keeps the marker apart from anything logged earlier.
        String marker = "marker " + System.nanoTime();
        AppLog.info(marker);
        // The ", " prefix matches the text right after a line's date; since 0 accepts any date.
        while (!logged(", " + marker, 0))
            Thread.sleep(100);
    }
}
