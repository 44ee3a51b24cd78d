/*
 * Exposes task context to scripts: task.caller and task.time return the scope variables named
 * "task.caller" and "task.time". Parsing only records the name after '.', and execute returns null
 * for any other name or when there is none.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

public class TaskObject extends AbstractObjectCall {
    
    private int _channel;

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {            
            // The '.' part is optional; without it the name stays null, equalsIgnoreCase(null) is
            // false in both tests, and execute returns null.
            if (parser.nextToken().checkType(TokenType.PERIOD)) {
                if (!parser.nextToken().checkType(TokenType.IDENTIFIER)) {
                    throw new UnexpectedTokenException("FIELD OR METHOD NAME", parser.currentToken());
                }
                _fieldOrMethodName = parser.eatToken().content;
            }
            
            return this;
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process date", ex);
        }
        
    }

    @Override
    public Object execute(Scope scope) {
        scope.isDebug();
        
        // Names match in any letter case, so task.Caller also works.
        if ("caller".equalsIgnoreCase(_fieldOrMethodName)) {
            return scope.getVariable("task.caller");            
        }
        if ("time".equalsIgnoreCase(_fieldOrMethodName)) {
            return scope.getVariable("task.time");        
        }
        
        return null;
    }
}
