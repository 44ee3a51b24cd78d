/*
 * Exposes digital inputs to scripts in two forms. A channel-less name such as lasteventtime()
 * reports the most recent event across all inputs, while name[n].field or name[n].method() reads
 * one channel. parse records the channel expression, the name and any argument list. execute
 * evaluates the channel, using -1 when none was given, and routes to the shared event log or to
 * JANOS reads. Script channels are 1-based, and the code subtracts one before indexing inputs.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.system.IoEvent;
import com.dallelor.system.Iolog;
import com.dallelor.system.JANOS;

public class DigitalInputObject extends AbstractObjectCall {
    /**
     * A single log shared by every instance. Each refresh and query runs while holding its
     * monitor, so two callers cannot interleave between refresh and read.
     */
    private static final Iolog INPUT_IO_LOG = new Iolog();

    /**
     * Stays null for the channel-less form, which execute maps to channel -1.
     */
    private AbstractNode _channelNode;

    public DigitalInputObject() {

    }

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            Token nextToken = parser.nextToken();
            if (nextToken.checkType(TokenType.PERIOD)) {
                nextToken = parser.nextToken();
                if (false == nextToken.checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
                }
                _fieldOrMethodName = parser.eatToken().content;

                // Only these three names, written in lowercase, have an argument list parsed here;
                // other names are taken bare.
                switch (_fieldOrMethodName) {
                    case "lasteventtime":
                    case "lasteventchannelmask":
                    case "lasteventchannelstates": {
                        parseArguments(parser);
                        break;
                    }
                    default:
                        break;
                }
            } else if (false == nextToken.checkType(TokenType.LBRACKET)) {
                throw new UnexpectedTokenException("[", parser.currentToken());
            } else {
                // we've found the '[' let's pick up the number in the brackets...
                if (false == parser.nextToken().checkType(TokenType.NUMERIC)) {
                    throw new UnexpectedTokenException("NUMBER", parser.currentToken());
                }

                // The first token inside the brackets must be numeric, but it is parsed as a full
                // expression before ']' is required.
                _channelNode = parser.parseExpression();

                parser.expect("]");

                // Now we can pick up the field or method the user wants to get.
                // channel[1].state (field)
                parser.expect(".");
                if (false == parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD NAME", parser.currentToken());
                }
                _fieldOrMethodName = parser.eatToken().content;

                // Parentheses after the name make it a method call and set _isMethod; without them
                // the name is read as a field.
                if (parser.currentToken().checkType(TokenType.LPAREN)) {
                    parseArguments(parser);
                }
            }
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process digital input", ex);
        }

        return this;
    }

    @Override
    public Object execute(Scope scope) {
        // Should be a number, could be an expression that evaluates to a number.
        // No channel node means no specific channel was given.
        Object channelResult = null != _channelNode ? _channelNode.execute(scope) : -1;
        int channel = ((Number) channelResult).intValue();

        // A script channel that itself evaluates to -1 also lands in this branch. Channel-less
        // names other than the three below return null.
        if (-1 == channel) {
            // We're dealing with the most recent event across all inputs here
            if ("lasteventtime".equalsIgnoreCase(_fieldOrMethodName)) {
                IoEvent lastEvent = getLastEvent();
                return (null != lastEvent) ? lastEvent.timestamp : -1L;
            } else if ("lasteventchannelmask".equalsIgnoreCase(_fieldOrMethodName)) {
                IoEvent lastEvent = getLastEvent();
                return (null != lastEvent) ? lastEvent.mask : -1;
            } else if ("lasteventchannelstates".equalsIgnoreCase(_fieldOrMethodName)) {
                IoEvent lastEvent = getLastEvent();
                return (null != lastEvent) ? lastEvent.states : -1;
            }
        } else {
            // We're dealing with fields and methods that involve a specific input channel
            if (false == _isMethod) {
                System.out.println("return read");
                return read(channel, _fieldOrMethodName);
            } else {
                // Each method name selects the edge code passed to the log: 1 for the high and
                // rising names, 0 for the low and falling names, and 2 for lasteventtime. Any
                // other name returns null.
                if ("lasteventhightime".equalsIgnoreCase(_fieldOrMethodName) || "lastrisingtime".equalsIgnoreCase(_fieldOrMethodName)) {
                    return getLastEventTime(channel, 1);
                } else if ("lasteventlowtime".equalsIgnoreCase(_fieldOrMethodName) || "lastfallingtime".equalsIgnoreCase(_fieldOrMethodName)) {
                    return getLastEventTime(channel, 0);
                } else if ("lasteventtime".equalsIgnoreCase(_fieldOrMethodName)) {
                    return getLastEventTime(channel, 2);
                }
            }
        }

        return null;
    }

    /**
     * Refreshes the shared log and asks it for one input event. Returns the first one returned, or
     * null when the array is empty.
     */
    private IoEvent getLastEvent() {
        synchronized (INPUT_IO_LOG) {
            INPUT_IO_LOG.refresh();
            IoEvent[] events = INPUT_IO_LOG.getInputEvents(1);
            System.out.println(String.format("%d events for", events.length));
            return (0 < events.length) ? events[0] : null;
        }
    }

    /**
     * Returns the time of the first transition the log reports for the given channel and edge
     * code, or -1 when it reports none.
     */
    private long getLastEventTime(int channel, int edge) {
        synchronized (INPUT_IO_LOG) {
            INPUT_IO_LOG.refresh();
            // The log is indexed from zero, so script channel 1 is passed as 0.
            long[] events = INPUT_IO_LOG.getInputTransitions(channel - 1, edge, 1);
            System.out.println(String.format("%d %d edge events for channel %d", events.length, edge, channel));
            return (0 < events.length) ? events[0] : -1;
        }
    }

    /**
     * Reads a named field of one 1-based channel directly from JANOS. Names match ignoring case,
     * and any name other than state, counter or usagemeter throws.
     */
    public static Object read(int channel, String fieldOrMethodName) {
        System.out.println("channel = " + channel);
        System.out.println("fieldOrMethodName = " + fieldOrMethodName);
        if ("state".equalsIgnoreCase(fieldOrMethodName)) {
            int inputStates = JANOS.getInputStates();
            // Channel 2 with input states 0b0110 gives (6 >> 1) & 1 = 1, so state is true.
            int stateShiftedAndMasked = ((inputStates >> (channel - 1)) & 0x01);
            boolean state = (0 != stateShiftedAndMasked);
            return state;
        } else if ("counter".equalsIgnoreCase(fieldOrMethodName)) {
            return JANOS.getInputCounter(channel - 1);
        } else if ("usagemeter".equalsIgnoreCase(fieldOrMethodName)) {
            return JANOS.getUsageMeter(channel - 1);
        }

        throw new RuntimeException(String.format("unknown field or method: %s", fieldOrMethodName));
    }
}
