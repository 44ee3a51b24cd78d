/*
 * Reads the on/off state of one control panel LED for script text such as cp[1].led[1]. parse
 * starts on the led token and reads the bracketed channel expression and an optional .name.
 * execute evaluates the channel, makes sure a panel is present and picks that channel's bit out of
 * the panel's LED bitmask. No argument list is parsed, so _isMethod stays false.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.scripting.nodes.ValueNode;
import com.lanlarex.tasker.TaskerMain;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.externalio.controlpanel.ControlPanel;
import com.dallelor.janoslib.logger.AppLog;

public class ControlPanelLedObject extends AbstractObjectCall {
    /**
     * Set by parse. execute requires it to evaluate to a Number.
     */
    private AbstractNode _channelNode;

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        boolean shouldDebug = parser.shouldDebug();
        try {
            System.out.println("ControlPanelLedObject parser.currentToken() = " + parser.currentToken());

            // cp[1].led[1]
            // currentToken is 'led'
            parser.nextToken();

            // expect '['
            if (false == parser.currentToken().checkType(TokenType.LBRACKET)) {
                throw new UnexpectedTokenException("[", parser.currentToken());
            }

            parser.nextToken();
            if (false == parser.currentToken().checkType(TokenType.NUMERIC)) {
                throw new UnexpectedTokenException("NUMBER", parser.currentToken());
            }

            // The token after '[' must be numeric, and the parsed channel expression must be a
            // ValueNode; otherwise the cast fails and is reported as a parse error.
            _channelNode = (ValueNode) parser.parseExpression();
            if (shouldDebug) System.out.println("_channelNode = " + _channelNode);

            if (false == parser.currentToken().checkType(TokenType.RBRACKET)) {
                throw new UnexpectedTokenException("]", parser.currentToken());
            }

            // SHOULD BE . here OR END OF EXPRESSION
            parser.nextToken();
            // A trailing .name is optional. When it is absent, parsing stops on the token after
            // ']'.
            if (parser.currentToken().checkType(TokenType.PERIOD)) {
                parser.nextToken();
                if (false == parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD NAME", parser.currentToken());
                }
                _fieldOrMethodName = parser.eatToken().content;
            }
        } catch (Exception ex) {
            parser.setDebug(shouldDebug);
            throw new ScriptParserException("unable to process control panel led", ex);
        }

        return this;
    }

    @Override
    public Object execute(Scope scope) {
        boolean _debug_ = true;

        ControlPanel controlPanel;
        controlPanel = TaskerMain.getControlPanel();

        // Should be an int, could be an string.
        Object channelResult = _channelNode.execute(scope);
        if (_debug_) {
            System.out.println("channelResult.getClass() = " + channelResult.getClass());
        }

        int channel = ((Number) channelResult).intValue();
        if (_debug_) System.out.println("channel = " + channel);

        // When no panel is counted, the panels are enumerated again and switch monitoring is
        // started before the LEDs are read.
        if (0 == controlPanel.getPanelCount()) {
            AppLog.info("no control panels detected.  reenumerating now");
            controlPanel = TaskerMain.getControlPanel().enumeratePanels();
            controlPanel.monitorSwitches();
        }

        int leds = controlPanel.getLeds();
        if (_debug_) System.out.println("leds = " + leds);

        // default is to return the boolean state of the led (0 or 1)
        // so shift down and mask out the specific LED we're looking for
        int ledState = ((leds >> (channel - 1)) & 0x01);
        if (_debug_) System.out.println("ledState = " + ledState);

        // Channels are 1-based: channel 3 with leds = 0b0110 gives (6 >> 2) & 1 = 1, and the
        // result is the int 1 rather than a boolean.
        return ledState;
    }
}
