/*
 * Provides lasteventtime, the greater timestamp of the I/O log's most recent input event and most
 * recent output event, plus a static read that reports an output channel's state bit or usage
 * meter. One I/O log instance serves every IoLogObject node and is refreshed on each lasteventtime
 * call.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.IoEvent;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;

public class IoLogObject extends AbstractObjectCall {

   /**
    * Static, so every IoLogObject node refreshes and reads this same log instance.
    */
   private static final Iolog IO_LOG = new Iolog ();

   public IoLogObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {
         Token token = parser.nextToken ();

         // token type 46 introduces member access (object.name)
         if (token.checkType (TokenType.PERIOD)) {
            token = parser.nextToken ();
            if (!token.checkType (TokenType.IDENTIFIER))
               throw new UnexpectedTokenException ("FIELD OR METHOD NAME", parser.currentToken ());
            _fieldOrMethodName = parser.eatToken ().content;
            switch (_fieldOrMethodName) {
               case "lasteventtime":
                  parseArguments (parser);
                  break;
            }
         }

      } catch (Exception ex) {
         throw new ScriptParserException ("unable to process relay output");
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {

      if ("lasteventtime".equalsIgnoreCase (_fieldOrMethodName)) {

         // Refreshing first makes the event queries below see the log's newest entries.
         IO_LOG.refresh ();
         // One event of each kind is requested and element 0 is used, so both arrays must hold at
         // least one event.
         IoEvent[] inputEvents = IO_LOG.getInputEvents (1);
         IoEvent lastInputEvent = inputEvents [0];
         IoEvent[] outputEvents = IO_LOG.getOutputEvents (1);
         IoEvent lastOutputEvent = outputEvents [0];
         // The greater of the two timestamps is returned, whichever kind of event it came from.
         return Math.max (lastInputEvent.timestamp, lastOutputEvent.timestamp);

      }

      return null;
   }

   public static Object read (int channel, String fieldOrMethodName) {
      // The channel is one-based, so channel 3 tests bit 2 of the output state word and yields 0
      // or 1; usage meters list inputs first, so on a unit with 8 inputs output channel 1 reads
      // meter index 8; any other field name throws.
      if ("state".equalsIgnoreCase (fieldOrMethodName))
         return (JANOS.getOutputStates () >> (channel - 1)) & 1;
      else if ("usagemeter".equalsIgnoreCase (fieldOrMethodName))
         return JANOS.getUsageMeter (UnitConfig.getInputCount () + channel - 1);
      else throw new RuntimeException (String.format ("unknown field or method: %s", fieldOrMethodName));
   }
}
