/*
 * Parses the same name[channel].field shape as the input object; execution maps a one-based output
 * channel onto a TypeFE module that holds two output channels and reads the named field with an
 * out_ suffix. There is a single read attempt: an IOException is logged and then turned into a
 * RuntimeException naming the module. A module missing from the registry's present list raises
 * DeviceNotPresentException, and unlike the input version this read never returns NaN.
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

public class FourTwentyOutputObject extends AbstractObjectCall {

   private static final DecimalFormat FORMAT = new DecimalFormat("0.00");
   private static final int CHANNELS_PER_MODULE = 2;
   
   private AbstractNode _channelNode;
   
   public FourTwentyOutputObject () {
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
      Object channelResult = _channelNode.execute (scope);
      // The cast unboxes an Integer; a Double or null channel result fails here.
      int channel = (int) channelResult;
      return read (channel, _fieldOrMethodName);
   }

   public static Object read (int channel, String fieldName) {
      try {
         // Two channels per module: channels 1 and 2 map to module index 0, and channel 5 maps to
         // (5-1)/2 = 2.
         int moduleIndex = (channel - 1) / CHANNELS_PER_MODULE;
         TypeFE typeFe = TypeFE.getByIndex (moduleIndex);
         if (null != typeFe) {
            String presentDevicesString = JANOS.getRegistryString ("externals/$present", "");
            if (!presentDevicesString.contains (typeFe.AddressString))
               throw new DeviceNotPresentException (String.format ("TypeFE_%d is not present", moduleIndex + 1));
            else {
               try {
                  typeFe.read ();
                  // Channel 5 gives ((5-1)%2)+1 = 1, the first output on its module.
                  int localChannel = ((channel - 1) % CHANNELS_PER_MODULE) + 1;
                  // fieldName is reassigned here, so the error log below shows the suffixed name,
                  // e.g. valueout_1, when get fails, but still shows the bare name when
                  // typeFe.read fails first.
                  fieldName = String.format ("%sout_%d", fieldName, localChannel);
                  return typeFe.get (fieldName);
               } catch (IOException ex) {
                  AppLog.error (String.format ("error getting 4-20ma %s for output channel %d", fieldName, channel), ex);
               }
            }
         } else throw new DeviceNotPresentException (String.format ("TypeFE_%d is not present", moduleIndex + 1));
         // Reached only after the IOException above has been logged; the message names the
         // one-based module, e.g. TypeFE_3 for module index 2.
         throw new RuntimeException ("Unable to read TypeFE_" + (moduleIndex + 1));
      } catch (IOException ex) {
         // IOExceptions raised outside the inner try reach the caller as an unchecked
         // RuntimeException.
         throw new RuntimeException ("error reading 4-20 output", ex);
      }
   }

}
