/*
 * Provides math functions to scripts as math.name(args): abs, pow, sqrt, round, floor, ceil, min,
 * max and random. parse stores the function name and the argument nodes; execute evaluates the
 * arguments and dispatches on the name without regard to case. Most functions parse the string
 * form of each argument as a double, so numeric strings are accepted, while abs and random need
 * Number results. A wrong argument count yields null, except for pow, which throws.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

public class MathObject extends AbstractObjectCall {

   public MathObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {
         if (parser.shouldDebug ())
            System.out.println ("MathObject parser.currentToken() = " + parser.currentToken ());
         parser.nextToken ();
         // token type 46 introduces member access (object.name)
         if (parser.currentToken ().checkType (TokenType.PERIOD)) {
            parser.nextToken ();
            if (!parser.currentToken ().checkType (TokenType.IDENTIFIER))
               throw new UnexpectedTokenException ("FIELD OR METHOD NAME", parser.currentToken ());
            _fieldOrMethodName = parser.eatToken ().content;
            System.out.println ("_fieldOrMethodName = " + _fieldOrMethodName);
            // The switch is case-sensitive, so an uppercase name such as ABS parses no argument
            // list.
            switch (_fieldOrMethodName) {
               case "abs":
               case "pow":
               case "round":
               case "floor":
               case "ceil":
               case "min":
               case "max":
                  case "sqrt":
                  case "random":
                  parseArguments (parser);
                  break;
            }
         } else { // dot notation not used
            // Arguments are parsed but no function name is set, so execute matches nothing and
            // returns null.
            parseArguments (parser);
         }
      } catch (Exception ex) {
         throw new ScriptParserException ("unable to process math object", ex);
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {
      scope.isDebug ();
      System.out.println ("_fieldOrMethodName = " + _fieldOrMethodName);

      if ("abs".equalsIgnoreCase (_fieldOrMethodName)) {
         if (1 == _arguments.size ()) {
            Object arg1 = _arguments.get (0).execute (scope);
            // abs needs a Number result; a string argument fails this cast, unlike with the other
            // functions.
            double number1 = ((Number) arg1).doubleValue ();
            return Math.abs (number1);
         }
      } else if ("pow".equalsIgnoreCase (_fieldOrMethodName)) {
         if (2 == _arguments.size ()) {
            // Going through toString and Double.valueOf accepts Number results and numeric strings
            // alike, so 2 and "2" both become 2.0.
            double number1 = Double.valueOf (_arguments.get (0).execute (scope).toString ());
            double number2 = Double.valueOf (_arguments.get (1).execute (scope).toString ());
            // pow is the only function that throws when the argument count is wrong.
            return Math.pow (number1, number2);
         } else throw new RuntimeException ("math.pow missing argument");
      } else if ("sqrt".equalsIgnoreCase (_fieldOrMethodName)) {
         if (1 == _arguments.size ()) {
            double number1 = Double.valueOf (_arguments.get (0).execute (scope).toString ());
            return Math.sqrt (number1);
         }
      } else if ("round".equalsIgnoreCase (_fieldOrMethodName)) {
         if (1 == _arguments.size ()) {
            double number1 = Double.valueOf (_arguments.get (0).execute (scope).toString ());
            // Math.round on a double returns a long, so round(2.5) gives 3 as a Long, while floor
            // and ceil return doubles.
            return Math.round (number1);
         }
      } else if ("floor".equalsIgnoreCase (_fieldOrMethodName)) {
         if (1 == _arguments.size ()) {
            double number1 = Double.valueOf (_arguments.get (0).execute (scope).toString ());
            return Math.floor (number1);
         }
      } else if ("ceil".equalsIgnoreCase (_fieldOrMethodName)) {
         if (1 == _arguments.size ()) {
            double number1 = Double.valueOf (_arguments.get (0).execute (scope).toString ());
            return Math.ceil (number1);
         }
      } else if ("min".equalsIgnoreCase (_fieldOrMethodName)) {
         if (2 == _arguments.size ()) {
            double number1 = Double.valueOf (_arguments.get (0).execute (scope).toString ());
            double number2 = Double.valueOf (_arguments.get (1).execute (scope).toString ());
            // min and max always return doubles, even for integer arguments: max(2, 3) gives 3.0.
            return Math.min (number1, number2);
         }
      } else if ("max".equalsIgnoreCase (_fieldOrMethodName)) {
         if (2 == _arguments.size ()) {
            double number1 = Double.valueOf (_arguments.get (0).execute (scope).toString ());
            double number2 = Double.valueOf (_arguments.get (1).execute (scope).toString ());
            return Math.max (number1, number2);
         }
      } else if ("random".equalsIgnoreCase (_fieldOrMethodName)) {
            // Bounds default to the Integers 0 and 1; one argument replaces only the upper bound,
            // two replace both, and more than two keep the defaults, which then always give 0.
            Number lowerBound = 0;
            Number upperBound = 1;
            if (0 != _arguments.size ()) {
               if (1 == _arguments.size ()) {
                  System.out.println ("_arguments.get(0) = " + _arguments.get (0) + " " + _arguments.get (0).getClass ());
                  upperBound = (Number) _arguments.get (0).execute (scope);
               } else if (2 == _arguments.size ()) {
                  lowerBound = (Number) _arguments.get (0).execute (scope);
                  upperBound = (Number) _arguments.get (1).execute (scope);
               }
               // When both bounds are Integers the result is truncated to an int below the upper
               // bound, e.g. random(1, 5) with Math.random() = 0.5 gives (int)(1 + 2.0) = 3, and
               // random(10) gives 0 to 9; otherwise a double in [lower, upper) is returned.
               if (lowerBound instanceof Integer && upperBound instanceof Integer)
                  return (int) (lowerBound.intValue () + (Math.random () * (upperBound.intValue () - lowerBound.intValue ())));
                  else return (lowerBound.doubleValue () + (Math.random () * (upperBound.doubleValue () - lowerBound.doubleValue ())));
            } else return Math.random ();
      }

      // Reached for unknown names and for wrong argument counts of every function except pow and
      // random.
      return null;
   }

}
