/*
 * Parses a print(...) call into a list of argument expressions, then at run time evaluates each
 * one, joins the results into one string, writes it to standard output and returns it as the
 * call's value. Arguments may be separated by '+' tokens, so print("a" + x) is stored as two
 * parts, "a" and x, and their results are joined in order.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

public class PrintObject extends AbstractObjectCall {

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            if (!parser.nextToken().checkType(TokenType.LPAREN)) {
                throw new UnexpectedTokenException("(", parser.currentToken());
            }

            // Step past '(' so the loop starts on the first argument; for print() the loop is
            // skipped, _arguments stays empty and an empty line is printed.
            parser.nextToken();
            while (!parser.currentToken().checkType(TokenType.RPAREN)) {
                AbstractNode abstractNode = parser.parseExpression();
                _arguments.add(abstractNode);
                // After each expression the next token is read; a '+' is skipped so the loop
                // resumes on the next argument, while any other token, such as ')', is tested by
                // the loop condition.
                if (parser.nextToken().checkType(TokenType.ADDITION)) {
                    parser.nextToken();
                }
            }

            return this;
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process print object", ex);
        }
    }

    @Override
    public Object execute(Scope scope) {
        // 80 is only the starting capacity; longer output still builds normally.
        StringBuilder stringBuilder = new StringBuilder(80);
        for (AbstractNode node : _arguments) {
            if (node instanceof AbstractNode) {
                stringBuilder.append(node.execute(scope));
            } else {
                stringBuilder.append(node);
            }
        }
        String string = stringBuilder.toString();
        System.out.println(string);
        return string;
    }
}
