/*
 * Expands '{{...}}' placeholders in text. The text inside each pair is taken as a scope variable
 * name if the scope has it; otherwise it is parsed and run against the scope by ExpressionEngine.
 * The two-argument replace() repeats passes until the text stops changing, so values that
 * themselves contain placeholders are expanded too.
 */
package com.lanlarex.tasker;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.DeviceNotPresentException;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.logger.AppLog;

public class TextReplacer
{
   public static String replace(String text, final Scope scope)
   {
      // Example: with a = '{{b}}' and b = 5, 'x {{a}}' becomes 'x {{b}}', then 'x 5', and a third
      // pass returning 'x 5' unchanged ends the loop. Failed lookups give the text 'null'.
      String newText = replace(text, scope, "null");
      while(!newText.equals(text))
      {
         text = newText;
         newText = replace(text, scope, "null");
      }

      return newText;
   }

   public static String replace(String text, final Scope scope, final String errorValueString)
   {
      final boolean _debug_ = scope.isDebug();

      if (_debug_) System.out.println("\r\n\r\n");
      if (_debug_) System.out.println(String.format("text replacer: %s", text));

      final StringBuilder sb = new StringBuilder();
      int lastIndex = 0;
      while(text.length() > lastIndex)
      {
         if (_debug_) System.out.println("text remaining: " + text.substring(lastIndex));

         // lastIndex marks the first character not yet copied into sb.
         int doubleLeftBracketPos = text.indexOf("{{", lastIndex);
         if (-1 == doubleLeftBracketPos)
         {
            sb.append(text.substring(lastIndex));
            lastIndex = text.length();
         }
         else
         {
            // The closing pair is the first '}}' after the opening one, so '{{a{{b}}' yields the
            // name 'a{{b'.
            final int doubleRightBracketPos = text.indexOf("}}", doubleLeftBracketPos);
            if (-1 == doubleRightBracketPos)
            {
               // An unclosed '{{' and everything after it is copied as is.
               sb.append(text.substring(lastIndex));
               lastIndex = text.length();
            }
            else
            {
               if (doubleLeftBracketPos != lastIndex)
               {
                  sb.append(text.substring(lastIndex, doubleLeftBracketPos));
               }

               String bindObjectString = text.substring(doubleLeftBracketPos + 2, doubleRightBracketPos);
               if (_debug_) System.out.println("bindObjectString: " + bindObjectString);

               if (_debug_) System.out.println("scope.contains(" + bindObjectString + "): " + scope.contains(bindObjectString));
               if (scope.contains(bindObjectString))
               {
                  final Object variable = scope.getVariable(bindObjectString);
                  // Variable values are appended as they are, without the two-decimal formatting
                  // given to Double expression results.
                  sb.append(variable);
               }
               else
               {
                  try
                  {
                     ExpressionEngine _expressionEngine = new ExpressionEngine();
                     _expressionEngine.parse(bindObjectString);

                     Object resultObject = _expressionEngine.execute(scope);
                     if (_debug_) System.out.println("resultObject = " + resultObject);

                     final String resultObjectString = String.valueOf(resultObject);
                     if (_debug_) System.out.println("resultObjectString = " + resultObjectString);

                     if (null != resultObject)
                     {
                        if (resultObject instanceof Double)
                        {
                           // Doubles get two decimals: 3.14159 becomes '3.14' and 20.0 becomes
                           // '20.00'.
                           sb.append(String.format("%.2f", resultObject));
                        }
                        else
                        {
                           sb.append(resultObject);
                        }
                     }
                     else
                     {
                        sb.append(errorValueString);
                     }
                  }
                  catch(DeviceNotPresentException ex)
                  {
                     AppLog.error(ex.getMessage());
                     // A missing device does not stop the pass: it is logged and the error value
                     // is inserted.
                     sb.append(errorValueString);
                  }
                  catch(Exception ex)
                  {
                     // Any other failure aborts the whole replacement, reporting the full text
                     // being processed.
                     throw new RuntimeException(String.format("error evaluating %s in text replacer", text), ex);
                  }
               }

               if (_debug_) System.out.println("sb: " + sb.toString());

               // Skips past the '}}' so scanning resumes after this placeholder.
               lastIndex = doubleRightBracketPos + 2;
               if (_debug_) System.out.println("lastIndex = " + lastIndex);
            }
         }

         if (_debug_) System.out.println("text.length(): " + text.length() + ", lastIndex: " + lastIndex);
      }

      return sb.toString();
   }
}
