/*
 * Gives scripts access to relay outputs in two forms. With an index, a field such as state or
 * usagemeter reads one channel, and a method such as lasteventtime() asks the output event log for
 * that channel's last transition. Without an index, lasteventtime(), lasteventchannelmask() and
 * lasteventchannelstates() describe the latest output event across all channels. Every log query
 * goes through one shared Iolog, refreshed and read while holding its lock. Channels are 1-based
 * in scripts and are reduced by one for bit tests, log queries and meter indexes.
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

public class RelayOutputObject extends AbstractObjectCall {

    /**
     * Shared by every instance; both helpers below lock on it so one caller's refresh and read
     * cannot interleave with another's.
     */
    private static final Iolog OUTPUT_IO_LOG = new Iolog();

    /**
     * Null for the unindexed form, which execute treats as channel -1.
     */
    private AbstractNode _channelNode;

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            Token nextToken = parser.nextToken();
            if (nextToken.checkType(TokenType.PERIOD)) {
                nextToken = parser.nextToken();
                if (!nextToken.checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
                }
                /**
                 * If no '[', then we're dealing with a method For example:
                 * rout.lasteventtime() is Ok, but
                 * rout.read() would fall through and result in null
                 */
                _fieldOrMethodName = parser.eatToken().content;
                // Only these three names parse an argument list; any other unindexed name gets no
                // arguments and execute returns null for it.
                switch (_fieldOrMethodName) {
                    case "lasteventtime":
                    case "lasteventchannelmask":
                    case "lasteventchannelstates":
                        parseArguments(parser);
                        break;
                }
            } else {
                if (!nextToken.checkType(TokenType.LBRACKET)) {
                    throw new UnexpectedTokenException("[", parser.currentToken());
                }

                // The channel expression must begin with a number token.
                if (!parser.nextToken().checkType(TokenType.NUMERIC)) {
                    throw new UnexpectedTokenException("NUMBER", parser.currentToken());
                }

                _channelNode = parser.parseExpression();
                parser.expect("]");

                parser.expect(".");
                if (!parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD NAME", parser.currentToken());
                }

                _fieldOrMethodName = parser.eatToken().content;

                // Without parentheses the name is treated as a field such as state; with them,
                // arguments are parsed as for a method such as lasteventtime().
                if (parser.currentToken().checkType(TokenType.LPAREN)) {
                    parseArguments(parser);
                }
            }

            return this;
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process relay output", ex);
        }
    }

    @Override
    public Object execute(Scope scope) {
        // without a channel the call applies to all outputs
        int channel = -1;
        if (null != _channelNode) {
            Object channelResult = _channelNode.execute(scope);
            System.out.println("channelResult.getClass() = " + channelResult.getClass());
            // The index must evaluate to a Number; intValue drops any fraction, so 2.7 becomes
            // channel 2.
            channel = ((Number) channelResult).intValue();
        }
        System.out.println("channel = " + channel);

        // Taken for the unindexed form and also when the index evaluates to -1.
        if (-1 == channel) {
            if ("lasteventtime".equalsIgnoreCase(_fieldOrMethodName)) {
                IoEvent lastEvent = getLastEvent();
                // -1L when the log holds no output event.
                return null != lastEvent ? lastEvent.timestamp : -1L;
            }
            if ("lasteventchannelmask".equalsIgnoreCase(_fieldOrMethodName)) {
                IoEvent lastEvent = getLastEvent();
                return null != lastEvent ? lastEvent.mask : -1;
            }
            if ("lasteventchannelstates".equalsIgnoreCase(_fieldOrMethodName)) {
                IoEvent lastEvent = getLastEvent();
                return null != lastEvent ? lastEvent.states : -1;
            }
        } else {
            // Fields go to read; method names pick the edge code passed to getLastEventTime: 1 for
            // rising or high, 0 for falling or low, 2 for any transition. Other method names
            // return null.
            if (!_isMethod) {
                System.out.println("return read");
                return read(channel, _fieldOrMethodName);
            } else if ("lasteventhightime".equalsIgnoreCase(_fieldOrMethodName)
                    || "lastrisingtime".equalsIgnoreCase(_fieldOrMethodName)) {
                return getLastEventTime(channel, 1);
            } else if ("lasteventlowtime".equalsIgnoreCase(_fieldOrMethodName)
                    || "lastfallingtime".equalsIgnoreCase(_fieldOrMethodName)) {
                return getLastEventTime(channel, 0);
            } else if ("lasteventtime".equalsIgnoreCase(_fieldOrMethodName)) {
                return getLastEventTime(channel, 2);
            }

        }
        return null;
    }

    /**
     * Refreshes the log and takes at most one output event under the lock, returning it or null if
     * there is none.
     */
    private IoEvent getLastEvent() {
        synchronized (OUTPUT_IO_LOG) {
            OUTPUT_IO_LOG.refresh();
            IoEvent[] events = OUTPUT_IO_LOG.getOutputEvents(1);
            System.out.println(String.format("%d events for", events.length));
            return 0 < events.length ? events[0] : null;
        }
    }

    private long getLastEventTime(int channel, int edge) {
        synchronized (OUTPUT_IO_LOG) {
            OUTPUT_IO_LOG.refresh();
            // channel - 1 turns the script's 1-based channel into the log's index;
            // rout[3].lastrisingtime() asks for one transition on index 2 with edge 1, and -1L is
            // returned if none is found.
            long[] eventTimes = OUTPUT_IO_LOG.getOutputTransitions(channel - 1, edge, 1);
            System.out.println(String.format("%d %d edge events", eventTimes.length, edge));
            return 0 < eventTimes.length ? eventTimes[0] : -1L;
        }
    }

    /**
     * Static so SignalProfileObject can read a channel without parsing script text; unknown field
     * names throw.
     */
    public static Object read(int channel, String fieldOrMethodName) {
        if ("state".equalsIgnoreCase(fieldOrMethodName)) {
            // Tests bit channel - 1 of the output-state mask: for channel 3 and states 0b0101,
            // (0b0101 >> 2) & 1 is 1, so true.
            return 0 != ((JANOS.getOutputStates() >> (channel - 1)) & 0x01);
        } else if ("usagemeter".equalsIgnoreCase(fieldOrMethodName)) {
            // Output meters follow the input meters: with 8 inputs, output channel 1 reads meter
            // 8.
            return JANOS.getUsageMeter(UnitConfig.getInputCount() + channel - 1);
        }
        throw new RuntimeException(String.format("unknown field or method: %s", fieldOrMethodName));
    }

}
