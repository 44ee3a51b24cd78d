/*
 * Shared base for nodes that use a named field or method of a script object. Subclasses store the
 * name while parsing and may call parseArguments to collect a parenthesised, comma-separated
 * argument list that execute later evaluates.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

import java.util.ArrayList;

public abstract class AbstractObjectCall extends AbstractObject {
    /**
     * Filled by parseArguments in source order, so execute implementations read arguments by
     * index.
     */
    protected final ArrayList<AbstractNode> _arguments = new ArrayList<>();
    protected String _fieldOrMethodName;
    /**
     * Set to true only once parseArguments has run, which lets subclasses tell a call such as
     * name() apart from a plain field access.
     */
    protected boolean _isMethod = false;

    @Override
    public abstract AbstractNode parse(ExpressionEngine parser) throws ScriptParserException;

    @Override
    public abstract Object execute(Scope scope);

    protected void parseArguments(ExpressionEngine parser) throws ScriptParserException {
        System.out.println("AbstractObjectCall parseArguments.currentToken(): " + parser.currentToken());
        parser.expect("(");
        System.out.println("AbstractObjectCall parseArguments.currentToken(): " + parser.currentToken());
        // read arguments until the closing ')'
        while (false == parser.currentToken().checkType(TokenType.RPAREN)) {
            System.out.println("AbstractObjectCall parseArguments.currentToken(): " + parser.currentToken());
            // Each pass parses one argument expression. For "()" the loop never runs and the list
            // stays empty.
            AbstractNode abstractNode = parser.parseExpression();
            System.out.println("   abstractNode = " + abstractNode);
            System.out.println("          parseArgument currentToken() " + parser.currentToken());

            _arguments.add(abstractNode);

            // skip the ',' between arguments
            if (false == parser.isEmpty() && parser.currentToken().checkType(TokenType.COMMA)) {
                parser.nextToken();
                System.out.println("parseArgument currentToken() " + parser.currentToken());
            }
        }
        // Steps past the closing ')' so the caller resumes on the token after the call.
        parser.nextToken();
        System.out.println("parseArguments done");
        _isMethod = true;
    }
}
