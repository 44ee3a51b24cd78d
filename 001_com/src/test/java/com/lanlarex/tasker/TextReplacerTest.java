/*
 * Checks that TextReplacer evaluates each {{...}} in a string as an expression against a Scope,
 * replaces again while the text keeps changing, and puts an error value ("null" unless another is
 * given) where a value cannot be had.
 */
package com.lanlarex.tasker;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlarex.tasker.tasks.Scope;
import org.junit.jupiter.api.Test;

/** {{expr}} in action text, as the actions replace it. */
class TextReplacerTest
{
   @Test
   void expressionsAndVariablesAreReplaced()
   {
      Scope scope = new Scope();
      scope.setVariable("name", "door");
      scope.setVariable("trigger.state", true);
      scope.setVariable("reading", 21.456);
      assertEquals("open door at 7, state true", TextReplacer.replace("open {{name}} at {{1+2*3}}, state {{trigger.state}}", scope));
      // A computed double is shown rounded to two places (21.456 * 1 gives "21.46"), while the
      // plain variable keeps its full 21.456.
      assertEquals("t=21.46 x=21.456", TextReplacer.replace("t={{reading * 1}} x={{reading}}", scope));
      assertEquals("no braces", TextReplacer.replace("no braces", scope));
   }

   @Test
   void replacementRepeatsUntilNothingChanges()
   {
      Scope scope = new Scope();
      scope.setVariable("name", "door");
      scope.setVariable("inner", "{{name}}");
      scope.setVariable("outer", "[{{inner}}]");
      // outer gives "[{{inner}}]", inner gives "{{name}}", and name gives "door", so three passes
      // are needed.
      assertEquals("say [door]", TextReplacer.replace("say {{outer}}", scope));
      // With an error value given, the text comes back after one pass, with {{inner}} still in it.
      assertEquals("say [{{inner}}]", TextReplacer.replace("say {{outer}}", scope, "null"));
   }

   @Test
   void aValueThatCannotBeHadGivesTheErrorValue()
   {
      Scope scope = new Scope();
      assertEquals("v=null", TextReplacer.replace("v={{nosuch}}", scope));
      assertEquals("v=n/a", TextReplacer.replace("v={{nosuch}}", scope, "n/a"));
      // no 10 V module is present (other classes in this JVM may have set some)
      System.setProperty("jnior.externals", "");
      // vin[1] cannot be read, so the given error value replaces the whole expression.
      assertEquals("v=n/a", TextReplacer.replace("v={{vin[1].value}}", scope, "n/a"));
   }
}
