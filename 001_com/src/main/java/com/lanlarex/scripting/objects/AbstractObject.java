/*
 * Base for script nodes that parse themselves from the ExpressionEngine's tokens, return the node
 * to use, and later evaluate against a Scope.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.tasks.Scope;

public abstract class AbstractObject extends AbstractNode {

    public abstract AbstractNode parse(ExpressionEngine parser) throws ScriptParserException;

    @Override
    public abstract Object execute(Scope scope);
}
