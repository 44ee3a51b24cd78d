/*
 * Runs ModbusHttpPostMain on a daemon thread against a stub modem API, a stub HTTP receiver and an
 * RTU slave reached through a socat pseudo-terminal pair. It drives the program through inputs,
 * registry keys and slave registers. The tests run in @Order and share state: seen collects every
 * received post in arrival order, and later tests search it from an index. Slave values set in one
 * test show up in later expected posts, such as 2=250 and 3=333. Reflection reaches private fields
 * to read the modem token, stop the I/O monitor and force the reboot deadline.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.internalio.IoLogMonitor;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.net.http.server.WebHandlerServer;
import com.dallelor.janoslib.system.Application;
import com.dallelor.multitech.MultitechAPI;
import com.dallelor.system.JANOS;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubs.modbus.ModbusSlave;
import stubs.modbus.MultitechModem;
import stubs.modbus.PostReceiver;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

// The program as started from the command line: registry file, modem API, receiver, and an RTU slave on the AUX pty.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModbusHttpPostMainTest {
    /**
     * Registry prefix of every key the program reads; start prepends it to each non-empty registry
     * line, and setUrls uses it too.
     */
    static final String R = "AppData/ModbusRtuSaintApi/";
    /**
     * File holding the posts that failed; it is deleted before start so that only this run's
     * failures appear in it.
     */
    static final Path BUFFER = Path.of("/flash/h2/modbus-buffer.dat");
    /**
     * All posts received so far, in order; post appends to it, so an index it returned once stays
     * valid for later searches.
     */
    static final List<String> seen = new ArrayList<>();
    /**
     * Everything written to System.err while the tee installed by start is in place; the reboot
     * test clears and searches it.
     */
    static final StringBuffer syslog = new StringBuffer();
    @TempDir
    static Path dir;
    static Process socat;
    static ModbusSlave slave;
    static MultitechModem modem;
    static PostReceiver rx;
    static Thread main;
    /**
     * The error stream in place before start, kept so the tee can forward to it and stop can
     * restore it.
     */
    static PrintStream err = System.err;
    /**
     * Port of the local /cmd server; it stays 0 until get first starts the server.
     */
    static int web;

    @BeforeAll
    static void start() throws Exception {
        modem = new MultitechModem(0, "admin", "se&cret", "10.20.30.40", "5720.7975 N", "11135.5030 W");
        modem.linkUp = false;
        rx = new PostReceiver(0);
        // The program opens dir/aux and the slave answers on dir/slave; waitFor blocks until socat
        // has created the link, since the slave cannot open it sooner.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("aux"), "pty,raw,echo=0,link=" + dir.resolve("slave")).start();
        waitFor(() -> Files.exists(dir.resolve("slave")), 5000);
        // registers 0-3 Holding, 4-6 readings (speed, direction, other)
        slave = new ModbusSlave(dir.resolve("slave").toString(), 1, false, 100, 200, 300, 400, 5, 45, 0);
        // Each range is count,type,address,first index. Holding posts 400001-400004 as 1-4 and
        // readings posts 400005-400007 as 20-22. Inputs reads one int over two registers as 50, so
        // 100 and 200 become 100*65536+200 = 6553800. The regex inserts R before each non-empty
        // line; the trailing empty string only ends the text with a newline.
        Files.writeString(dir.resolve("registry"), String.join("\n", "ModemIP = 127.0.0.1:" + modem.server.getAddress().getPort(),
                "ModemUsername = admin", "ModemPassword = se&cret", "SlaveId = SITE01", "HeartbeatIntervalInMinutes = 1",
                "HeartbeatData = Holding", "Modbus/Port = aux", "Modbus/SlaveId = 1", "ModbusRanges/Holding = 4,short,400001,1",
                "ModbusRanges/readings = 3,short,400005,20", "ModbusRanges/Inputs = 1,int,300001,50", "ModbusRanges/Coils = 1,byte,000001,40",
                "ModbusRanges/DigitalInputs = 00000001,10", "Debounce/Input1 = 1", "Timers/1 = Holding, readings, Inputs, Coils",
                "WindReport/Enabled = true", "WindReport/TriggerValue = 10", "WindReport/ReportIntervalInMinutes = 0.05",
                "WindReport/Speed/ValueIndex = 1", "WindReport/Direction/ValueIndex = 2", "WindReport/Speed/ReportValueIndex = 30",
                "WindReport/Direction/ReportValueIndex = 31", "BatteryInput = 2", "BatteryOutput = 2", "BatteryOutputDelaySeconds = 2", "")
                .replaceAll("(?m)^(?=.)", R));
        // Both properties must be set before main starts, since the program reads the registry and
        // opens the AUX port from them.
        System.setProperty("jnior.registry", dir.resolve("registry").toString());
        System.setProperty("jnior.aux", dir.resolve("aux").toString());
        setUrls(rx.server.getAddress().getPort());
        Files.deleteIfExists(BUFFER);
        // Tees every byte written to System.err into syslog while still printing it to the
        // console.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                syslog.append((char) b);
            }
        }, true));
        new AssemblyInfo(); // names the logs that ModbusHttpPostMain opens before main runs
        // main blocks, so it runs on its own daemon thread that the JVM does not wait for; an
        // interrupt ends it quietly through the empty catch.
        main = new Thread(() -> {
            try {
                ModbusHttpPostMain.main(new String[0]);
            } catch (InterruptedException ex) {
            }
        });
        main.setDaemon(true);
        main.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // the program stays in this JVM: keep it from acting on the I/O of later tests
        Field f = IoLogMonitor.class.getDeclaredField("_thread");
        // The IoLogMonitor thread of the program's shared instance is private, so it is reached
        // and interrupted by reflection.
        f.setAccessible(true);
        ((Thread) f.get(ModbusHttpPostMain.IO_LOG_MONITOR)).interrupt();
        main.interrupt();
        // Turns off the input and the relay at index 1, which the battery test left on.
        JANOS.setPhysicalInput(1, false);
        JANOS.setOutputRelay(1, false);
        System.setErr(err);
        // Kills socat and waits for it to exit, so the pty links are gone before the temporary
        // folder is deleted.
        socat.destroy();
        socat.onExit().join();
    }

    /**
     * Points both value URLs and both GPS URLs at one port. Tests call it with a closed port to
     * make every post fail, then with the receiver's port to restore posting.
     */
    static void setUrls(int port) {
        for (String k : new String[] {"URL1", "URL2"})
            JANOS.setRegistryString(R + k, "http://127.0.0.1:" + port + "/saint/jnior_mb_api.php");
        for (String k : new String[] {"GpsURL1", "GpsURL2"})
            JANOS.setRegistryString(R + k, "http://127.0.0.1:" + port + "/saint/jnior_mb_loc_api.php");
    }

    /**
     * Polls the condition every 50 ms and fails with timed out once ms have passed.
     */
    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    // index of the first post received at or after from that contains text
    static int post(String text, int from, long ms) throws InterruptedException {
        // Searches what was already received before waiting, then takes one new post at a time
        // from the receiver queue for the time left; poll returns null at the deadline, which
        // fails the test.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (int i = from; i < seen.size(); i++)
                if (seen.get(i).contains(text))
                    return i;
            String p = rx.posts.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull(p, "no post with " + text);
            seen.add(p);
        }
    }

    // /cmd as the program serves it on 8080, on a free port (8080 may be taken on a shared machine)
    static String get(String path) throws Exception {
        // Started once and then reused. A free port is found by binding a ServerSocket to 0 and
        // closing it, and a WebHandlerServer with the program's CommandWebHandler is started
        // there.
        if (0 == web) {
            try (ServerSocket s = new ServerSocket(0)) {
                web = s.getLocalPort();
            }
            WebHandlerServer server = new WebHandlerServer();
            server.addWebHandler("/cmd", new CommandWebHandler());
            server.start(web);
        }
        return new String(new URL("http://127.0.0.1:" + web + path).openStream().readAllBytes());
    }

    @Test
    @Order(1)
    void startsOnceTheModemReportsThePppLinkUp() throws Exception {
        // With no link reported after 2 s, main must be parked in waitForCellularLink. Raising
        // linkUp lets init continue, and init is done once it leaves the main thread's stack.
        Thread.sleep(2000);
        assertTrue(Arrays.toString(main.getStackTrace()).contains("waitForCellularLink"));
        modem.linkUp = true;
        waitFor(() -> !Arrays.toString(main.getStackTrace()).contains("ModbusHttpPostMain.init"), 40000);
        // Defaults the program writes during init for keys the registry file does not set, plus
        // the public IP it took from the modem.
        assertEquals("9600", JANOS.getRegistryString(R + "Modbus/BaudRate", null));
        assertEquals("0.005", JANOS.getRegistryString(R + "GpsTolerance", null));
        assertEquals("0", JANOS.getRegistryString("io/outputs/rout2/initialstate", null));
        assertEquals("10.20.30.40", JANOS.getRegistryString(R + "PublicIp", null));
        // logged in with a password holding '&', and the session token stays out of the modem API log
        Field token = MultitechAPI.class.getDeclaredField("_token");
        Field log = MultitechAPI.class.getDeclaredField("_multitechApi");
        token.setAccessible(true);
        log.setAccessible(true);
        ((Logger) log.get(null)).getPrintStream().flush();
        String text = Files.readString(Path.of(new LogOptions(Application.getAppName() + "_MultitechApi.log").getFilePath()));
        assertTrue(text.contains("GET: http://127.0.0.1:" + modem.server.getAddress().getPort() + "/api/login"));
        assertFalse(text.contains((String) token.get(null)));
    }

    @Test
    @Order(2)
    void pollsTheSlaveAndPostsOnlyChangedValues() throws Exception {
        // The first post with the four Holding values; the regex splits out TM, SN and CX.
        String p = seen.get(post("VL={1=100, 2=200, 3=300, 4=400}", 0, 10000));
        Matcher m = Pattern.compile("/saint/jnior_mb_api.php TM=(\\d+)&SN=(\\d+)&SI=SITE01&IP=10.20.30.40&VL=\\{.*}&CX=(\\d+)").matcher(p);
        assertTrue(m.matches(), p);
        String sn = m.group(2);
        assertEquals(String.valueOf(JANOS.getSerialNumber()), sn);
        // CX is the sum of the first and third serial digits times TM modulo 1000. For example, a
        // serial starting 5, x, 3 with TM ending 421 gives 8*421 = 3368.
        assertEquals((sn.charAt(0) - '0' + sn.charAt(2) - '0') * (Long.parseLong(m.group(1)) % 1000), Long.parseLong(m.group(3)));
        post("VL={50=6553800}", 0, 5000); // input registers 0-1 as an int
        post("VL={40=1}", 0, 5000); // coil 0
        // Only posts after this index count, so a post carrying only 2=250 shows that unchanged
        // values are left out.
        int from = seen.size();
        slave.values[1] = 250;
        post("VL={2=250}", from, 5000);
    }

    @Test
    @Order(3)
    void postsGpsAndAnswersCommands() throws Exception {
        // The modem's 5720.7975 N becomes 57 + 20.7975/60 = 57.346625, and 11135.5030 W becomes
        // -(111 + 35.5030/60) = -111.591716667.
        String p = seen.get(post("jnior_mb_loc_api.php", 0, 10000));
        Matcher m = Pattern.compile("IP=10.20.30.40&LAT=([-.\\d]+)&LON=([-.\\d]+)&CX=").matcher(p);
        assertTrue(m.find(), p);
        assertEquals(57.346625, Double.parseDouble(m.group(1)), 1e-9);
        assertEquals(-111.591716667, Double.parseDouble(m.group(2)), 1e-9);
        int from = seen.size();
        // /cmd?gps posts the position although it has not moved, and /cmd?all returns and posts
        // every Holding value, including 2=250 from the previous test.
        assertTrue(get("/cmd?gps").contains("cmd?gps processed"));
        post("&LAT=57.346625&LON=-111.59171666", from, 5000);
        assertTrue(get("/cmd?all").contains("VL={1=100, 2=250, 3=300, 4=400}"));
        post("VL={1=100, 2=250, 3=300, 4=400}", from, 5000);
        int restarts = modem.restarts.get();
        // The restart command must reach the modem stub exactly once.
        assertTrue(get("/cmd?restart-radio").contains("restart command sent"));
        assertEquals(restarts + 1, modem.restarts.get());
    }

    @Test
    @Order(4)
    void bufferedPostIsSentAfterTheNextGoodPost() throws Exception {
        // A port found free and then closed, so posts to it are refused.
        int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        int restarts = modem.restarts.get();
        setUrls(dead);
        slave.values[2] = 333;
        // The change to 3=333 cannot be posted, so it lands in the buffer file.
        waitFor(() -> Files.exists(BUFFER) && read(BUFFER).contains("VL={3=333}"), 10000);
        assertEquals(restarts + 1, modem.restarts.get()); // 5 failures in a row restart the radio
        setUrls(rx.server.getAddress().getPort());
        int from = seen.size();
        // With the receiver back, a new change posts 4=444; the buffered 3=333 then follows, and
        // the buffer file is emptied.
        slave.values[3] = 444;
        post("VL={4=444}", from, 10000);
        post("VL={3=333}", from, 5000);
        waitFor(() -> read(BUFFER).isEmpty(), 5000);
    }

    static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    @Test
    @Order(5)
    void windReporterPostsTheAveragesWhileTriggered() throws Exception {
        int from = seen.size();
        slave.values[6] = 12; // at or above TriggerValue
        // ReportIntervalInMinutes 0.05 is 3 s. So within 10 s of the first report, a second one
        // with the same averages of the slave's 5 and 45, under indexes 30 and 31, must arrive.
        int first = post("30=5.00, 31=45.00}", from, 10000);
        post("30=5.00, 31=45.00}", first + 1, 10000);
        slave.values[6] = 0;
    }

    @Test
    @Order(6)
    void inputChangePostsAtOnceAndAgainAfterTheDebounce() throws Exception {
        int from = seen.size();
        // Input index 0 is debounced for 1 s. The on edge posts 10=1 at once, while the off edge
        // inside the debounce is held and posted only when it ends, hence more than 500 ms later.
        JANOS.setPhysicalInput(0, true);
        int on = post("VL={10=1}", from, 5000);
        long t = System.currentTimeMillis();
        JANOS.setPhysicalInput(0, false); // within the 1 s debounce: posted when it ends
        post("VL={10=0}", on, 5000);
        assertTrue(System.currentTimeMillis() - t > 500);
    }

    @Test
    @Order(7)
    void batteryInputSwitchesItsOutput() throws Exception {
        // Turning input index 1 on sets output bit 2 within 2 s. Turning it off clears the bit
        // only after BatteryOutputDelaySeconds = 2, checked here as at least 1.5 s, and turning it
        // on again sets the bit again.
        JANOS.setPhysicalInput(1, true);
        waitFor(() -> 0 != (JANOS.getOutputStates() & 2), 2000);
        long t = System.currentTimeMillis();
        JANOS.setPhysicalInput(1, false);
        waitFor(() -> 0 == (JANOS.getOutputStates() & 2), 5000);
        assertTrue(System.currentTimeMillis() - t >= 1500);
        JANOS.setPhysicalInput(1, true);
        waitFor(() -> 0 != (JANOS.getOutputStates() & 2), 2000);
    }

    @Test
    @Order(8)
    void heartbeatPostsTheRangesHeartbeatDataNames() throws Exception {
        // With HeartbeatIntervalInMinutes = 1 and HeartbeatData = Holding, a post must carry all
        // four Holding values within 70 s. It includes 3=333 and 4=444 from earlier tests, whether
        // or not they changed.
        post("VL={1=100, 2=250, 3=333, 4=444}", seen.size(), 70000);
    }

    @Test
    @Order(9)
    void rebootsTwoHoursAfterTheLastGoodPost() throws Exception {
        // Posts go to a closed port from here on, so no good post can reset the deadline.
        try (ServerSocket s = new ServerSocket(0)) {
            setUrls(s.getLocalPort());
        }
        Field f = PostGateway.class.getDeclaredField("_successfulPostTimeout");
        f.setAccessible(true);
        f.setLong(null, System.currentTimeMillis() - 1); // the last good post was 2 h ago
        // Clears the captured stderr so that only a reboot command issued after the deadline moved
        // is found; the receiver URLs are restored afterwards.
        syslog.setLength(0);
        waitFor(() -> syslog.indexOf("reboot -f") >= 0, 70000);
        setUrls(rx.server.getAddress().getPort());
    }

    // a second copy in its own JVM, started as the README does: no heartbeat, a timer of forced names
    @Test
    @Order(10)
    void timersRunWithoutAHeartbeatAndForceTheirReports() throws Exception {
        // The second copy gets its own registry with the URLs written in,
        // HeartbeatIntervalInMinutes = 0, and a timer listing DigitalInputs and gps, each with a
        // trailing '!'.
        Path registry = dir.resolve("second.registry");
        String url = "http://127.0.0.1:" + rx.server.getAddress().getPort() + "/saint/jnior_mb_";
        Files.writeString(registry, String.join("\n", "ModemIP = 127.0.0.1:" + modem.server.getAddress().getPort(),
                "ModemUsername = admin", "ModemPassword = se&cret", "SlaveId = SECOND", "HeartbeatIntervalInMinutes = 0",
                "URL1 = " + url + "api.php", "URL2 = " + url + "api.php", "GpsURL1 = " + url + "loc_api.php", "GpsURL2 = " + url + "loc_api.php",
                "ModbusRanges/DigitalInputs = 00000001,10", "Timers/2 = DigitalInputs!, gps!", "").replaceAll("(?m)^(?=.)", R));
        // Uses the same java binary, JVM arguments and class path as this test; the copy's tmpdir
        // is the temporary folder, and its output goes to second.log.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "-Djnior.registry=" + registry,
                "-Djava.io.tmpdir=" + dir, "com.dallelor.modbushttppost.ModbusHttpPostMain"));
        Process second = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("second.log").toFile()).start();
        try {
            int from = seen.size();
            // Input 1 is off, so a post of 10=0 shows that the timer reports an unchanged value.
            // Two GPS posts in a row from SECOND show the same for gps.
            post("SI=SECOND&IP=10.20.30.40&VL={10=0}", from, 20000);
            post("SI=SECOND&IP=10.20.30.40&LAT=", post("SI=SECOND&IP=10.20.30.40&LAT=", from, 10000) + 1, 5000);
        } finally {
            // Destroyed in finally, so a failed search does not leave the copy running.
            second.destroy();
            second.onExit().join();
        }
    }

    // a receiver that answers only the posts holding accept, and drops the others unanswered
    static HttpServer picky(String accept, List<String> bodies) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes());
            bodies.add(body);
            if (body.contains(accept)) {
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("OK".getBytes());
            }
            // Without sendResponseHeaders the exchange closes with no response, so the program
            // sees a failed post.
            ex.close();
        });
        s.start();
        return s;
    }

    static long count(List<String> bodies, String text) {
        return bodies.stream().filter(b -> b.contains(text)).count();
    }

    // a good post, then the resend of the buffered posts fails: they stay buffered (values, then wind reports)
    @Test
    @Order(11)
    void aFailedResendKeepsTheBufferedPosts() throws Exception {
        // A good post first, then time for any buffered resend, so that the buffer file is empty
        // before the test fills it.
        slave.values[0] = 777;
        post("VL={1=777", seen.size(), 10000);
        Thread.sleep(1000);
        waitFor(() -> read(BUFFER).isEmpty(), 5000);
        List<String> bodies = new CopyOnWriteArrayList<>();
        // This receiver accepts only the post that puts register 1 back to 100; the two entries
        // enqueued next are then resent to it and dropped.
        HttpServer values = picky("VL={1=100", bodies);
        setUrls(values.getAddress().getPort());
        ModbusPostBuffer.enqueue("TM=1&SI=BUFFERED-A");
        ModbusPostBuffer.enqueue("TM=2&SI=BUFFERED-B");
        slave.values[0] = 100;
        waitFor(() -> 0 < count(bodies, "BUFFERED-A"), 10000);
        Thread.sleep(1500); // its tries on both URLs
        // Both entries must still be at the head of the file, in their order, after the failed
        // resend on both URLs.
        assertTrue(read(BUFFER).startsWith("TM=1&SI=BUFFERED-A\r\nTM=2&SI=BUFFERED-B"), read(BUFFER));
        values.stop(0);
        // Now only wind reports are accepted. A wind report is the good post this time, and the
        // buffered entries must again survive the failed resend that follows it.
        HttpServer wind = picky(", 30=", bodies);
        setUrls(wind.getAddress().getPort());
        long tries = count(bodies, "BUFFERED-A");
        slave.values[6] = 12;
        // Waits until BUFFERED-A has been tried again after the wind report.
        waitFor(() -> tries < count(bodies, "BUFFERED-A"), 15000);
        slave.values[6] = 0;
        Thread.sleep(1500);
        assertTrue(read(BUFFER).startsWith("TM=1&SI=BUFFERED-A\r\nTM=2&SI=BUFFERED-B"), read(BUFFER));
        wind.stop(0);
        setUrls(rx.server.getAddress().getPort());
        // With the normal receiver back, the next value change is a good post, and both entries
        // follow it, A before B.
        int from = seen.size();
        slave.values[0] = 101;
        post("SI=BUFFERED-B", post("SI=BUFFERED-A", from, 10000), 5000);
    }

    // a moved position whose post fails is posted at the next poll
    @Test
    @Order(12)
    void aPositionChangeThatFailsToPostIsPostedLater() throws Exception {
        // A separate PostGPSInfo that discards its log output and is driven directly through
        // buildData.
        PostGPSInfo gps = new PostGPSInfo(new PrintWriter(Writer.nullWriter()));
        try (ServerSocket s = new ServerSocket(0)) {
            setUrls(s.getLocalPort());
        }
        JANOS.setRegistryString(R + "GpsTolerance", "0.5"); // 57.346625 is now 57.0: a change
        try {
            // The first build finds the change, but its post fails; the second build, with the
            // receiver back, must still post it.
            gps.buildData(false);
            setUrls(rx.server.getAddress().getPort());
            int from = seen.size();
            gps.buildData(false);
            post("&LAT=57.346625&LON=-111.59171666", from, 5000);
        } finally {
            // Restores the tolerance and the URLs even when the expected post never arrives.
            JANOS.setRegistryString(R + "GpsTolerance", "0.005");
            setUrls(rx.server.getAddress().getPort());
        }
    }

    // with no report interval, a trigger reports once
    @Test
    @Order(13)
    void withoutAReportIntervalTheWindIsReportedOnce() throws Exception {
        // With a negative interval, 4 s, longer than the 3 s interval used before, must bring no
        // further post with index 30 after the first wind report.
        JANOS.setRegistryString(R + "WindReport/ReportIntervalInMinutes", "-1");
        try {
            slave.values[6] = 12;
            int first = post(", 30=", seen.size(), 10000);
            Thread.sleep(4000);
            // Moves the posts still queued at the receiver into seen, so the count covers
            // everything received.
            rx.posts.drainTo(seen);
            assertEquals(0, count(seen.subList(first + 1, seen.size()), ", 30="));
        } finally {
            slave.values[6] = 0;
            JANOS.setRegistryString(R + "WindReport/ReportIntervalInMinutes", "0.05");
        }
    }

    // an input change that fails to post is buffered, as the values are
    @Test
    @Order(14)
    void anInputChangeThatFailsToPostIsBuffered() throws Exception {
        // Posts fail on a closed port, so the change to 10=1 must show up in the buffer file.
        try (ServerSocket s = new ServerSocket(0)) {
            setUrls(s.getLocalPort());
        }
        try {
            JANOS.setPhysicalInput(0, true);
            waitFor(() -> read(BUFFER).contains("VL={10=1}"), 10000);
        } finally {
            JANOS.setPhysicalInput(0, false);
            setUrls(rx.server.getAddress().getPort());
        }
    }
}
