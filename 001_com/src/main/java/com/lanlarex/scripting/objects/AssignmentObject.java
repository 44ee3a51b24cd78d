/*
 * Parses name = expression. When executed, it evaluates the expression, stores the result under
 * that name in the Scope and returns it.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

public class AssignmentObject extends AbstractObject {
    protected String _variableName;
    protected AbstractNode _valueNode;

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        // The current token is taken as the variable name without checking its type. The token
        // after it must be the assignment operator, or parsing fails.
        _variableName = parser.currentToken().content;
        if (false == parser.nextToken().checkType(TokenType.ASSIGNMENT)) {
            throw new UnexpectedTokenException("=", parser.currentToken());
        }
        parser.nextToken();
        _valueNode = parser.parseExpression();
        return this;
    }

    @Override
    public Object execute(Scope scope) {
        System.out.println("Assignment");
        Object value = _valueNode.execute(scope);
        scope.setVariable(_variableName, value);
        // Returning the stored value lets an assignment act as the value of its statement, so x =
        // 5 yields 5.
        return value;
    }

    @Override
    public String toString() {
        return String.format("AssignmentObject: %s = %s", _variableName, _valueNode.toString());
    }
}
