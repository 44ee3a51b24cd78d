/*
 * Starts the whole tasker once in a daemon thread, on ports and a serial link chosen here, and
 * drives it from outside. Setup writes workspace files whose tasks record their caller in the
 * registry, so each test can tell which entry point ran a task by polling that key. All tests
 * share this one running instance and its global task list. Its workspace files are deleted before
 * the start and after the last test, and a file lock keeps other JVMs from using the shared folder
 * at the same time.
 */
package com.lanlarex.tasker;

import com.lanlarex.tasker.tasks.TaskCollection;
import com.dallelor.system.JANOS;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Json;
import java.util.List;
import java.util.stream.Collectors;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// Tasker started as the program does (TaskerMain.main), on the device's /flash/tasker/workspaces, taking
// commands from its four doors: ASCII TCP server, ASCII serial port (socat pty), web routes, message pump.
class TaskerMainTest
{
   /**
    * A fixed device path, not a temp folder, which is why the lock and the deletion of FILES are
    * needed.
    */
   static final File WORKSPACES = Config.TASKER_WORKSPACE_DIRECTORY;
   /**
    * PUMP is opened before the tasker starts, so it also receives the announce posted at startup.
    */
   static final MessagePump PUMP = new MessagePump();
   static Path registry, term;
   static int asciiPort, webPort;
   static Process socat;
   static FileLock lock;
   /**
    * Every workspace file this class writes; the one starting with # is expected not to load.
    */
   static final String[] FILES = {"tmt.json", "#tmt_off.json", "tmt_change.json", "tmt_gone.json", "tmt_add.json", "tmt_cfg.json"};

   // task <name> writes who called it to the registry key TMT/<name>; "TMT Vars" writes the variable who
   static String caller(String name)
   {
      // {{task.caller}} is replaced when the action runs, so the key receives the caller's name,
      // such as "AsciiClient: aux".
      return task(name, action("Other", "RegistryWrite", "'KeyName':'TMT/" + name + "','Value':'{{task.caller}}'"));
   }

   static void workspace(String file, String... tasks) throws IOException
   {
      // Single quotes are turned into double quotes on write, which works because no name or value
      // contains a quote.
      Files.writeString(new File(WORKSPACES, file).toPath(), ("{'Version':'13.0','TaskList':" + list(tasks) + "}").replace('\'', '"'));
   }

   static int freePort() throws IOException
   {
      // Port 0 lets the OS choose a free port, and the socket is closed at once so the tasker can
      // bind it.
      try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
   }

