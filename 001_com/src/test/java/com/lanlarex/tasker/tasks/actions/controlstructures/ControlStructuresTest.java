/*
 * Writes a workspace with one task whose Function action runs a list of control actions, loads it,
 * runs the task by name into a fresh Scope and checks the variables left behind. Expected values
 * trace as follows: x = 5 and name = "ab", so the first IfBlock is taken and the second is not. In
 * the IfElseBlock, x < 0 and x == 4 fail and x == 6 || x == 5 picks "elseif2". The While loop
 * stops at 3, the For loop 1..4 sums to 10, and the countdown 3..1 appends "321". The second test
 * checks a countdown to a negative bound under a timeout.
 */
package com.lanlarex.tasker.tasks.actions.controlstructures;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlarex.tasker.tasks.Scope;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.tasks.TaskResult;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A workspace task whose SetVariable, If, IfElse (with ElseIfs), While and For actions use expressions. */
class ControlStructuresTest
{
   static String set(String variable, String expression)
   {
      // The expression is carried in the 'Conditional' param.
      return "{'Type':'Control','Method':'SetVariable','Params':{'Variable':'" + variable + "','Conditional':'" + expression + "'}}";
   }

   /**
    * Single quotes become JSON double quotes. Backticks become escaped quotes, so string literals
    * inside expressions survive as \"a\" in the JSON text.
    */
   static final String WORKSPACE = ("{'Version':'13.0','TaskList':[{'Name':'Branches','Enabled':true,"
         + "'Action':{'Type':'Control','Method':'Function','Params':{'Actions':["
         + set("x", "2 + 3") + "," + set("name", "`a` + `b`") + "," + set("gone", "nosuch") + ","
         + set("caller", "task.caller") + "," + set("started", "task.time") + ","
         + "{'Type':'Control','Method':'IfBlock','Params':{'Conditional':'x > 3 && name == `ab`','Actions':[" + set("ifTaken", "true") + "]}},"
         + "{'Type':'Control','Method':'IfBlock','Params':{'Conditional':'x < 3 && name == `ab`','Actions':[" + set("wrongIf", "true") + "]}},"
         + "{'Type':'Control','Method':'IfElseBlock','Params':{'Conditional':'x < 0','Actions':[" + set("branch", "`if`") + "],"
         + "'ElseActions':[" + set("branch", "`else`") + "]},"
         + "'ElseIfs':[{'Conditional':'x == 4','Actions':[" + set("branch", "`elseif1`") + "]},"
         + "{'Conditional':'x == 6 || x == 5','Actions':[" + set("branch", "`elseif2`") + "]}]},"
         + "{'Type':'Control','Method':'IfElseBlock','Params':{'Conditional':'!(x == 5)','Actions':[" + set("branch2", "`if`") + "],"
         + "'ElseActions':[" + set("branch2", "`else`") + "]}},"
         + set("count", "0") + "," + set("limit", "3") + ","
         + "{'Type':'Control','Method':'WhileLoop','Params':{'Conditional':'count < {{limit}}','Actions':[" + set("count", "count + 1") + "]}},"
         + set("sum", "0") + "," + set("digits", "``") + ","
         + "{'Type':'Control','Method':'ForLoop','Params':{'Variable':'i','From':1,'To':4,'Actions':[" + set("sum", "sum + i") + "]}},"
         + "{'Type':'Control','Method':'ForLoop','Params':{'Variable':'j','From':3,'To':1,'Actions':[" + set("digits", "digits + j") + "]}},"
         + "{'Type':'Other','Method':'ExecScript','Params':{'Script':'y = x * 2'}}"
         + "]}}}]}").replace('\'', '"').replace("`", "\\\"");

   @Test
   void theTaskTakesTheRightBranches(@TempDir Path dir) throws Throwable
   {
      File file = dir.resolve("branches.json").toFile();
      Files.writeString(file.toPath(), WORKSPACE);
      assertTrue(new WorkspaceFile(file).load());

      Scope scope = new Scope();
      long before = System.currentTimeMillis();
      // Lowercase lookups such as "branches" and later "iftaken" find the mixed-case names
      // Branches and ifTaken.
      assertEquals(TaskResult.SUCCESS, TaskCollection.GLOBAL.getByTaskName("branches").execute("unit test", scope));

      assertEquals(5, scope.getVariable("x"));
      assertEquals("ab", scope.getVariable("name"));
      // nosuch resolves to nothing. The variable stays unset and the task still succeeds.
      assertFalse(scope.contains("gone"));
      // task.caller is the first argument passed to execute.
      assertEquals("unit test", scope.getVariable("caller"));
      long started = ((Number) scope.getVariable("started")).longValue();
      assertTrue(started >= before && started <= System.currentTimeMillis());
      assertEquals(true, scope.getVariable("iftaken"));
      assertFalse(scope.contains("wrongif"));
      assertEquals("elseif2", scope.getVariable("branch"));
      assertEquals("else", scope.getVariable("branch2"));
      assertEquals(3, scope.getVariable("count"));
      assertEquals(10, scope.getVariable("sum"));
      assertEquals("321", scope.getVariable("digits"));
      // ExecScript sees x from the task's scope: 5 × 2 = 10.
      assertEquals(10, scope.getVariable("y"));
   }

   @Test
   void aForLoopCountsDownToANegativeNumberGivenAsText(@TempDir Path dir) throws Throwable
   {
      File file = dir.resolve("negative.json").toFile();
      // From and To are given as text, '0' and '-2'.
      Files.writeString(file.toPath(), ("{'Version':'13.0','TaskList':[{'Name':'Negative','Enabled':true,'Action':"
         + "{'Type':'Control','Method':'ForLoop','Params':{'Variable':'i','From':'0','To':'-2','Actions':[" + set("last", "i") + "]}}}]}")
         .replace('\'', '"'));
      assertTrue(new WorkspaceFile(file).load());

      Scope scope = new Scope();
      // The timeout makes a loop that never reaches its bound fail instead of hanging the build.
      assertTimeoutPreemptively(Duration.ofSeconds(5), () -> TaskCollection.GLOBAL.getByTaskName("negative").execute("unit test", scope));
      // −2 as the last value shows the countdown 0, −1, −2 includes its end.
      assertEquals(-2, scope.getVariable("last"));
   }
}
