/*
 * Parses name[channel].field and at execution maps a one-based global input channel onto a TypeFE
 * module and a local channel, four channels per module, then reads the named field from that
 * module. Before reading, the module's address must appear in the registry string of present
 * externals, otherwise a DeviceNotPresentException is thrown. A failed module read is logged and
 * retried, and when every attempt fails the result is Double.NaN.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.DeviceNotPresentException;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.externalio.TypeFE;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.text.DecimalFormat;

public class FourTwentyInputObject extends AbstractObjectCall {

   private static final DecimalFormat FORMAT = new DecimalFormat("0.00");
   private static final int CHANNELS_PER_MODULE = 4;
   private static final int ALLOWED_RETRIES = 2;
   private static final int MAX_FAILED_READS = 6;

   
   private AbstractNode _channelNode;
   private int _failedReadCount = 0;
   
   public FourTwentyInputObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {
         parser.nextToken ();
         parser.expect ("[");
         if (!parser.currentToken ().checkType (TokenType.NUMERIC) && !parser.currentToken ().checkType (TokenType.IDENTIFIER))
            throw new UnexpectedTokenException ("NUMBER | IDENTIFIER", parser.currentToken ());
         _channelNode = parser.parseExpression ();
         System.out.println ("_channelNode = " + _channelNode);
         parser.expect ("]");
         parser.expect (".");
         if (!parser.currentToken ().checkType (TokenType.IDENTIFIER))
            throw new UnexpectedTokenException ("FIELD NAME", parser.currentToken ());
         _fieldOrMethodName = parser.eatToken ().content;
      } catch (Exception ex) {
         throw new ScriptParserException ("unable to process four twenty input object", ex);
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {
      // The channel expression must evaluate to an Integer; the cast unboxes it, so a Double or
      // null result fails here.
      int channel = (int) _channelNode.execute (scope);
      return read (channel, _fieldOrMethodName);
   }

   public static Object read (int channel, String fieldName) {
      try {
         // Channels are one-based: channels 1 to 4 give module index 0, and channel 6 gives
         // (6-1)/4 = 1.
         int moduleIndex = (channel - 1) / CHANNELS_PER_MODULE;
         TypeFE typeFe = TypeFE.getByIndex (moduleIndex);
         if (null != typeFe) {
            // Presence is a plain substring test of the module's address against this registry
            // value.
            String presentDevicesString = JANOS.getRegistryString ("externals/$present", "");
            if (!presentDevicesString.contains (typeFe.AddressString))
               throw new DeviceNotPresentException (String.format ("TypeFE_%d is not present", moduleIndex + 1));
            // one initial read plus ALLOWED_RETRIES retries
            for (int retryCount = 0; ALLOWED_RETRIES >= retryCount; retryCount++) {
               // Only attempts after the first are logged as retries, so three attempts produce at
               // most two retry messages.
               if (0 < retryCount)
                  AppLog.error (String.format ("retrying read for 4-20ma %s for input channel %d", fieldName, channel));
               try {
                  // The module read runs again on every attempt before the field is fetched; an
                  // IOException from it or from get moves on to the next attempt.
                  typeFe.read ();
                  // Maps the global channel to its one-based place on the module, e.g. channel 6
                  // gives ((6-1)%4)+1 = 2.
                  int localChannel = ((channel - 1) % CHANNELS_PER_MODULE) + 1;
                  // The field name gets an in_ suffix and the local channel, so field value on
                  // channel 6 requests valuein_2.
                  return typeFe.get (String.format ("%sin_%d", fieldName, localChannel));
               } catch (IOException ex) {
                  AppLog.error (String.format ("error getting 4-20ma %s for input channel %d", fieldName, channel), ex);
               }
            }
         } else throw new DeviceNotPresentException (String.format ("TypeFE_%d is not present", moduleIndex + 1));
      } catch (IOException ex) {
         // IOExceptions not handled by the retry loop surface as an unchecked RuntimeException, so
         // callers see no checked exception.
         throw new RuntimeException ("error reading 4-20 input", ex);
      }
      // Reached only after all three attempts have failed with an IOException.
      return Double.NaN;
   }
}
