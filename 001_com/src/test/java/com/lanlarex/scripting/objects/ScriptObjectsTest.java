/*
 * Exercises the named script objects through the same parse-then-execute path, with one Scope per
 * test holding the variables that serve as arguments. Many calls take variables or expressions
 * rather than literals, to show that arguments are evaluated before the call. The registry, file,
 * relay and input cases check the scripted value against what JANOS, the file system or the test
 * itself reports directly.
 */
package com.lanlarex.scripting.objects;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.nodes.ValueNode;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.JANOS;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The script objects read what they stand for; arguments may be variables. */
class ScriptObjectsTest
{
   /**
    * JUnit makes a new instance for each test method, so each test starts with an empty Scope.
    */
   final Scope scope = new Scope();

   Object eval(String script) throws Exception
   {
      ExpressionEngine engine = new ExpressionEngine();
      engine.parse(script);
      return engine.execute(scope);
   }

   @Test
   void mathIntAndDouble() throws Exception
   {
      scope.setVariable("lo", 5);
      scope.setVariable("text", "42");
      assertEquals(2.0, eval("math.abs(-2)"));
      assertEquals(1024.0, eval("math.pow(2, 10)"));
      // math.round returns a Long, and 2.5 rounds up to 3.
      assertEquals(3L, eval("math.round(2.5)"));
      assertEquals(2.0, eval("math.floor(2.7)"));
      assertEquals(3.0, eval("math.ceil(2.1)"));
      assertEquals(4.0, eval("math.sqrt(16)"));
      // min and max return Double even for whole-number arguments: min(5, 1) gives 1.0.
      assertEquals(1.0, eval("math.min(lo, 1)"));
      assertEquals(5.0, eval("math.max(lo, 1)"));
      double random = (Double) eval("math.random()");
      assertTrue(random >= 0 && random < 1);
      // int("42") parses the text, so adding 1 gives Integer 43.
      assertEquals(43, eval("int(text) + 1"));
      // int.random(5, 6) is expected to give 5 on every run, so 6 is not among its results.
      assertEquals(5, eval("int.random(lo, 6)"));
      assertEquals(5.0, eval("double(\"2.5\") * 2"));
      // With equal bounds the result is that bound: double.random gives 5.0, and math.random with
      // two arguments gives the Integer 5.
      assertEquals(5.0, eval("double.random(lo, lo)"));
      assertEquals(5, eval("math.random(lo, lo)"));
      // lo + 1 is evaluated to 6 before the call.
      assertEquals(6, eval("math.random(lo + 1, lo + 1)"));
   }

   @Test
   void stringObject() throws Exception
   {
      scope.setVariable("pi", 3.14159);
      scope.setVariable("fmt", "0.0");
      scope.setVariable("s", "abc");
      scope.setVariable("bytes", "hi".getBytes());
      // Without a pattern formatdecimal keeps two places, so 3.14159 gives "3.14", and the pattern
      // "0.0" keeps one place.
      assertEquals("3.14", eval("string.formatdecimal(pi)"));
      assertEquals("3.1", eval("string.formatdecimal(pi, fmt)"));
      assertEquals(true, eval("string.equals(s, \"ab\" + \"c\")"));
      assertEquals(false, eval("string.equals(s, \"abd\")"));
      assertEquals(true, eval("string.startswith(s, \"ab\")"));
      scope.setVariable("n", 42);
      // The string functions accept a number: Integer 42 is compared as the text "42".
      assertEquals(true, eval("string.equals(n, \"4\" + \"2\")"));
      assertEquals(true, eval("string.startswith(n, \"4\")"));
      assertEquals("hi", eval("string.frombytes(bytes)"));
   }

   @Test
   void printKeepsItsTextWhenAnArgumentPrints()
   {
      // The inner PrintObject is added directly as an argument node, so outer must join "a",
      // inner's "b" and "c" in order.
      PrintObject inner = new PrintObject(), outer = new PrintObject();
      inner._arguments.add(new ValueNode("b"));
      outer._arguments.add(new ValueNode("a"));
      outer._arguments.add(inner);
      outer._arguments.add(new ValueNode("c"));
      assertEquals("abc", outer.execute(scope));
   }

