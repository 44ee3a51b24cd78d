/*
 * Provides int.parse and int.random to scripts, and treats the form without a dot as int.parse
 * with the following arguments. parse converts the string form of its first argument to an
 * Integer. random returns an integer drawn from a range set by zero, one or two arguments.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

public class IntObject extends AbstractObjectCall {

   public IntObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {
         // token type 46 introduces member access (object.name)
         if (parser.nextToken ().checkType (TokenType.PERIOD)) {
            if (!parser.nextToken ().checkType (TokenType.IDENTIFIER))
               throw new UnexpectedTokenException ("FIELD OR METHOD NAME", parser.currentToken ());
            // The name is stored as written; the switch below is case-sensitive, so only lowercase
            // parse and random read an argument list, while execute matches names without regard
            // to case.
            _fieldOrMethodName = parser.eatToken ().content;
            switch (_fieldOrMethodName) {
               case "parse":
                  parseArguments (parser);
                  break;
                  case "random":
                     parseArguments (parser);
                     break;
            }
         } else { // dot notation not used; "parse" is assumed
            _fieldOrMethodName = "parse";
            parseArguments (parser);
         }
      } catch (Exception ex) {
         throw new ScriptParserException ("unable to process date", ex);
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {
      scope.isDebug ();

      if ("parse".equalsIgnoreCase (_fieldOrMethodName)) {

            try {
               AbstractNode firstArgument = _arguments.get (0);
               String valueString = firstArgument.execute (scope).toString ();
               System.out.println ("int.parse argument0 = " + valueString);
               // Integer.valueOf rejects decimals, so 3.5 fails and is reported as a
               // RuntimeException that does not carry the cause.
               return Integer.valueOf (valueString);

            } catch (Exception ex) {
               throw new RuntimeException ("Unable to parse value");
            }
      } else if ("random".equalsIgnoreCase (_fieldOrMethodName)) {
            // With no arguments the range is [0, 1), so the result is always 0; one argument sets
            // the upper bound, two set both, and more than two leave the default range.
            int lowerBound = 0;
            int upperBound = 1;
            if (0 != _arguments.size ()) {
               if (1 == _arguments.size ()) {
                  upperBound = Integer.parseInt (_arguments.get (0).execute (scope).toString ());
               } else if (2 == _arguments.size ()) {
                  lowerBound = Integer.parseInt (_arguments.get (0).execute (scope).toString ());
                  upperBound = Integer.parseInt (_arguments.get (1).execute (scope).toString ());
               }
            }
         // The scaled value is truncated toward zero, so the upper bound is excluded: random(1, 5)
         // yields 1 to 4, e.g. Math.random() = 0.9 gives (int)(1 + 3.6) = 4.
         return (int) (lowerBound + (Math.random () * (upperBound - lowerBound)));
      }

      return null;
   }

}
