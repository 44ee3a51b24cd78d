/*
 * Reads a field of a temperature probe channel written as device[n].field. Parsing requires '[',
 * an index expression, ']', '.', and a field name, in that order. Execution evaluates the index
 * and passes it with the field to Type28.get through the static read, which SignalProfileObject
 * also calls directly.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.externalio.Type28;

public class TempProbeObject extends AbstractObjectCall {

    private AbstractNode _channelNode;

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            parser.nextToken();
            parser.expect("[");
            // Unlike relay outputs, any expression may start the index, including a variable name.
            _channelNode = parser.parseExpression();
            parser.expect("]");
            parser.expect(".");
            if (!parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                throw new UnexpectedTokenException("FIELD NAME", parser.currentToken());
            }
            _fieldOrMethodName = parser.eatToken().content;

            return this;
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process temp probe", ex);
        }
    }

    @Override
    public Object execute(Scope scope) {
        // 0 is used only when no index node was parsed.
        int channel = 0;
        if (null != _channelNode) {
            Object channelResult = _channelNode.execute(scope);
            // The index must evaluate to a Number; intValue drops any fraction.
            channel = ((Number) channelResult).intValue();
        }
        return read(channel, _fieldOrMethodName);
    }

    /**
     * Channel and field reach Type28.get unchanged; no 1-based shift is applied here.
     */
    public static Object read(int channel, String fieldName) {
        /**
         * {device}[{channel}].{field}
         */
        return Type28.get(channel, fieldName);
    }
}