   @BeforeAll
   static void start(@TempDir Path dir) throws Exception
   {
      // the workspaces folder is the machine's: another run of this class (another JVM) waits for this one
      lock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "TaskerMainTest.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
      // Otherwise a killed earlier run's files would load with their old tasks.
      for (String f : FILES)   // left by a run that was killed
         new File(WORKSPACES, f).delete();
      asciiPort = freePort();
      webPort = freePort();
      term = dir.resolve("term");
      // socat links two pseudo-terminals: the tasker opens aux as its serial port, and the test
      // talks through term.
      socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("aux"), "pty,raw,echo=0,link=" + term).start();
      // Waits up to 5 s for socat to create the link.
      for (int i = 0; i < 50 && !Files.exists(term); i++) Thread.sleep(100);
      // The registry file holds both ports and the serial port name before the tasker reads them.
      registry = Files.writeString(dir.resolve("registry.txt"), "AppData/Tasker/AsciiCommandServerPort = " + asciiPort
         + "\nAppData/Tasker/WebServerPort = " + webPort + "\nAppData/Tasker/AsciiCommandSerialPort = aux\n");
      // These properties point the JANOS registry and AUX port at this test's files.
      System.setProperty("jnior.registry", registry.toString());
      System.setProperty("jnior.aux", dir.resolve("aux").toString());
      WORKSPACES.mkdirs();   // the device's flash; Config makes the folders with mkdir
      workspace("tmt.json", caller("TMT Caller"), task("TMT Vars", action("Other", "RegistryWrite", "'KeyName':'TMT/Vars','Value':'{{who}}'")));
      // The # prefix marks a disabled workspace, and TMT Off is expected to be missing from the
      // loaded tasks.
      workspace("#tmt_off.json", caller("TMT Off"));
      workspace("tmt_change.json", caller("TMT Old"));
      workspace("tmt_gone.json", caller("TMT Gone"));
      PUMP.open();
      String tmp = System.getProperty("java.io.tmpdir");
      System.setProperty("java.io.tmpdir", dir.toString());   // the duplicate-instance lock: not another run's
      // The daemon flag keeps the JVM from waiting on the tasker thread when the tests end.
      Thread tasker = new Thread(() -> assertDoesNotThrow(() -> TaskerMain.main(new String[0])));
      tasker.setDaemon(true);
      tasker.start();
      // Polls up to 10 s until the web server answers.
      for (int i = 0; i < 100 && null == get("/getloadedtasks"); i++) Thread.sleep(100);
      // Restored once the web server answers, or after the 10 s poll ends.
      System.setProperty("java.io.tmpdir", tmp);
   }

   @AfterAll
   static void stop() throws IOException
   {
      for (String f : FILES)
         new File(WORKSPACES, f).delete();
      socat.destroy();
      socat.onExit().join();   // socat removes its links before the temp folder is deleted
      PUMP.close();
      lock.channel().close();
   }

   // body of a GET, or "<status>" when it is not 200; null if the server does not answer
   static String get(String path)
   {
      try
      {
         HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + webPort + path).openConnection();
         // The response code is read first, so a non-200 answer returns its code as text, such as
         // "440", instead of a body.
         return 200 != c.getResponseCode() ? "" + c.getResponseCode() : new String(c.getInputStream().readAllBytes()).trim();
      }
      catch (IOException ex)
      {
         // A refused connection during startup gives null, which the start loop waits on.
         return null;
      }
   }

   static String awaitKey(String key, String value) throws InterruptedException
   {
      // Polls up to 5 s and returns the last value read either way, so a failing assertion shows
      // what was there.
      for (int i = 0; i < 50 && !value.equals(JANOS.getRegistryString(key, "")); i++) Thread.sleep(100);
      return JANOS.getRegistryString(key, "");
   }

   static void post(String json)
   {
      SystemMsg msg = new SystemMsg();
      // The same message type the tests read the tasker's answers by.
      msg.type = 2010;
      msg.msg = json.replace('\'', '"').getBytes();
      PUMP.postMessage(msg);
   }

   static List<String> tasks()
   {
      // Reads the task names directly from the global collection, not through the web server.
      return Arrays.stream(TaskCollection.GLOBAL.getTasksArray()).map(t -> t.Name).collect(Collectors.toList());
   }

   @Test
   void startWritesDefaultsMakesFoldersAndLoadsEnabledWorkspaces() throws IOException
   {
      assertTrue(Config.TASKER_LOGGING_DIRECTORY.isDirectory());
      // Startup adds the serial settings default to the registry file, which the test did not
      // write.
      assertTrue(Files.readString(registry).contains("AppData/Tasker/AsciiCommandSerialPortSettings = 9600,8,1,0"));
      assertTrue(tasks().containsAll(List.of("TMT Caller", "TMT Vars")));
      assertFalse(tasks().contains("TMT Off"));
   }

   // one command line per exchange: the answer line
   static String[] exchange(OutputStream out, BufferedReader in, String... lines) throws IOException
   {
      String[] answers = new String[lines.length];
      for (int i = 0; i < lines.length; i++)
      {
         out.write((lines[i] + "\n").getBytes());
         out.flush();
         // readLine blocks until the answer line, bounded by the socket timeout or the preemptive
         // timeout.
         answers[i] = in.readLine();
      }
      return answers;
   }

   static final String[] COMMANDS = {"task.execute TMT Caller", "task.execute Nope", "hello"};
   /**
    * Each answer matches the command at the same index in COMMANDS.
    */
   static final String[] ANSWERS = {"executing \"TMT Caller\"", "task \"Nope\" was not found", "invalid command: hello"};

   @Test
   void asciiCommandServer() throws Exception
   {
      try (Socket s = new Socket("127.0.0.1", asciiPort))
      {
         // A 5 s read timeout makes a missing answer fail the test instead of hanging it.
         s.setSoTimeout(5000);
         assertArrayEquals(ANSWERS, exchange(s.getOutputStream(), new BufferedReader(new InputStreamReader(s.getInputStream())), COMMANDS));
         // A TCP client is named by its address and local port, which the test takes from its own
         // socket.
         assertEquals("AsciiClient: 127.0.0.1:" + s.getLocalPort(), awaitKey("TMT/TMT Caller", "AsciiClient: 127.0.0.1:" + s.getLocalPort()));
      }
   }

   @Test
   void asciiCommandsOnTheSerialPort() throws Exception
   {
      // Both streams open the same term link: writes reach the tasker's aux end, and its answers
      // come back.
      try (OutputStream out = new FileOutputStream(term.toFile()); InputStream in = new FileInputStream(term.toFile()))
      {
         // The timeout is preemptive because a blocking read on the pseudo-terminal has no socket
         // timeout.
         assertArrayEquals(ANSWERS, assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> exchange(out, new BufferedReader(new InputStreamReader(in)), COMMANDS)));
         // A serial caller is named by its port, here aux.
         assertEquals("AsciiClient: aux", awaitKey("TMT/TMT Caller", "AsciiClient: aux"));
      }
   }

   @Test
   void webRoutes()
   {
      assertEquals("executing TMT Caller", get("/executetask?name=TMT%20Caller"));
      // Checked without waiting, so the registry write has happened by the time the route answers.
      assertEquals("TaskExecuteRequestHandler", JANOS.getRegistryString("TMT/TMT Caller", ""));
      // Without a name the route answers with status 440.
      assertEquals("440", get("/executetask"));
      assertTrue(List.of(get("/getloadedtasks").split(",")).containsAll(List.of("TMT Caller", "TMT Vars")));
      // The workspaces array is searched for the entry named tmt.json.
      Json tmt = Arrays.stream((Json[])new Json(get("/gettaskdevices")).get("workspaces"))
         .filter(w -> "tmt.json".equals(w.getString("name"))).findFirst().get();
      assertEquals("13.0", tmt.getString("version"));
      // tmt.json holds TMT Caller and TMT Vars.
      assertEquals(2, ((Json[])tmt.get("tasks")).length);
   }

   // the next status.update with this text
   static void awaitStatus(MessagePump pump, String text)
   {
      while (!text.equals(awaitMessage(pump, 2010, "status.update").getString("StatusMessage")));
   }

   @Test
   void messagePump() throws Exception
   {
      assertEquals(AssemblyInfo.getVersion(), awaitMessage(PUMP, 2010, "announce").getString("Version"));   // posted at start
      // A second pump, opened here, receives the replies to the requests posted next.
      MessagePump pump = new MessagePump();
      pump.open();
      post("{'Message':'announce.request'}");
      assertEquals(AssemblyInfo.getVersion(), awaitMessage(pump, 2010, "announce").getString("Version"));
      post("{'Message':'tasks.get'}");
      assertTrue(awaitMessage(pump, 2010, "tasks.list").toString().contains("\"TMT Vars\""));
      // The message's Variables become scope variables, so {{who}} writes "pump".
      post("{'Message':'task.execute','TaskName':'TMT Vars','Variables':{'who':'pump'}}");
      // awaitStatus skips other status updates until the exact text arrives, and the executing
      // status comes before the finished one.
      awaitStatus(pump, "TaskExecuteHandler is Executing TMT Vars");
      awaitStatus(pump, "TMT Vars finished");
      assertEquals("pump", JANOS.getRegistryString("TMT/Vars", ""));
      pump.close();
      // config.updated: a new file loads now, not at the monitor's next 10 s poll
      workspace("tmt_cfg.json", caller("TMT Cfg"));
      post("{'Message':'config.updated'}");
      // Waits at most 3 s, well under the monitor's period.
      for (int i = 0; i < 30 && !tasks().contains("TMT Cfg"); i++) Thread.sleep(100);
      assertTrue(tasks().contains("TMT Cfg"));
   }

   @Test
   void workspaceFilesAddedChangedRemovedWithinTheMonitorPeriod() throws Exception
   {
      Thread.sleep(1000);   // a later modified time than the loaded one
      workspace("tmt_add.json", caller("TMT Added"));
      workspace("tmt_change.json", caller("TMT Changed"));
      new File(WORKSPACES, "tmt_gone.json").delete();
      List<String> want = List.of("TMT Added", "TMT Changed");
      // Polls up to 12 s until the add, the change and the removal are all seen together.
      for (int i = 0; i < 120 && !(tasks().containsAll(want) && !tasks().contains("TMT Old") && !tasks().contains("TMT Gone")); i++)
         Thread.sleep(100);
      // The supplier builds the current list only when the assertion fails.
      assertTrue(tasks().containsAll(want), tasks()::toString);
      assertFalse(tasks().contains("TMT Old") || tasks().contains("TMT Gone"), tasks()::toString);
   }

   @Test
   void scriptTestRunsAndExits(@TempDir Path dir) throws Exception
   {
      // The child JVM needs this JVM's --patch-module option, and get() fails the test if there is
      // none.
      String patch = ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--patch-module=")).findFirst().get();
      // Its own tmpdir and registry file keep the child clear of the running tasker's lock and
      // registry.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", patch,
         "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + dir, "-Djnior.registry=" + dir.resolve("r.txt"),
         TaskerMain.class.getName(), "-scripttest").redirectErrorStream(true).start();
      // Reading all output before waitFor keeps the child from blocking on a full pipe.
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(0, p.waitFor());
      assertTrue(out.contains("result = true class java.lang.Boolean") && out.contains("string, string"), out);
      assertFalse(out.contains("does not result to"), out);
   }
}