   @Test
   void dateAndTime() throws Exception
   {
      // A fixed epoch time in milliseconds, so the expected text can be formatted here with
      // SimpleDateFormat in the JVM's default zone.
      long t = 1_700_000_000_000L;
      scope.setVariable("t", t);
      scope.setVariable("fmt", "yyyy-MM-dd HH:mm");
      assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t)), eval("date(fmt, t)"));
      assertEquals(new SimpleDateFormat("yyyy").format(new Date()), eval("date.format(\"yyyy\")"));
      long before = System.currentTimeMillis();
      long now = (Long) eval("date.now()");
      assertTrue(now >= before && now <= System.currentTimeMillis());

      // Today's short day name, in US English and lowercased to match the list, is replaced with
      // xxx; the full list must match today and the list without today must not.
      String today = new SimpleDateFormat("EEE", Locale.US).format(new Date()).toLowerCase();
      scope.setVariable("days", "sun,mon,tue,wed,thu,fri,sat".replace(today, "xxx"));
      assertEquals(true, eval("date.isday(\"sun,mon,tue,wed,thu,fri,sat\")"));
      assertEquals(false, eval("date.isday(days)"));

      scope.setVariable("midnight", "00:00");
      // Against 00:00, isafter is expected true and isbefore false at whatever time the test runs.
      assertEquals(true, eval("time.isafter(midnight)"));
      assertEquals(false, eval("time.isbefore(midnight)"));
   }

   @Test
   void registryAndFile(@TempDir Path dir) throws Exception
   {
      scope.setVariable("key", "AppData/ScriptObjectsTest/Value");
      scope.setVariable("value", "abc");
      // reg.write returns the value written, which is then read back both directly through JANOS
      // and through reg(key).
      assertEquals("abc", eval("reg.write(key, value)"));
      assertEquals("abc", JANOS.getRegistryString("AppData/ScriptObjectsTest/Value", ""));
      assertEquals("abc", eval("reg(key)"));
      // For a missing key the second argument is returned as the default, and it may itself be an
      // expression.
      assertEquals("dflt", eval("registry.read(\"AppData/ScriptObjectsTest/None\", \"d\" + \"flt\")"));

      Path file = Files.writeString(dir.resolve("five.txt"), "12345");
      // The file path is spliced into the script as a string literal, and size gives the byte
      // count as a Long: 5 for "12345".
      assertEquals(5L, eval("file(\"" + file + "\").size"));
   }

   @Test
   void taskJniorAndByteUtilities() throws Exception
   {
      // A dotted name such as task.caller is an ordinary variable name set in the scope.
      scope.setVariable("task.caller", "ascii");
      scope.setVariable("task.time", 1234L);
      assertEquals(true, eval("task.caller == \"ascii\""));
      assertEquals(1234L, eval("task.time"));

      assertEquals(UnitConfig.SERIAL_NUMBER, eval("jnior.serialnumber"));
      assertEquals(UnitConfig.MODEL, eval("jnior.model"));
      assertEquals(true, eval("jnior.inputcount == 8 && jnior.outputcount == 8"));

      byte[] bytes = ByteBuffer.allocate(8).putDouble(1.5).array();
      scope.setVariable("b", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
      scope.setVariable("d", bytes);
      // getshort reads big-endian by default, so bytes 1 and 2 give 0x0102, and a third argument
      // of true reverses them to 0x0201.
      assertEquals((short) 0x0102, eval("arrayutils.getshort(b, 0)"));
      assertEquals((short) 0x0201, eval("arrayutils.getshort(b, 0, true)"));
      // At offset 2, getint reads bytes 3 to 6.
      assertEquals(0x03040506, eval("arrayutils.getint(b, 2)"));
      assertEquals(0x0102030405060708L, eval("arrayutils.getlong(b, 0)"));
      // ByteBuffer writes 1.5 big-endian, and getdouble reads it back in that order.
      assertEquals(1.5, eval("arrayutils.getdouble(d, 0)"));
      assertEquals("0102030405060708", eval("hexutils.bytestohex(b)"));
   }

   @Test
   void inputsAndOutputsWithTheirEventTimes() throws Exception
   {
      // JANOS numbers channels from 0 and the scripts from 1, so channel 6 is rout[7] and din[7];
      // setting it false first makes the next true a rising edge after before.
      JANOS.setOutputRelay(6, false);
      JANOS.setPhysicalInput(6, false);
      scope.setVariable("before", System.currentTimeMillis());
      JANOS.setOutputRelay(6, true);
      JANOS.setPhysicalInput(6, true);
      assertEquals(true, eval("rout[7].state && din[7].state && din[7].counter >= 1"));
      assertEquals(true, eval("rout[7].lasteventhightime() >= before && din[7].lastrisingtime() >= before"));
      // The group-level lasteventtime must match channel 7's, the last channel changed.
      assertEquals(true, eval("rout.lasteventtime() == rout[7].lasteventtime() && din.lasteventtime() == din[7].lasteventtime()"));

      // high is recorded before the falling edge, which must leave it unchanged while
      // lastfallingtime is at least high.
      long high = (Long) eval("rout[7].lasteventhightime()");
      JANOS.setOutputRelay(6, false);
      JANOS.setPhysicalInput(6, false);
      assertEquals(false, eval("rout[7].state || din[7].state"));
      assertTrue((Long) eval("rout[7].lastfallingtime()") >= high);
      assertEquals(high, eval("rout[7].lasteventhightime()"));
   }
}
