/*
 * Parses name.method(...) and, for bytestohex, turns a byte array held by a referenced variable
 * into a hex string through HexUtils. Method names are matched case-sensitively in both parse and
 * execute, so any other name parses without arguments and executes to null.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.utils.HexUtils;

public class HexUtilsObject extends AbstractObjectCall {

   public HexUtilsObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {
         parser.nextToken ();
         parser.expect (".");
         if (!parser.currentToken ().checkType (TokenType.IDENTIFIER))
            throw new UnexpectedTokenException ("METHOD NAME", parser.currentToken ());
         _fieldOrMethodName = parser.eatToken ().content;
         // Only bytestohex takes an argument list; any other name leaves the parser just after the
         // method name.
         switch (_fieldOrMethodName) {
            case "bytestohex":
               parseArguments (parser);
               break;
         }

      } catch (Exception ex) {
         throw new ScriptParserException ("unable to process ArrayUtils", ex);
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {
      switch (_fieldOrMethodName) {
         case "bytestohex":
            // The first argument must be a ReferenceObject whose value is a byte array; a literal
            // or any other node fails the cast at run time.
            ReferenceObject referenceObject = (ReferenceObject) _arguments.get (0);
            byte[] bytes = (byte[]) referenceObject.execute (scope);
            return HexUtils.bytesToHex (bytes);
      }

      return null;
   }

}
