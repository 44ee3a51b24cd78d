/*
 * Parses each script with a fresh ExpressionEngine and executes it against a Scope, asserting both
 * the value and its boxed type. Whole-number sums and products stay Integer, while /, %, ^ and
 * unary minus give Double. A Scope keeps assignments from one eval to the next, and $$ names are
 * read from other Scopes.
 */
package com.lanlarex.scripting;

import static org.junit.jupiter.api.Assertions.*;

import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** Arithmetic, comparison, logic, strings and variables, as the actions evaluate them. */
class ExpressionEngineTest
{
   /**
    * Only the Scope carries state from one call to the next.
    */
   static Object eval(String script, Scope scope) throws Exception
   {
      ExpressionEngine engine = new ExpressionEngine();
      engine.parse(script);
      return engine.execute(scope);
   }

   @Test
   void arithmeticFollowsPrecedence() throws Exception
   {
      Scope scope = new Scope();
      assertEquals(7, eval("1+2*3", scope));
      assertEquals(9, eval("(1+2)*3", scope));
      assertEquals(4, eval("10 - 3*2", scope));
      // assertEquals uses equals on the boxed values, so 8.0 also pins the type: 2^3 gives Double,
      // not Integer 8.
      assertEquals(8.0, eval("2^3", scope));
      assertEquals(1.0, eval("10 % 3", scope));
      // There is no integer division: 5 / 2 gives 2.5.
      assertEquals(2.5, eval("5 / 2", scope));
      assertEquals(3.5, eval("1.5 + 2", scope));
   }

   @Test
   void comparisonsBindTighterThanLogic() throws Exception
   {
      Scope scope = new Scope();
      for (String t : new String[] { "5>3 && 2>1", "1==1 && 2==2", "1==2 || 3==3", "1==2 || 2==3 || 3==3",
            "!(1==2)", "1 != 2 && 3 >= 3", "2 <= 1+1", "1+1 == 2", "!0" })
      {
         assertEquals(true, eval(t, scope), t);
      }
      for (String f : new String[] { "5>3 && 2<1", "!true", "1==2 || 3==4", "3 < 2*1", "!(2 > 1)" })
      {
         assertEquals(false, eval(f, scope), f);
      }
   }

   @Test
   void nullEqualsOnlyNullAndNumbersCompareByValue() throws Exception
   {
      Scope scope = new Scope();
      scope.setVariable("five", 5);
      // 5/2 is 2.5, so 5/2*2 is 5, and five == 5.0 holds because numbers compare by value across
      // Integer and Double.
      for (String t : new String[] { "nosuch == null", "five != null", "5/2*2 == 5", "five == 5.0", "5/2 != 2" })
      {
         assertEquals(true, eval(t, scope), t);
      }
      // An unset variable compared with < gives false, not an error.
      for (String f : new String[] { "nosuch != null", "five == null", "null == five", "nosuch < 1", "5/2*2 != 5" })
      {
         assertEquals(false, eval(f, scope), f);
      }
   }

   @Test
   void tokenChecksAnyOfSeveralTypes()
   {
      Token number = new Token(TokenType.NUMERIC, "1", 1, 1);
      // True when the token's type matches any one of the listed types.
      assertTrue(number.checkType(TokenType.STRING, TokenType.NUMERIC));
      assertFalse(number.checkType(TokenType.STRING, TokenType.IDENTIFIER));
   }

   @Test
   void stringsConcatenateAndAssign() throws Exception
   {
      Scope scope = new Scope();
      assertEquals("ab", eval("\"a\"+\"b\"", scope));
      assertEquals("n=5", eval("\"n=\" + 5", scope));
      // Evaluation goes left to right: "door" + "-" is already text, so 5 and then "+" are
      // appended to it, giving "door-5+".
      assertEquals("door-5+", eval("\"door\" + \"-\" + 5 + \"+\"", scope));
      eval("s = \"abc\"", scope);
      assertEquals("abc", scope.getVariable("s"));
      assertEquals(true, eval("s == \"abc\"", scope));
      assertEquals(false, eval("s == \"-\"", scope));
   }

   @Test
   void variablesIgnoreCaseAndGlobalsAreShared() throws Exception
   {
      Scope scope = new Scope();
      scope.setVariable("Count", 5);
      // Count, set from Java, is found as count, and negation gives Double -5.0.
      assertEquals(-5.0, eval("-count", scope));
      assertEquals(10, eval("COUNT * 2", scope));
      eval("$$Shared = 42", scope);
      // The global set through one scope is read, in a different case, from a brand new Scope.
      assertEquals(43, eval("$$shared + 1", new Scope()));
      assertNull(eval("nosuch", scope));
      // Setting a variable to null removes it.
      scope.setVariable("count", null);
      assertFalse(scope.contains("count"));
   }

   @Test
   void scriptTestPrintsItsChecksPassing() throws Exception
   {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintStream out = System.out, err = System.err;
      // Both streams go to one autoflushing buffer, so all output is in it when main returns.
      System.setOut(new PrintStream(buffer, true));
      System.setErr(new PrintStream(buffer, true));
      try
      {
         ScriptTest.main(new String[0]);
      }
      finally
      {
         // Restored in finally so that a failing main does not capture later tests' output.
         System.setOut(out);
         System.setErr(err);
      }
      String text = buffer.toString();
      // ScriptTest prints each result with its class, and both a true and a false Boolean must
      // appear.
      assertTrue(text.contains("result = true class java.lang.Boolean"), text);
      assertTrue(text.contains("result = false class java.lang.Boolean"), text);
      assertFalse(text.contains("does not result"), text);
      assertFalse(text.contains("Exception"), text);
      assertFalse(text.contains("ERROR"), text);
   }
}
