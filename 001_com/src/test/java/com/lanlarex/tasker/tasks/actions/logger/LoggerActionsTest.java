/*
 * Loads a workspace whose tasks run Logger actions, runs them, and reads back the files they
 * wrote. The first test checks a profile's header, its boot line of nulls, and its schema lines
 * with a formatted timestamp. It also checks that FilesToRetain deletes only the oldest files
 * whose names fit the profile's pattern, and that LogEntry appends expanded text. The second test
 * checks which old files retention counts as the profile's, and that a FileName without a folder
 * is written in the working folder.
 */
package com.lanlarex.tasker.tasks.actions.logger;

import com.lanlarex.tasker.tasks.Scope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// LogProfile (header, null line on boot, expanded Schema with its timestamp, FilesToRetain) and LogEntry.
class LoggerActionsTest
{
   @Test
   void logProfileAndLogEntryWriteTheirLines(@TempDir Path dir) throws Throwable
   {
      // Two old files fit the h8_<date>.csv pattern and one does not. The one that does not is
      // made the oldest of all, so its deletion would show that retention ignored the pattern.
      Path oldest = dir.resolve("h8_20200101.csv"), older = dir.resolve("h8_20200102.csv"), other = dir.resolve("notes_1231.csv");
      long day = 86400000L, now = System.currentTimeMillis();
      for (Path file : List.of(oldest, older, other))
         Files.writeString(file, "old");
      // Once today's file is added, FilesToRetain 2 keeps today's file and the 2-day-old one, so
      // only the 3-day-old file should be deleted.
      oldest.toFile().setLastModified(now - 3 * day);
      older.toFile().setLastModified(now - 2 * day);
      other.toFile().setLastModified(now - 4 * day);
      Path entries = dir.resolve("entries.txt");
      load(dir, "h8logger.json", "'TaskList':" + list(task("h8 log",
            action("Logger", "LogProfile", "'ProfileName':'h8 profile'"),
            action("Logger", "LogEntry", "'FileName':'" + entries + "','Text':'value {{v}}'")))
         + ",'LoggerList':[{'Name':'h8 profile','Enabled':true,'Params':{'FileName':'" + dir + "/h8_{{date(\\'yyyyMMdd\\')}}.csv',"
         + "'Header':'Time, Sum, Value','Schema':'{{1+1}}, {{v}}','FilesToRetain':2,'TimestampFormat':'yyyy-MM-dd HH:mm'}}]");

      // Each run gets a fresh scope, so v is "a" on the first run and "b" on the second, giving
      // the two schema lines after the boot line.
      for (String value : List.of("a", "b"))
      {
         Scope scope = new Scope();
         scope.setVariable("v", value);
         run("h8 log", scope);
      }

      // The name is built the way the profile's date('yyyyMMdd') placeholder expands for today.
      List<String> lines = Files.readAllLines(dir.resolve("h8_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv"));
      assertEquals(4, lines.size(), lines.toString());
      assertEquals("Time, Sum, Value", lines.get(0));
      String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d, ";
      // The boot line comes before the first run's values and has null for every schema field;
      // later lines show {{1+1}} evaluated to 2.
      assertTrue(lines.get(1).matches(stamp + "null, null"), lines.get(1));
      assertTrue(lines.get(2).matches(stamp + "2, a"), lines.get(2));
      assertTrue(lines.get(3).matches(stamp + "2, b"), lines.get(3));
      assertFalse(Files.exists(oldest), "only the 2 newest log files are kept");
      assertTrue(Files.exists(older) && Files.exists(other));
      assertEquals(List.of("value a", "value b"), Files.readAllLines(entries));
   }

   /**
    * Builds one enabled profile that logs {{1+2}} with FilesToRetain 1 and no boot line, so a
    * single run writes one line ending in ", 3".
    */
   static String profile(String name, String fileName)
   {
      return "{'Name':'" + name + "','Enabled':true,'Params':{'FileName':'" + fileName + "','Schema':'{{1+2}}','FilesToRetain':1,'LogNullOnBoot':false}}";
   }

   @Test
   void retentionTakesOnlyTheProfilesFilesAndANameWithoutFolderLogsInTheWorkingFolder(@TempDir Path dir) throws Throwable
   {
      // The ampm files end in "pm" like the pattern's date suffix but lack the h9_ prefix. The
      // serial file has digits where the serial-number placeholder goes. All three are made a day
      // old.
      Path monday = dir.resolve("ampm/monday_pm.csv"), tuesday = dir.resolve("ampm/tuesday_pm.csv"), old = dir.resolve("serial/612345678_20200101.csv");
      long now = System.currentTimeMillis();
      for (Path file : List.of(monday, tuesday, old))
      {
         Files.createDirectories(file.getParent());
         Files.writeString(file, "old");
         file.toFile().setLastModified(now - 86400000L);
      }
      // The path is relative, so the profile writes it in the working folder rather than under
      // dir. The timestamp in the name avoids a clash with an earlier run, and the finally block
      // removes the file because no TempDir owns it.
      Path plain = Path.of("h9plain_" + now + ".csv");
      load(dir, "h9logger.json", "'TaskList':" + list(task("h9 log",
            action("Logger", "LogProfile", "'ProfileName':'h9 ampm'"),
            action("Logger", "LogProfile", "'ProfileName':'h9 serial'"),
            action("Logger", "LogProfile", "'ProfileName':'h9 plain'")))
         + ",'LoggerList':" + list(profile("h9 ampm", dir + "/ampm/h9_{{date(\\'yyyyMMddaa\\')}}.csv"),
            profile("h9 serial", dir + "/serial/{{jnior.serialnumber}}_{{date(\\'yyyyMMdd\\')}}.csv"), profile("h9 plain", plain.toString())));
      try
      {
         run("h9 log", new Scope());
         List<String> lines = Files.readAllLines(plain);
         assertTrue(1 == lines.size() && lines.get(0).endsWith(", 3"), lines.toString());
      }
      finally
      {
         Files.deleteIfExists(plain);
      }
      assertTrue(Files.exists(monday) && Files.exists(tuesday), "files that end in pm are not the profile's");
      assertFalse(Files.exists(old), "a placeholder before the date still finds the older log file");
   }
}
