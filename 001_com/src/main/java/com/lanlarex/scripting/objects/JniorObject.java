/*
 * Exposes read-only unit properties to scripts as name.field, returning the serial number, model,
 * version, IP address, hostname, input count or output count from UnitConfig. Field names are
 * matched without regard to case.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.system.UnitConfig;

public class JniorObject extends AbstractObjectCall {

   public JniorObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {

         // token type 46 introduces member access (object.name)
         if (parser.nextToken ().checkType (TokenType.PERIOD)) {
            if (!parser.nextToken ().checkType (TokenType.IDENTIFIER))
               throw new UnexpectedTokenException ("FIELD OR METHOD NAME", parser.currentToken ());
            // No argument list is parsed, so these are plain fields and a trailing () is left
            // unconsumed.
            _fieldOrMethodName = parser.eatToken ().content;
         }

      } catch (Exception ex) {
         throw new ScriptParserException ("unable to process date", ex);
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {
      scope.isDebug ();

      // Without a dot, or with an unknown field, every test fails and execute falls through to
      // null.
      if ("serialnumber".equalsIgnoreCase (_fieldOrMethodName))
         return UnitConfig.SERIAL_NUMBER;
      else if ("model".equalsIgnoreCase (_fieldOrMethodName))
         return UnitConfig.MODEL;
      else if ("version".equalsIgnoreCase (_fieldOrMethodName))
         return UnitConfig.VERSION;
      else if ("ipaddress".equalsIgnoreCase (_fieldOrMethodName))
         return UnitConfig.getIpAddress ();
      else if ("hostname".equalsIgnoreCase (_fieldOrMethodName))
         return UnitConfig.getHostname ();
      else if ("inputcount".equalsIgnoreCase (_fieldOrMethodName))
         return UnitConfig.getInputCount ();
      else if ("outputcount".equalsIgnoreCase (_fieldOrMethodName))
         return UnitConfig.getOutputCount ();

      return null;
   }

}
