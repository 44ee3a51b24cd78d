/*
 * Parses a script expression of the form name[channel].field into a channel expression and a field
 * name, then at execution evaluates the channel and asks Type7E for that field on that channel.
 * parse must run before execute, because execute uses the channel node and field name that parse
 * stores. read is static, so other code can fetch the same value without a parsed node.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.externalio.Type7E;

public class EnvironObject extends AbstractObjectCall {

   /**
    * The expression parsed between the brackets; it stays null if parse never ran, and execute
    * then falls back to channel 0.
    */
   private AbstractNode _channelNode;
   
   public EnvironObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {
         parser.nextToken ();
         parser.expect ("[");
         // Only a numeric token may open the index, though parseExpression may then consume a
         // longer expression that starts with it.
         if (!parser.currentToken ().checkType (TokenType.NUMERIC))
            throw new UnexpectedTokenException ("NUMBER", parser.currentToken ());
         _channelNode = parser.parseExpression ();
         parser.expect ("]");
         parser.expect (".");
         if (!parser.currentToken ().checkType (TokenType.IDENTIFIER))
            throw new UnexpectedTokenException ("FIELD NAME", parser.currentToken ());
         _fieldOrMethodName = parser.eatToken ().content;

      } catch (Exception ex) {
         // Every failure, including the unexpected-token errors above, is wrapped as a
         // ScriptParserException with its cause kept.
         throw new ScriptParserException ("unable to process environ sensor", ex);
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {
      int channel = 0;
      if (null != _channelNode) {
         Object channelResult = _channelNode.execute (scope);
         // The channel result must be a Number; a fractional value is truncated, so 2.7 selects
         // channel 2.
         channel = ((Number) channelResult).intValue ();
      }
      return read (channel, _fieldOrMethodName);
   }

   public static Object read (int channel, String fieldName) {
      return Type7E.get (channel, fieldName);
   }

}
