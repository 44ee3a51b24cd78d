/*
 * Holds a whole script as a list of statements. parse keeps calling the engine's parseStatement
 * until the token stream is empty. execute runs the statements in order against one shared Scope,
 * so assignments made by earlier statements are visible to later ones.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.tasks.Scope;

import java.util.ArrayList;

public class BlockObject extends AbstractObject {
    private final ArrayList<AbstractNode> _statements = new ArrayList<>();

    public BlockObject() {
    }

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        System.out.println("block object parse");
        try {
            // Clearing first means that parsing the same instance again replaces the earlier
            // statements instead of appending to them.
            _statements.clear();
            while (parser.isEmpty() == false) {
                AbstractNode abstractNode = parser.parseStatement();
                System.out.println(String.format("Statement: %s", abstractNode.toString()));
                _statements.add(abstractNode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The reported position is that of the token that was current when the failure
            // surfaced.
            throw new ScriptParserException(String.format("error processing script at %d:%d", parser.currentToken().lineNo, parser.currentToken().colPos), ex);
        }
        return this;
    }

    @Override
    public Object execute(Scope scope) {
        boolean _debug_ = scope.isDebug();
        Object result = null;
        if (_debug_) System.out.println(String.format("evaluating %d statements...", _statements.size()));
        for (AbstractNode node : _statements) {
            if (_debug_) System.out.println(String.format("      evaluate %s (%s)", node.toString(), node.getClass().toString()));
            result = node.execute(scope);
            if (_debug_) System.out.println(String.format("   %s = %s", node.toString(), String.valueOf(result)));
        }

        // if the block contains exactly one expression, we'll return the value for that expression
        if (1 == _statements.size()) {
            return result;
        }

        // An empty block, or one with two or more statements, yields null even though every
        // statement was still executed.
        return null;
    }
}
